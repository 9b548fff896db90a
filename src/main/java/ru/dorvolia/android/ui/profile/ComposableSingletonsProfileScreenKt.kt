package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.dorvolia.android.ui.theme.DorvoliaColors

object ComposableSingletonsProfileScreen {
  /**
   * The LazyItemScope receiver limits this to a lazy list item. It holds no state and only renders
   * ProfileWidgets.
   */
  internal val `lambda$-1226587137`: @Composable LazyItemScope.() -> Unit = {
      ProfileWidgets()
  }

  internal val `lambda$-1550209140`: @Composable RowScope.() -> Unit = {
      Text("Категории и история уведомлений", color = DorvoliaColors.goldInk)
  }
}
