/*
 * Builds the home-screen widget that lists the latest materials. update reads the widget's options
 * and its saved feed state, then renders and pushes views for each size the launcher reports. On
 * API 36 and above it also preloads a 30-entry page and the cached cover bitmaps, and the list is
 * built inline from them. Below API 36 the list comes from a collection service reached through an
 * intent. row and end build single list items, and row is sized by rowHeight. update checks the
 * widget id and options again after its suspending work, so views built from stale input are never
 * pushed.
 */
package ru.dorvolia.android.widget.latest

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.android.R
import ru.dorvolia.android.widget.WidgetAccent
import ru.dorvolia.android.widget.WidgetBounds
import ru.dorvolia.android.widget.WidgetDrawing
import ru.dorvolia.android.widget.WidgetLinks
import ru.dorvolia.android.widget.palette
import ru.dorvolia.android.widget.widgetBounds

object LatestWidgetRenderer {
    /**
     * Row height is the larger of a minimum cover height and an even share of the body height,
     * minus 6. With covers on, width 240, both factors 1 and fontScale 0.9, the minimum is 96,
     * because fontScale is raised to 1 and only ever enlarges it. With a bodyHeight of 300 over 2
     * rows, the share is 150, so the result is 144.
     */
    internal fun rowHeight(
        context: Context,
        size: WidgetBounds,
        options: LatestWidgetOptions,
    ): Float {
        val coverHeight = (if (options.covers && size.width >= 220f) 96f else 68f) *
            options.appearance.density.factor * options.appearance.text.factor *
            context.resources.configuration.fontScale.coerceAtLeast(1f)
        val rows = size.rows(options.appearance, options.covers, context.resources.configuration.fontScale)
        val available = size.bodyHeight / rows
        return max(coverHeight, available) - 6f
    }

    /**
     * Suspends while it reads artwork on the IO dispatcher, so the widget may be removed or
     * reconfigured before it finishes.
     */
    internal suspend fun update(
        context: Context,
        appWidgetId: Int,
        store: LatestWidgetStore,
        refreshing: Boolean = false,
        preserveScroll: Boolean = false,
    ) {
        // Returns at once if the id is no longer among the provider's active widgets.
        if (appWidgetId !in LatestWidgetProvider.ids(context)) return
        val options = store.options(appWidgetId)
        val feed = LatestWidgetFeedStore(context)
        // Saved state built for a different set of sources is treated as absent, so an old feed is
        // never shown after the sources change.
        val state = feed.state(appWidgetId)?.takeIf { it.sources == sourceKey(options.sources) }
        // The stored count is read only when the state is valid; otherwise it is 0.
        val count = state?.let { feed.count(appWidgetId) } ?: 0
        // The error flag is set if the feed itself failed or any selected source is marked failed
        // in the store.
        val error = state?.failed == true || options.sources.any { store.failed(it) }
        val collectionStart = collectionStart(state?.anchor ?: 0)
        // Only the API 36 path needs entries up front, because older versions load rows through
        // the collection service instead.
        val page = if (Build.VERSION.SDK_INT >= 36 && state != null) {
            feed.page(appWidgetId, collectionStart, 30)
        } else emptyList()
        // Bitmaps are keyed by entry key; entries whose artwork cannot be read are simply missing
        // from the map.
        val covers = if (options.covers) withContext(Dispatchers.IO) {
            val artwork = LatestWidgetArtwork(context)
            page.mapNotNull { item ->
                artwork.read(item.imageUrl)?.let { item.key to it }
            }.toMap()
        } else emptyMap()
        // Covers that are still missing from the cache are fetched in the background.
        if (state != null && page.any { it.imageUrl?.isNotBlank() == true && it.key !in covers } && options.covers) {
            // The worker is queued only when covers are enabled and some entry in the page has an
            // image URL but no cached bitmap.
            LatestWidgetWorker.covers(context, state)
        }
        val bounds = widgetBounds(context, appWidgetId)
        // With several bounds on API 31+, a size-to-layout map lets the launcher pick the matching
        // layout; otherwise one layout is built from the first bounds.
        val views = if (Build.VERSION.SDK_INT >= 31 && bounds.size > 1) {
            RemoteViews(
                bounds.associate {
                    SizeF(it.width, it.height) to views(
                        context,
                        appWidgetId,
                        options,
                        state,
                        count,
                        error,
                        refreshing,
                        it,
                        page,
                        covers,
                        preserveScroll,
                    )
                },
            )
        } else {
            views(
                context,
                appWidgetId,
                options,
                state,
                count,
                error,
                refreshing,
                bounds.first(),
                page,
                covers,
                preserveScroll,
            )
        }
        // The widget may have been deleted during the suspending work above, so the id is checked
        // again before pushing.
        if (appWidgetId !in LatestWidgetProvider.ids(context)) return
        // Skip the update if the options changed while the views were being built.
        if (store.options(appWidgetId) == options) {
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
        }
    }

