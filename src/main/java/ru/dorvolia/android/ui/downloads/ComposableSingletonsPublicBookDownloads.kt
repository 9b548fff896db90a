/*
 * Keeps composable lambdas created once when the object is initialized: two RowScope ones fit
 * button content slots and one fits a title slot, each showing fixed Russian text.
 */
package ru.dorvolia.android.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPublicBookDownloads {

    internal val openLabel: @Composable (RowScope.() -> Unit) = {
        Text("Открыть")
    }

    internal val laterLabel: @Composable (RowScope.() -> Unit) = {
        Text("Позже")
    }

    internal val fileSavedTitle: @Composable () -> Unit = {
        Text("Файл сохранён")
    }

}
