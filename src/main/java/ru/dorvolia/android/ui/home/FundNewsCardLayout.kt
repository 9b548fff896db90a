/*
 * Holds the fixed spacing sizes and Compose text styles for a fund news card, so every part of the
 * card shares one set of measurements.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

object FundNewsCardLayout {
    val inset = 14.dp
    val gap = 8.dp
    val emblemSize = 32.dp
    /**
     * The title uses the serif family at SemiBold, and the other styles use the sans family; each
     * line height is 4 to 6 sp above its font size.
     */
    val title = TextStyle(
        fontFamily = dorvoliaSerif,
        fontSize = 19.sp,
        lineHeight = 25.sp,
        fontWeight = FontWeight.SemiBold,
    )
    val body = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
    val metadata = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
    val action = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
