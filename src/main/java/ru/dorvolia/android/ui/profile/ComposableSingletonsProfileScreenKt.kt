/*
 * Holds fixed composable lambdas for the profile screen: a lazy-list item that wraps
 * ProfileWidgets, and row text in the theme's goldInk colour for notification settings.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.dorvolia.android.ui.theme.DorvoliaColors

object ComposableSingletonsProfileScreen {
  internal val profileWidgetsItem: @Composable LazyItemScope.() -> Unit = {
      ProfileWidgets()
  }

  internal val notificationSettingsLabel: @Composable RowScope.() -> Unit = {
      Text("Категории и история уведомлений", color = DorvoliaColors.goldInk)
  }
}
