/*
 * Turns a widget's stored date, options, cached day snapshot and error flag into RemoteViews and
 * pushes them to the launcher. update reads everything from CalendarWidgetStore and renders one
 * layout per reported size through views. It commits only when the widget and its settings are
 * unchanged afterwards. views sizes every element from WidgetBounds, fills rows from
 * calendarWidgetRows up to capacity, and wires click intents for links, navigation and settings.
 * heroHeight is shared by capacity and views, so row count and row height are measured against the
 * same remaining space.
 */
package ru.dorvolia.android.widget.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dorvolia.android.R
import ru.dorvolia.android.ui.home.oldStyleDateLabel
import ru.dorvolia.android.widget.WidgetAccent
import ru.dorvolia.android.widget.WidgetAppearance
import ru.dorvolia.android.widget.WidgetBounds
import ru.dorvolia.android.widget.WidgetDrawing
import ru.dorvolia.android.widget.WidgetLinks
import ru.dorvolia.android.widget.palette
import ru.dorvolia.android.widget.widgetBounds

/**
 * Readings are tagged true and materials false so the row can be labelled later. A disabled group
 * or null content contributes nothing. Example: readings R1,R2,R3 and materials M1,M2 give R1, M1,
 * R2, R3, M2.
 */
internal fun calendarWidgetRows(content: CalendarWidgetContent?, options: CalendarWidgetOptions): List<CalendarWidgetRow> {
    val readings = if (options.readings) content?.readings.orEmpty().map { CalendarWidgetRow(it, true) } else emptyList()
    val materials = if (options.materials) content?.materials.orEmpty().map { CalendarWidgetRow(it, false) } else emptyList()
    // The first reading and the first material lead, the remaining rows follow in order.
    return listOfNotNull(readings.firstOrNull(), materials.firstOrNull()) + readings.drop(1) + materials.drop(1)
}

internal object CalendarWidgetRenderer {
    private val locale = Locale.forLanguageTag("ru-RU")
    private val month = DateTimeFormatter.ofPattern("MMMM", locale)
    private val weekday = DateTimeFormatter.ofPattern("EEEE", locale)

    /**
     * Picks 48, 72 or 96 by widget height bands, then scales by text factor and font scale (never
     * below 1). Example: height 300, factor 1, scale 1.3 gives 93.6; with bodyHeight 120 the 60%
     * cap cuts it to 72.
     */
    private fun heroHeight(size: WidgetBounds, appearance: WidgetAppearance, fontScale: Float): Float {
        val base = when {
            size.height < 240f -> 48f
            size.height < 500f -> 72f
            else -> 96f
        }
        return (base * appearance.text.factor * fontScale.coerceAtLeast(1f))
            .coerceAtMost(size.bodyHeight * .6f)
    }

    /**
     * Divides the body height left after the hero (and, below width 250, a further 38 scaled
     * units) by a per-row height of 72 with metadata or 58 without, scaled by density, text factor
     * and font scale. Example: bodyHeight 300, hero 72, width 300, metadata on, all factors 1
     * gives 228/72 = 3.16, so 3 rows. Negative results clamp to 0, and large ones clamp to 12.
     */
    internal fun capacity(
        size: WidgetBounds,
        options: CalendarWidgetOptions,
        fontScale: Float = 1f,
    ) = (
        (size.bodyHeight - heroHeight(size, options.appearance, fontScale)
            - if (size.width < 250f) 38f * options.appearance.text.factor * fontScale.coerceAtLeast(1f) else 0f)
            / ((if (options.appearance.metadata) 72 else 58)
                * options.appearance.density.factor
                * options.appearance.text.factor
                * fontScale.coerceAtLeast(1f))
        ).toInt().coerceIn(0, 12)

