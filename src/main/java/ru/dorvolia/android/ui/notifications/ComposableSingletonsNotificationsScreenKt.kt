/*
 * Holds composable content lambdas as fields of a singleton object, so every access returns the
 * same lambda instance rather than a new one per composition. The texts take the theme's ink, gold
 * ink and muted colours, and each lambda's receiver type decides which content slot it can fill.
 */
package ru.dorvolia.android.ui.notifications

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Shared composable lambdas of the notifications screen: top bar title and icons,
 * text button labels and the empty-list hint.
 */
internal object ComposableSingletonsNotificationsScreen {
  /**
   * Only this text sets the theme's serif font family; the other labels keep the default font.
   */
  internal val notificationsTitle: @Composable () -> Unit = {
    Text("Уведомления", fontFamily = dorvoliaSerif, color = DorvoliaColors.ink)
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = DorvoliaColors.ink)
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, "Обновить", tint = DorvoliaColors.goldInk)
  }

  /**
   * The RowScope receiver lets this lambda be passed where content is built inside a row, such as
   * a button's content slot.
   */
  internal val openPhoneSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть настройки телефона")
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("Повторить")
  }

  /**
   * The LazyGridItemScope receiver means this can only be called as the content of a lazy grid
   * item; the 20 dp vertical padding spaces the hint within that cell.
   */
  internal val emptyNotificationsText: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        "Здесь появятся важные уведомления Предания.",
        color = DorvoliaColors.muted,
        modifier = Modifier.padding(vertical = 20.dp),
        fontSize = 16.sp
    )
  }
}
