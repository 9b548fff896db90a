package ru.dorvolia.android.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed labels kept as shared composable lambdas, so each is created once rather than on every
 * recomposition.
 */
object ComposableSingletonsPublicBookDownloads {

    internal val `lambda$255540289`: @Composable (RowScope.() -> Unit) = {
        Text("Открыть")
    }

    internal val `lambda$1117373891`: @Composable (RowScope.() -> Unit) = {
        Text("Позже")
    }

    internal val `lambda$1447094792`: @Composable () -> Unit = {
        Text("Файл сохранён")
    }

}
