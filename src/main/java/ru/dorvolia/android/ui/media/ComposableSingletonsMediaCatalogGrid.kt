/*
 * Provides two fixed pieces of grid UI: a muted icon for clearing the continue list, and a gold
 * link label followed by a forward arrow. Both are created once with the object and reused by
 * every caller.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Composable lambdas of the media catalog grid that capture no state, held once as singletons.
 */
internal object ComposableSingletonsMediaCatalogGrid {
  /**
   * This instance is separate from the matching icon in the screen's object, so a change here does
   * not reach that one.
   */
  internal val clearContinueIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.DeleteSweep,
      contentDescription = "Очистить список «Продолжить»",
      tint = DorvoliaColors.muted,
    )
  }

  /**
   * In the row, the bold 12.sp text, a 5.dp gap and a 17.dp arrow sit side by side. The arrow has
   * a null description because the text already names the action. Its auto-mirrored vector flips
   * in right-to-left layouts.
   */
  internal val seeAllLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Все",
      color = DorvoliaColors.goldInk,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
    Spacer(
      modifier = Modifier.width(5.dp),
    )
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowForward,
      contentDescription = null,
      modifier = Modifier.size(17.dp),
      tint = DorvoliaColors.goldInk,
    )
  }
}
