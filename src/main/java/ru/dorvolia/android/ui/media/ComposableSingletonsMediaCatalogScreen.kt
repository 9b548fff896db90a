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
  /**
   * Matches the clear icon in the grid singletons.
   */
  internal val `lambda$930574148`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.DeleteSweep,
      contentDescription = "Очистить список «Продолжить»",
      tint = DorvoliaColors.muted,
    )
  }

  /**
   * This back icon has its own description because it stands alone, without text.
   */
  internal val `lambda$-1294183054`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
      tint = DorvoliaColors.ink,
    )
  }

  /**
   * Draws nothing.
   */
  internal val `lambda$-2092033840`: @Composable () -> Unit = {}

  /**
   * Also draws nothing.
   */
  internal val `lambda$1899998554`: @Composable () -> Unit = {}

  /**
   * No color is given, so the enclosing button's content color applies.
   */
  internal val `lambda$2017608050`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Повторить",
    )
  }
}
