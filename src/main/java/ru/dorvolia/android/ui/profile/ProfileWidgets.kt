package ru.dorvolia.android.ui.profile

import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A static card of help text. It takes no parameters and reads no state, so its content never
 * changes.
 */
@Composable
fun ProfileWidgets() {
    ProfileCard {
        Text("Виджеты -> Быстрые действия", style = MaterialTheme.typography.headlineSmall)
        Divider()
        Text("В разделе быстрых действий системного меню приложение предлагает открыть радио, подкасты и лекции.")
        Text("В списках серий Android использует системное меню быстрого действия для сохранения в избранное для прослушивания.")
    }
}
