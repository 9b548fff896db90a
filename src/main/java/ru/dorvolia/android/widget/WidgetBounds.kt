package ru.dorvolia.android.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.SizeF

data class WidgetBounds(val width: Float, val height: Float) {
    val compact = width < 220f || height < 190f
    val padding = if (compact) 6f else 12f
    val header = if (compact) 30f else 44f
    val footer = if (compact) 32f else 44f
    val subtitle = if (compact) 0f else 24f
    /**
     * Subtracts the chrome and a 6-unit gap, with a floor of 24. For example, a 300-high
     * non-compact widget gets 300-24-44-44-24-6=158.
     */
    val bodyHeight = (height - padding * 2f - header - footer - subtitle - 6f).coerceAtLeast(24f)

    fun rows(appearance: WidgetAppearance, covers: Boolean, fontScale: Float = 1f): Int {
        val base = if (covers && width >= 220f) 96 else 68
        // A fontScale below 1 never adds rows. For example, 158/68 gives 2 rows, and there is
        // always at least 1.
        return (bodyHeight / (base * appearance.density.factor * appearance.text.factor * fontScale.coerceAtLeast(1f))).toInt().coerceAtLeast(1)
    }
}

/**
 * The sizes the launcher may show the widget at, in dp: on API 31+ the reported size list, else
 * the portrait (min width × max height) or landscape (max width × min height) pair for the current
 * orientation. Never empty: without any reported size a 300 × 340 widget is assumed.
 */
fun widgetBounds(context: Context, appWidgetId: Int): List<WidgetBounds> {
    val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
    if (Build.VERSION.SDK_INT >= 31) {
        @Suppress("DEPRECATION")
        val sizes = options?.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
            ?.filter { it.width > 0f && it.height > 0f }
        if (!sizes.isNullOrEmpty()) return sizes.map { WidgetBounds(it.width, it.height) }
    }
    val portrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
    val width = options?.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) ?: 0
    val height = options?.getInt(if (portrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ?: 0
    return listOf(if (width > 0 && height > 0) WidgetBounds(width.toFloat(), height.toFloat()) else WidgetBounds(300f, 340f))
}
