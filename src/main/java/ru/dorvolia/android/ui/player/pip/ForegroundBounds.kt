/*
 * Holds the last layout constraints, shared between measure passes of pipBackground.
 */
package ru.dorvolia.android.ui.player.pip

import androidx.compose.ui.unit.Constraints

internal class ForegroundBounds {
  var constraints: Constraints? = null
}
