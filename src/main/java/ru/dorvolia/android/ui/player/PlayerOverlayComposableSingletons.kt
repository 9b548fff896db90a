/*
 * Holds fixed icon and spacer lambdas for the player overlay as single shared instances, so each
 * control can receive the same content lambda on every recomposition. Each icon lambda draws a
 * Material icon whose Russian text is its accessibility content description. Most use Icon's
 * default size and current content color. The two LazyItemScope lambdas are list items that add
 * space above the system navigation bar.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.theme.DorvoliaColors

internal object PlayerOverlayComposableSingletons {
  val lambda1: @Composable () -> Unit =
      { Icon(Icons.Default.SkipPrevious, "Предыдущий файл") }

  val lambda2: @Composable () -> Unit = { Icon(Icons.Default.SkipNext, "Следующий файл") }

  /**
   * This is the only icon here that sets size and tint, passed positionally as modifier then tint:
   * 18.dp and DorvoliaColors.muted.
   */
  val lambda3: @Composable () -> Unit =
      {
        Icon(Icons.Default.Close, "Закрыть плеер", Modifier.size(18.dp),
            DorvoliaColors.muted)
      }

  val lambda4: @Composable () -> Unit =
      { Icon(Icons.Default.KeyboardArrowDown, "Свернуть") }

  val lambda5: @Composable () -> Unit = { Icon(Icons.Default.Close, "Закрыть") }

  /**
   * navigationBarsPadding comes before height, so the inset is added outside the 24.dp; a 48dp
   * navigation bar gives a 72dp item.
   */
  val lambda6: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.navigationBarsPadding().height(24.dp))
  }

  val lambda7: @Composable () -> Unit = {
      Icon(Icons.Default.KeyboardArrowDown, "Свернуть")
  }

  val lambda8: @Composable () -> Unit = { Icon(Icons.Default.Close, "Закрыть") }

  /**
   * The same pattern with 20.dp, so a 48dp inset gives 68dp.
   */
  val lambda9: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.navigationBarsPadding().height(20.dp))
  }

  val lambda10: @Composable () -> Unit = {
      Icon(Icons.Default.SkipPrevious, "Предыдущий файл")
  }

  /**
   * Draws the icon only; the 10-second step named in the label is not applied here.
   */
  val lambda11: @Composable () -> Unit = {
      Icon(Icons.Default.FastRewind, "Назад на 10 секунд")
  }

  val lambda12: @Composable () -> Unit = {
      Icon(Icons.Default.FastForward, "Вперёд на 10 секунд")
  }

  val lambda13: @Composable () -> Unit = { Icon(Icons.Default.SkipNext, "Следующий файл") }
}