    internal fun views(
        context: Context,
        appWidgetId: Int,
        options: LatestWidgetOptions,
        state: LatestFeedState?,
        count: Int,
        error: Boolean,
        refreshing: Boolean,
        size: WidgetBounds,
        entries: List<LatestFeedEntry> = emptyList(),
        images: Map<String, Bitmap> = emptyMap(),
        preserveScroll: Boolean = false,
    ): RemoteViews = RemoteViews(context.packageName, R.layout.latest_widget).apply {
        val appearance = options.appearance
        val colors = appearance.palette(context)
        // Padding is given in dp and converted to pixels through the display density.
        val pad = (size.padding * context.resources.displayMetrics.density).toInt()
        setViewPadding(R.id.latest_widget_root, pad, pad, pad, pad)
        WidgetDrawing.shell(
            this, size, appearance, colors, R.id.latest_widget_background,
            R.id.latest_widget_footer_background,
        )
        WidgetDrawing.height(this, R.id.latest_widget_header, size.header)
        WidgetDrawing.height(this, R.id.latest_widget_footer, size.footer)
        WidgetDrawing.width(this, R.id.latest_widget_logo, if (size.compact) 24f else 28f)
        WidgetDrawing.height(this, R.id.latest_widget_logo, if (size.compact) 24f else 28f)
        // Below 220 wide, a shorter brand text is used.
        setTextViewText(R.id.latest_widget_brand, if (size.width < 220f) "Летопись" else "Летопись.example")
        WidgetDrawing.text(this, R.id.latest_widget_brand, if (size.compact) 12f else 15f, colors.ink)
        setTextViewText(
            R.id.latest_widget_title,
            if (options.sources.size == 3) {
                "НОВЫЕ МАТЕРИАЛЫ"
            } else {
                // Three sources get a generic heading; fewer sources are listed by their labels,
                // joined with a middle dot.
                options.sources.joinToString(" · ") { it.widgetLabel().uppercase(Locale.ROOT) }
            },
        )
        setViewVisibility(R.id.latest_widget_title, if (size.compact) View.GONE else View.VISIBLE)
        WidgetDrawing.text(this, R.id.latest_widget_title, 10f, colors.ink)
        WidgetDrawing.text(this, R.id.latest_widget_hint, if (size.compact) 10f else 12f, colors.muted)
        setTextViewText(
            R.id.latest_widget_hint,
            when {
                // Order sets the priority: refreshing wins over error, and error wins over an
                // empty feed.
                refreshing -> "Обновляем…"
                error -> "Сохранено · повторить ↓"
                count == 0 -> "Загружаем…"
                else -> "Листайте материалы ↕"
            },
        )
        setViewVisibility(R.id.latest_widget_hint, if (size.width < 220f) View.GONE else View.VISIBLE)
        if (Build.VERSION.SDK_INT >= 36) {
            // On API 36+ the collection is built inline from the preloaded entries and images.
            setRemoteAdapter(
                R.id.latest_widget_items,
                collection(
                    context,
                    appWidgetId,
                    options,
                    state,
                    count,
                    size,
                    entries,
                    images,
                ),
            )
        } else {
            // Below API 36 the list gets an intent for the collection service, which carries the
            // size, options and state.
            setRemoteAdapter(
                R.id.latest_widget_items,
                LatestWidgetCollection.intent(context, appWidgetId, size, options, state),
            )
        }
        // Each item supplies only a fill-in intent, which is merged into this shared template when
        // it is tapped.
        setPendingIntentTemplate(
            R.id.latest_widget_items,
            WidgetLinks.collection(context, appWidgetId),
        )
        setEmptyView(R.id.latest_widget_items, R.id.latest_widget_empty)
        setTextViewText(
            R.id.latest_widget_empty,
            if (error) "Нажмите ↻, чтобы повторить" else "Скоро здесь появятся публикации",
        )
        WidgetDrawing.text(this, R.id.latest_widget_empty, 16f, colors.muted)
        // preserveScroll leaves the user's current position untouched; with no state there is no
        // anchor to scroll to.
        if (state != null && !preserveScroll) {
            setScrollPosition(
                R.id.latest_widget_items,
                if (Build.VERSION.SDK_INT >= 36) {
                    // On API 36+ the list holds only the window that starts at collectionStart, so
                    // the position is relative to it. For example, if collectionStart gives 30 for
                    // anchor 45, the position is 15.
                    state.anchor - collectionStart(state.anchor)
                } else {
                    state.anchor
                },
            )
        }
        setOnClickPendingIntent(
            R.id.latest_widget_settings,
            LatestWidgetConfiguration.pendingIntent(context, appWidgetId),
        )
        val open = WidgetLinks.open(context, appWidgetId, LocalDate.now(), "https://letopis.example/")
        setOnClickPendingIntent(R.id.latest_widget_brand, open)
        setOnClickPendingIntent(R.id.latest_widget_logo, open)
        setContentDescription(R.id.latest_widget_brand, "Открыть Летопись")
        setOnClickPendingIntent(
            R.id.latest_widget_previous,
            LatestWidgetProvider.action(context, appWidgetId, "ru.dorvolia.android.latest.TOP"),
        )
        setOnClickPendingIntent(
            R.id.latest_widget_next,
            LatestWidgetProvider.action(context, appWidgetId, "ru.dorvolia.android.latest.MORE"),
        )
        setOnClickPendingIntent(
            R.id.latest_widget_refresh,
            LatestWidgetProvider.action(context, appWidgetId, "ru.dorvolia.android.latest.REFRESH"),
        )
        // The label says "previous" only when the inline window does not start at the beginning of
        // the feed.
        setContentDescription(
            R.id.latest_widget_previous,
            if (Build.VERSION.SDK_INT >= 36 && collectionStart(state?.anchor ?: 0) > 0) {
                "Предыдущие материалы"
            } else {
                "В начало ленты"
            },
        )
        setContentDescription(
            R.id.latest_widget_next,
            "Подгрузить следующие материалы или повторить",
        )
        setImageViewResource(R.id.latest_widget_previous, R.drawable.latest_widget_up)
        setImageViewResource(R.id.latest_widget_next, R.drawable.latest_widget_down)
        listOf(
            R.id.latest_widget_settings,
            R.id.latest_widget_previous,
            R.id.latest_widget_next,
            R.id.latest_widget_refresh,
        ).forEach {
            // All four buttons are tinted with the ink colour and narrowed to 32 when the widget
            // is under 220 wide.
            setInt(it, "setColorFilter", colors.ink)
            WidgetDrawing.width(this, it, if (size.width < 220f) 32f else 44f)
        }
        // Next is enabled when the state has offsets, or when more entries lie past the 30-entry
        // window on API 36+. With a start of 30 and a count of 75, 60 < 75, so it is enabled.
        setBoolean(
            R.id.latest_widget_next,
            "setEnabled",
            (state != null && !offsets(state).isNullOrEmpty()) || (Build.VERSION.SDK_INT >= 36 &&
                collectionStart(state?.anchor ?: 0) + 30 < count),
        )
    }