    /**
     * Reads the date and options before rendering, so they can be compared afterwards. The
     * refreshing flag only changes the hint text. It returns silently when the widget id is no
     * longer registered.
     */
    suspend fun update(context: Context, appWidgetId: Int, store: CalendarWidgetStore, refreshing: Boolean = false) {
        val manager = AppWidgetManager.getInstance(context)
        if (appWidgetId !in CalendarWidgetProvider.ids(context)) return
        val requestedDate = store.date(appWidgetId)
        val requestedOptions = store.options(appWidgetId)
        val snapshot = store.read(requestedDate)
        val error = store.hasError(appWidgetId)
        val sizes = widgetBounds(context, appWidgetId)
        // On API 31 and later with several reported sizes, each size gets its own layout in a
        // size-keyed RemoteViews, and the launcher chooses between them. Otherwise the first bound
        // alone is rendered.
        val views = if (Build.VERSION.SDK_INT >= 31 && sizes.size > 1) {
            RemoteViews(
                sizes.associate { size ->
                    SizeF(size.width, size.height) to views(
                        context, appWidgetId, requestedDate, snapshot, error, refreshing, size, requestedOptions,
                    )
                },
            )
        } else {
            views(
                context, appWidgetId, requestedDate, snapshot, error, refreshing, sizes.first(), requestedOptions,
            )
        }
        // Drop the result if the widget was removed or its date or options changed while rendering.
        if (appWidgetId !in CalendarWidgetProvider.ids(context)) return
        // Both checks compare against the values captured before rendering, so a navigation or
        // settings change made meanwhile wins over this stale render.
        if (store.date(appWidgetId) != requestedDate) return
        if (store.options(appWidgetId) != requestedOptions) return
        manager.updateAppWidget(appWidgetId, views)
    }

