package ru.dorvolia.android.widget

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

/**
 * Drawing helpers shared by the widget renderers. Sizes are in dp (text in sp); bitmaps are drawn
 * at the screen density, at most 2x and at most 400,000 pixels each, to stay inside the
 * RemoteViews bitmap budget (the image views stretch them to their size).
 */
object WidgetDrawing {
    private fun scale(width: Float, height: Float): Float =
        minOf(Resources.getSystem().displayMetrics.density, 2f, kotlin.math.sqrt(400_000f / (width * height)))

    fun text(views: RemoteViews, id: Int, sp: Float, color: Int) {
        views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp)
        views.setTextColor(id, color)
    }

    /**
     * ids are the same text in four typefaces: bold sans, plain sans, serif and Church Slavonic.
     * Only the one for font shows the text; the other three are hidden.
     */
    fun fontText(views: RemoteViews, ids: IntArray, font: WidgetFont, value: CharSequence, sp: Float, color: Int, maxLines: Int) {
        val shown = ids[when (font) {
            WidgetFont.SANS -> 0
            WidgetFont.REGULAR -> 1
            WidgetFont.SERIF -> 2
            WidgetFont.PONOMAR -> 3
        }]
        ids.forEach { id ->
            if (id == shown) {
                views.setTextViewText(id, value)
                text(views, id, sp, color)
                views.setInt(id, "setMaxLines", maxLines)
                views.setViewVisibility(id, View.VISIBLE)
            } else {
                views.setViewVisibility(id, View.GONE)
            }
        }
    }

    /** Layout sizes can only be changed from API 31; older launchers keep the layout's sizes. */
    fun width(views: RemoteViews, id: Int, dp: Float) {
        if (Build.VERSION.SDK_INT >= 31) views.setViewLayoutWidth(id, dp, TypedValue.COMPLEX_UNIT_DIP)
    }

    fun height(views: RemoteViews, id: Int, dp: Float) {
        if (Build.VERSION.SDK_INT >= 31) views.setViewLayoutHeight(id, dp, TypedValue.COMPLEX_UNIT_DIP)
    }

    /** A rounded rectangle filled with color; sizes under 1 dp become 1. */
    fun background(width: Float, height: Float, radius: Int, color: Int): Bitmap =
        rounded(width, height, radius, color, color, null)

    /**
     * Draws the widget's rounded, gradient background (with a hairline border) inside the root
     * padding, and the footer's panel.
     */
    fun shell(
        views: RemoteViews,
        size: WidgetBounds,
        appearance: WidgetAppearance,
        colors: WidgetPalette,
        backgroundId: Int,
        footerId: Int,
    ) {
        val inner = size.width - size.padding * 2f
        views.setImageViewBitmap(
            backgroundId,
            rounded(inner, size.height - size.padding * 2f, appearance.radius, colors.background, colors.backgroundEnd, colors.border),
        )
        views.setImageViewBitmap(
            footerId,
            rounded(inner - 16f, size.footer, (appearance.radius - 6).coerceAtLeast(8), colors.footer, colors.footer, null),
        )
    }

    private fun rounded(width: Float, height: Float, radius: Int, start: Int, end: Int, border: Int?): Bitmap {
        val scale = scale(width.coerceAtLeast(1f), height.coerceAtLeast(1f))
        val w = (width.coerceAtLeast(1f) * scale).toInt().coerceAtLeast(1)
        val h = (height.coerceAtLeast(1f) * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val r = radius * scale
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            if (start == end) color = start
            else shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), start, end, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(rect, r, r, fill)
        if (border != null) {
            val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = scale
                color = border
            }
            rect.inset(scale / 2f, scale / 2f)
            canvas.drawRoundRect(rect, r, r, stroke)
        }
        return bitmap
    }
}