    internal fun row(
        context: Context,
        options: LatestWidgetOptions,
        item: LatestWidgetItem,
        image: Bitmap?,
        size: WidgetBounds,
    ): RemoteViews = RemoteViews(context.packageName, R.layout.latest_widget_item).apply {
        val appearance = options.appearance
        val colors = appearance.palette(context)
        // Uses the same height formula as rowHeight, so the card, the title lines and the cover
        // all follow one value.
        val height = rowHeight(context, size, options)
        WidgetDrawing.height(this, R.id.latest_item_root, height)
        // The card spans the widget width minus padding on both sides. Its corner radius is 6 less
        // than the appearance radius, but never below 8.
        setImageViewBitmap(
            R.id.latest_item_background,
            WidgetDrawing.background(
                size.width - size.padding * 2f,
                height,
                (appearance.radius - 6).coerceAtLeast(8),
                colors.card,
            ),
        )
        // fontText is passed four title views, one for each font variant, along with the chosen
        // font. Rows at least 100 tall allow three title lines instead of two.
        WidgetDrawing.fontText(
            this,
            intArrayOf(
                R.id.latest_item_title,
                R.id.latest_item_title_sans,
                R.id.latest_item_title_regular,
                R.id.latest_item_title_church,
            ),
            appearance.font,
            item.title,
            (if (size.compact) 14f else 16f) * appearance.text.factor,
            colors.ink,
            if (height >= 100f) 3 else 2,
        )
        // The subtitle is appended after a middle dot only when it is present and not blank.
        setTextViewText(
            R.id.latest_item_meta,
            item.source.widgetLabel() + item.subtitle?.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty(),
        )
        // The gold accent uses the muted colour for metadata; every other accent uses the accent
        // colour.
        WidgetDrawing.text(
            this,
            R.id.latest_item_meta,
            12f * appearance.text.factor,
            if (appearance.accent == WidgetAccent.GOLD) colors.muted else colors.accent,
        )
        setViewVisibility(
            R.id.latest_item_meta,
            if (appearance.metadata && !size.compact) View.VISIBLE else View.GONE,
        )
        setViewVisibility(
            R.id.latest_item_image,
            if (options.covers && size.width >= 220f) View.VISIBLE else View.GONE,
        )
        // The cover is 20 shorter than the row, never under 40, and its width is 85% of that,
        // clamped to 60–112. A row of 144 gives a height of 124 and a width of 105.4.
        val coverHeight = (height - 20f).coerceAtLeast(40f)
        WidgetDrawing.width(this, R.id.latest_item_image, (coverHeight * 0.85f).coerceIn(60f, 112f))
        WidgetDrawing.height(this, R.id.latest_item_image, coverHeight)
        // The book drawable is set first as a placeholder and is replaced only when a bitmap is
        // present.
        setImageViewResource(R.id.latest_item_image, R.drawable.latest_widget_book)
        image?.let { setImageViewBitmap(R.id.latest_item_image, it) }
        setContentDescription(
            R.id.latest_item_root,
            "Открыть: ${item.title}, ${item.source.widgetLabel()}",
        )
    }

    /**
     * Builds the closing list item, which shows the given label in muted text scaled by the text
     * factor.
     */
    internal fun end(context: Context, options: LatestWidgetOptions, label: String): RemoteViews =
        RemoteViews(context.packageName, R.layout.latest_widget_end).apply {
            setTextViewText(R.id.latest_list_end, label)
            WidgetDrawing.text(
                this,
                R.id.latest_list_end,
                14f * options.appearance.text.factor,
                options.appearance.palette(context).muted,
            )
        }
}
