/*
 * Keeps ready-made composable lambdas for fixed labels, a title and an icon. Each one is created
 * once in this object and passed into slots by reference. The lambdas typed on RowScope can only
 * go into row-style content slots, while the plain ones fit any composable slot.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsBibleLibrarySheetKt {
  internal val loginLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Войти в аккаунт")
  }

  /**
   * The icon, an 8 dp spacer and the text are laid out in a row, so the spacer keeps a fixed gap
   * between the 18 dp glyph and the label.
   */
  internal val addModuleLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FileUpload, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(width = 8.dp))
    Text(text = "Добавить модуль")
  }

  /**
   * This icon stands alone with no visible text, so its contentDescription is the only label
   * accessibility services can read.
   */
  internal val refreshModulesIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, contentDescription = "Обновить модули")
  }

  /**
   * Typed without RowScope, unlike the button labels, so it can fill a slot that does not expect
   * row content.
   */
  internal val deleteModuleTitle: @Composable () -> Unit = {
    Text(text = "Удалить модуль?")
  }

  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }
}
