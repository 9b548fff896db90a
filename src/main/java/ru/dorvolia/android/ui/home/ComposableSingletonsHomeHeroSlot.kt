/*
 * Keeps a single text-only row lambda, created once on first access, so the same instance is
 * reused.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Кеш лямбд для [HomeHeroSlot].
 */
internal object ComposableSingletonsHomeHeroSlot {

    @JvmField
    val repeatButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }
}
