package ru.dorvolia.android.ui.profile

import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.dorvolia.android.widget.AppWidgetKind

/**
 * A card of help text with an install link for each home-screen widget. It takes no parameters.
 */
@Composable
fun ProfileWidgets() {
    ProfileCard {
        Text("Виджеты -> Быстрые действия", style = MaterialTheme.typography.headlineSmall)
        Divider()
        AppWidgetKind.entries.forEach { WidgetInstallLink(it) }
        Text("В разделе быстрых действий системного меню приложение предлагает открыть радио, подкасты и лекции.")
        Text("В списках серий Android использует системное меню быстрого действия для сохранения в избранное для прослушивания.")
    }
}
