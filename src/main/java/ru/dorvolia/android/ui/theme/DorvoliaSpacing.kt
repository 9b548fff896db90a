/*
 * Fixed dp spacing values, where pageWide equals section and card equals medium.
 */
package ru.dorvolia.android.ui.theme

import androidx.compose.ui.unit.dp

object DorvoliaSpacing {
    val page = 20.dp
    val pageWide = 32.dp
    val small = 8.dp
    val medium = 16.dp
    val section = 32.dp
    val card = 16.dp
}
