/*
 * Holds one fixed row composable: small, muted 12 sp text pointing to Android's link-opening
 * settings, with an arrow showing that it leads outside the app.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.DorvoliaColors

object ComposableSingletonsProfilePreferences {
  internal val linkSettingsLabel: @Composable RowScope.() -> Unit = {
      Text("Открытие ссылок в настройках Android ↗", color = DorvoliaColors.muted,
          fontSize = 12.sp)
  }
}
