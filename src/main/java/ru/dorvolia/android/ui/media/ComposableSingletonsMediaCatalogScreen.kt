/*
 * Holds the screen's fixed icons, two empty slot fillers and a retry label, each created once and
 * shared by every caller.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Composable lambdas of the media catalog screen that capture no state, held once as singletons.
 */
internal object ComposableSingletonsMediaCatalogScreen {
  internal val clearContinueIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.DeleteSweep,
      contentDescription = "Очистить список «Продолжить»",
      tint = DorvoliaColors.muted,
    )
  }

  /**
   * The auto-mirrored arrow points the other way in right-to-left layouts.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
      tint = DorvoliaColors.ink,
    )
  }

  /**
   * Emits nothing. This val and the next are separate instances, so comparing them by identity
   * gives false.
   */
  internal val emptyContentAlt: @Composable () -> Unit = {}

  internal val emptyContent: @Composable () -> Unit = {}

  /**
   * The RowScope receiver lets it fill a row-based slot, such as a button body.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Повторить",
    )
  }
}
