/*
 * Supplies one fixed row label that pairs a back arrow with the word for back. It is created once
 * with the object and shared by every caller.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Composable lambdas of the media directory links that capture no state, held once as singletons.
 */
internal object ComposableSingletonsMediaDirectoryLinks {
  /**
   * The 18.dp icon has a null description because the text after it already says back. An 8.dp
   * spacer keeps the two apart, and both use the ink color.
   */
  internal val backArrowLabel: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = DorvoliaColors.ink,
    )
    Spacer(
      modifier = Modifier.width(8.dp),
    )
    Text(
      text = "Назад",
      color = DorvoliaColors.ink,
    )
  }
}
