/*
 * Supplies four fixed pieces of filter UI: a gold filter icon, a serif title and a muted
 * subcatalog heading for lazy list items, and a done label for a row slot. Each val is built once
 * when the object is first used, so every caller gets the same lambda instance.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Composable lambdas of the media catalog filters that capture no state, held once as singletons.
 */
internal object ComposableSingletonsMediaCatalogFilters {
  /**
   * Has no receiver, so it fits any plain composable slot. Screen readers announce the content
   * description.
   */
  internal val filtersIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.FilterList,
      contentDescription = "Фильтры каталога",
      tint = DorvoliaColors.goldInk,
    )
  }

  /**
   * The 20.dp padding applies to the left and right only, with no vertical padding.
   */
  internal val filtersTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Фильтры",
      modifier = Modifier.padding(
        horizontal = 20.dp,
      ),
      color = DorvoliaColors.ink,
      fontFamily = dorvoliaSerif,
      fontSize = 24.sp,
    )
  }

  internal val subcatalogsHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Подкаталоги",
      modifier = Modifier.padding(
        horizontal = 20.dp,
      ),
      color = DorvoliaColors.muted,
    )
  }

  /**
   * The RowScope receiver lets this text serve as the content of a row-based slot, such as a
   * button body.
   */
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Готово",
    )
  }
}
