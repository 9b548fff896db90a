/*
 * Holds the fixed row content of a back button. It is built once, so the same lambda can be passed
 * on each recomposition.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsProfileSettingsScreen {
  /**
   * Screen readers skip the icon, leaving the adjacent text to name the action. The 8 dp spacer
   * separates the two.
   */
  internal val backArrowLabel: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
      Spacer(modifier = Modifier.width(8.dp))
      Text("Назад")
  }
}