    internal fun views(
        context: Context,
        appWidgetId: Int,
        date: LocalDate,
        snapshot: CalendarWidgetSnapshot?,
        error: Boolean,
        refreshing: Boolean,
        size: WidgetBounds,
        options: CalendarWidgetOptions = CalendarWidgetOptions(),
    ) = run {
        val content = snapshot?.content
        val appearance = options.appearance
        val colors = appearance.palette(context)
        // Clamping at 1 means a smaller system font never shrinks the widget below its designed
        // sizes.
        val fontScale = context.resources.configuration.fontScale.coerceAtLeast(1f)
        val factor = appearance.text.factor
        val hero = heroHeight(size, appearance, fontScale)
        val maxRows = capacity(size, options, fontScale)
        val rows = calendarWidgetRows(content, options).take(maxRows)
        // Space left for each row after the hero and narrow-width reserve, split evenly, minus 6.
        // Example: bodyHeight 300, hero 72, width 300, 3 rows gives 228/3 − 6 = 70. With no rows
        // the divisor is 1, avoiding division by zero.
        val rowContentHeight = ((size.bodyHeight - hero - if (size.width < 250f) 38f * factor * fontScale else 0f) / rows.size.coerceAtLeast(1) - 6f)
        RemoteViews(context.packageName, R.layout.calendar_widget).apply {
            // size.padding is in dp and is converted to pixels with the display density before
            // being applied.
            val padding = (size.padding * context.resources.displayMetrics.density).toInt()
            setViewPadding(R.id.widget_root, padding, padding, padding, padding)
            WidgetDrawing.shell(this, size, appearance, colors, R.id.widget_background, R.id.widget_footer_background)
            WidgetDrawing.height(this, R.id.widget_header, size.header)
            WidgetDrawing.height(this, R.id.widget_footer, size.footer)
            WidgetDrawing.height(this, R.id.widget_hero, hero)
            WidgetDrawing.width(this, R.id.widget_logo, if (size.compact) 24f else 28f)
            WidgetDrawing.height(this, R.id.widget_logo, if (size.compact) 24f else 28f)
            setTextViewText(R.id.widget_brand, if (size.width < 220f) "Предание" else "Предание.ру")
            WidgetDrawing.text(this, R.id.widget_brand, if (size.compact) 12f else 15f, colors.ink)
            setViewVisibility(R.id.widget_calendar_label, if (size.compact) View.GONE else View.VISIBLE)
            WidgetDrawing.text(this, R.id.widget_calendar_label, 10f, colors.ink)
            setTextViewText(R.id.widget_day, date.dayOfMonth.toString())
            setTextViewText(R.id.widget_month, date.format(month))
            // The weekday name from the Russian formatter is lower-case, so its first character is
            // title-cased in the same locale.
            setTextViewText(R.id.widget_weekday, date.format(weekday).replaceFirstChar { it.titlecase(locale) })
            // Everything after the last space of the old-style label is dropped and replaced by a
            // fixed suffix.
            setTextViewText(
                R.id.widget_old_style,
                "${oldStyleDateLabel(date).substringBeforeLast(' ')} · ст. ст.",
            )
            setTextViewText(R.id.widget_today, if (size.width < 220f) "↺" else "Сегодня")
            WidgetDrawing.text(
                this,
                R.id.widget_day,
                (if (size.height < 240f) 32f else if (size.height < 500f) 42f else 48f) * factor,
                colors.ink,
            )
            WidgetDrawing.text(
                this,
                R.id.widget_month,
                (if (size.compact) 13f else 17f) * factor,
                colors.ink,
            )
            WidgetDrawing.text(this, R.id.widget_weekday, 13f * factor, colors.muted)
            WidgetDrawing.text(this, R.id.widget_old_style, 12f * factor, colors.muted)
            WidgetDrawing.text(this, R.id.widget_today, if (size.width < 220f) 18f else 14f, colors.ink)
            // A loaded title wins; otherwise an error message or a neutral default is shown
            // depending on the error flag.
            val title = content?.title ?: if (error) "День не удалось загрузить" else "Календарь дня"
            // These four title views, together with the four compact ones below, are each handed
            // to WidgetDrawing.fontText along with appearance.font. The same title text goes into
            // both sets.
            val titleIds = intArrayOf(
                R.id.widget_title,
                R.id.widget_title_sans,
                R.id.widget_title_regular,
                R.id.widget_title_church,
            )
            val compactTitleIds = intArrayOf(
                R.id.widget_compact_title,
                R.id.widget_compact_title_sans,
                R.id.widget_compact_title_regular,
                R.id.widget_compact_title_church,
            )
            WidgetDrawing.fontText(
                this,
                titleIds,
                appearance.font,
                title,
                (if (size.compact) 15f else 17f) * factor,
                colors.ink,
                3,
            )
            WidgetDrawing.fontText(
                this,
                compactTitleIds,
                appearance.font,
                title,
                16f * factor,
                colors.ink,
                3,
            )
            setTextViewText(R.id.widget_status, content?.status.orEmpty())
            // With the gold accent the status uses the muted colour instead of the accent colour;
            // entry labels below follow the same rule.
            WidgetDrawing.text(
                this,
                R.id.widget_status,
                13f * factor,
                if (appearance.accent == WidgetAccent.GOLD) colors.muted else colors.accent,
            )
            // The status text is set to empty when absent, but the view is hidden then anyway, and
            // it is always hidden below width 250.
            setViewVisibility(
                R.id.widget_status,
                if (size.width < 250f || content?.status == null) View.GONE else View.VISIBLE,
            )
            // At width 250 and above the summary is shown and every compact title view is hidden.
            // Below that, the summary is hidden and the compact titles keep whatever state
            // fontText left them in.
            setViewVisibility(R.id.widget_summary, if (size.width >= 250f) View.VISIBLE else View.GONE)
            if (size.width >= 250f) compactTitleIds.forEach { setViewVisibility(it, View.GONE) }
            // The old-style line needs both the option and at least 220 of height.
            setViewVisibility(
                R.id.widget_old_style,
                if (options.oldStyle && size.height >= 220f) View.VISIBLE else View.GONE,
            )

            // Clearing first keeps repeated updates of the same RemoteViews from stacking rows on
            // top of earlier ones.
            removeAllViews(R.id.widget_calendar_items)
            rows.forEach { row ->
                val item = RemoteViews(context.packageName, R.layout.calendar_widget_item).apply {
                    // The bitmap spans the inner width (width minus padding on both sides) and the
                    // computed row height. Its radius is the appearance radius less 6, but at
                    // least 8: radius 20 gives 14, radius 10 gives 8.
                    setImageViewBitmap(
                        R.id.widget_entry_background,
                        WidgetDrawing.background(
                            size.width - size.padding * 2f,
                            rowContentHeight,
                            (appearance.radius - 6).coerceAtLeast(8),
                            colors.card,
                        ),
                    )
                    setTextViewText(
                        R.id.widget_entry_label,
                        if (row.reading) "ЧТЕНИЕ ДНЯ" else "МАТЕРИАЛ ДНЯ",
                    )
                    setViewVisibility(R.id.widget_entry_label, if (appearance.metadata) View.VISIBLE else View.GONE)
                    WidgetDrawing.text(
                        this,
                        R.id.widget_entry_label,
                        10f * factor,
                        if (appearance.accent == WidgetAccent.GOLD) colors.muted else colors.accent,
                    )
                    // Rows with at least 105 of content height pass 3 as fontText's last argument,
                    // and shorter rows pass 2. The 70 from the example above gives 2.
                    WidgetDrawing.fontText(
                        this,
                        intArrayOf(
                            R.id.widget_entry_title,
                            R.id.widget_entry_title_sans,
                            R.id.widget_entry_title_regular,
                            R.id.widget_entry_title_church,
                        ),
                        appearance.font,
                        row.item.title,
                        16f * factor,
                        colors.ink,
                        if (rowContentHeight >= 105f) 3 else 2,
                    )
                    setContentDescription(R.id.widget_entry_root, row.item.title)
                    // Entries without a URL get a null intent and are disabled, so only linked
                    // rows react to taps.
                    setOnClickPendingIntent(
                        R.id.widget_entry_root,
                        row.item.url?.let { WidgetLinks.open(context, appWidgetId, date, it) },
                    )
                    setBoolean(R.id.widget_entry_root, "setEnabled", row.item.url != null)
                }
                addView(R.id.widget_calendar_items, item)
            }
            setViewVisibility(R.id.widget_calendar_items, if (rows.isNotEmpty()) View.VISIBLE else View.GONE)

            // Order matters: refreshing overrides error, and an error with cached content is told
            // apart from one with nothing to show.
            setTextViewText(
                R.id.widget_hint,
                when {
                    refreshing -> "Обновляем…"
                    error && content != null -> "Сохранено · повторить ↻"
                    error -> "Повторить ↻"
                    content == null -> "Загружаем день…"
                    else -> "Календарь дня ↗"
                },
            )
            // The hint is visible only while refreshing, after an error or before content exists.
            // In the normal loaded state its text is set but the view stays hidden.
            setViewVisibility(R.id.widget_hint, if (error || refreshing || content == null) View.VISIBLE else View.GONE)
            WidgetDrawing.text(this, R.id.widget_hint, 11f, colors.muted)
            // Date, brand and hint open the calendar for the shown date with no specific link.
            listOf(
                R.id.widget_date,
                R.id.widget_brand,
                R.id.widget_hint,
            ).forEach {
                setOnClickPendingIntent(it, WidgetLinks.open(context, appWidgetId, date))
            }
            (titleIds + compactTitleIds).forEach {
                setOnClickPendingIntent(
                    it,
                    content?.titleUrl?.let { url -> WidgetLinks.open(context, appWidgetId, date, url) }
                        ?: WidgetLinks.open(context, appWidgetId, date),
                )
            }
            setOnClickPendingIntent(
                R.id.widget_settings,
                CalendarWidgetConfiguration.pendingIntent(context, appWidgetId),
            )
            // Previous, next, today and refresh are sent as distinct action strings through
            // CalendarWidgetProvider.action, each bound to this widget id.
            setOnClickPendingIntent(
                R.id.widget_previous,
                CalendarWidgetProvider.action(context, appWidgetId, "ru.dorvolia.android.calendar.PREVIOUS"),
            )
            setOnClickPendingIntent(
                R.id.widget_next,
                CalendarWidgetProvider.action(context, appWidgetId, "ru.dorvolia.android.calendar.NEXT"),
            )
            setOnClickPendingIntent(
                R.id.widget_today,
                CalendarWidgetProvider.action(context, appWidgetId, "ru.dorvolia.android.calendar.TODAY"),
            )
            setOnClickPendingIntent(
                R.id.widget_refresh,
                CalendarWidgetProvider.action(context, appWidgetId, "ru.dorvolia.android.calendar.REFRESH"),
            )
            // Icon buttons are tinted with the ink colour and narrowed from 44 to 32 below width
            // 220.
            listOf(R.id.widget_settings, R.id.widget_previous, R.id.widget_next, R.id.widget_refresh).forEach {
                setInt(it, "setColorFilter", colors.ink)
                WidgetDrawing.width(this, it, if (size.width < 220f) 32f else 44f)
            }
            // Navigation stops at the first day of 1900 and the last day of 2100, the same range
            // CalendarWidgetStore.select accepts.
            setBoolean(R.id.widget_previous, "setEnabled", date > LocalDate.of(1900, 1, 1))
            setBoolean(R.id.widget_next, "setEnabled", date < LocalDate.of(2100, 12, 31))
            // Gives the date area a spoken description with the full day, month and year.
            setContentDescription(
                R.id.widget_date,
                "Открыть календарь на " + date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale)),
            )
        }
    }
}
