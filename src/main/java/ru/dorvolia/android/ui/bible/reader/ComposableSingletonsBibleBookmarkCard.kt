/*
 * Holds fixed composable lambdas that draw the outlined edit and delete icons, each with a Russian
 * content description read by accessibility services.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * As object properties, both lambdas are created once and the same instances are shared by every
 * bookmark card.
 */
internal object ComposableSingletonsBibleBookmarkCard {
  // <editor-fold desc="Icon for edit">
  internal val editBookmarkIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Edit, contentDescription = "Изменить комментарий и цвет")
  }
  // </editor-fold>

  // <editor-fold desc="Icon for delete">
  internal val deleteBookmarkIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Удалить закладку")
  }
  // </editor-fold>
}
