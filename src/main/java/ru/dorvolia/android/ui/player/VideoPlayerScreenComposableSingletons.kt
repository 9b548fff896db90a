/*
 * Holds the video player screen's icon content as shared composable lambdas, each a Material icon
 * tinted Color.White with a Russian accessibility description. The collapse and playlist icons
 * keep the default size, while the replay and forward icons are enlarged to 34.dp.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object VideoPlayerScreenComposableSingletons {
  val lambda1: @Composable () -> Unit =
      { Icon(Icons.Default.KeyboardArrowDown, "Свернуть видео", tint = Color.White) }

  val lambda2: @Composable () -> Unit =
      {
        Icon(Icons.AutoMirrored.Filled.PlaylistPlay, "Плейлист", tint = Color.White)
      }

  /**
   * Replay10 and Forward10 show the 10 in the glyph itself; size and tint are passed positionally
   * as modifier then tint.
   */
  val lambda3: @Composable () -> Unit =
      {
        Icon(Icons.Default.Replay10, "Назад на 10 секунд", Modifier.size(34.dp),
            Color.White)
      }

  val lambda4: @Composable () -> Unit =
      {
        Icon(Icons.Default.Forward10, "Вперёд на 10 секунд", Modifier.size(34.dp),
            Color.White)
      }
}
