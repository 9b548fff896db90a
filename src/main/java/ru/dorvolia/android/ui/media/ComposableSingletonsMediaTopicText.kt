package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.dorvolia.android.ui.content.ArticleTypography
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Composable lambdas of the media topic text that capture no state, held once as singletons.
 */
internal object ComposableSingletonsMediaTopicText {
  /**
   * Gold text, unlike the source link, which uses the article link color.
   */
  internal val watchVideoLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Смотреть видео",
      color = DorvoliaColors.goldInk,
    )
  }

  /**
   * The color comes from ArticleTypography, so this label matches links in article text rather
   * than the theme palette.
   */
  internal val openSourceLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Открыть источник",
      color = ArticleTypography.linkColor,
    )
  }
}
