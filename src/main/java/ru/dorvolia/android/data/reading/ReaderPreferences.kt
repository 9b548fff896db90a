/*
 * Models the reader's display and page-turning settings as an immutable value with defaults, with
 * normalized() clamping stored values into supported ranges, and gives each Context a DataStore
 * named reader_preferences opened through PreferenceFiles.
 */
@file:JvmName("ReaderPreferencesKt")

package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * Each default here already lies inside the range or set that normalized() enforces.
 */
data class ReaderPreferences(
    val paged: Boolean = true,
    val hideChromeOnScroll: Boolean = true,
    val justify: Boolean = false,
    val horizontal: Float = 24f,
    val vertical: Float = 24f,
    val paragraphSpacing: Float = 16f,
    val lineHeight: Float = 1.65f,
    val font: String = "serif",
    val background: String = "system",
    val textScale: Float = 1.03f,
    val showReadingInfo: Boolean = false,
    val hideProgressBar: Boolean = false,
    val keepStatusBar: Boolean = false,
    val turning: ReaderTurningPreferences = ReaderTurningPreferences(),
) {
    /**
     * Unknown font or background names fall back to serif and system. Each float swaps NaN or
     * infinity for its default before clamping, so horizontal NaN becomes 24 and 60 becomes 48.
     */
    fun normalized(): ReaderPreferences {
        val safeFont = font.takeIf { it in setOf("system", "Nunito", "serif") } ?: "serif"
        val safeBackground = background.takeIf { it in setOf("system", "light", "sepia", "dark", "amoled") }
            ?: "system"
        return copy(
            turning = turning.normalized(),
            horizontal = horizontal.finiteOr(24f).coerceIn(12f, 48f),
            vertical = vertical.finiteOr(24f).coerceIn(8f, 48f),
            paragraphSpacing = paragraphSpacing.finiteOr(16f).coerceIn(4f, 32f),
            lineHeight = lineHeight.finiteOr(1.65f).coerceIn(1.2f, 2.2f),
            font = safeFont,
            background = safeBackground,
            textScale = textScale.finiteOr(1.03f).coerceIn(0.85f, 1.6f),
        )
    }
}

/**
 * normalized() needs this because coerceIn returns NaN unchanged.
 */
internal fun Float.finiteOr(default: Float): Float = if (isFinite()) this else default

internal val Context.readerPreferencesDataStore: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "reader_preferences")
