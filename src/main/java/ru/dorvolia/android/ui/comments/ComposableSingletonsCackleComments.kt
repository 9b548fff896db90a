/*
 * Holds one reusable composable that draws the filled close icon, with a Russian content
 * description for screen readers.
 */
package ru.dorvolia.android.ui.comments

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon

public object ComposableSingletonsCackleComments {
  /**
   * Created once with the object, so every caller shares this same lambda instance.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Закрыть",
      )
  }
}
