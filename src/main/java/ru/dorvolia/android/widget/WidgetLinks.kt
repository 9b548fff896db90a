package ru.dorvolia.android.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.time.LocalDate
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.widget.calendar.calendarWidgetDate
import ru.dorvolia.android.widget.calendar.calendarWidgetUrl

/**
 * Taps on a widget open MainActivity with [ACTION] and a `dorvolia://widget/…` URI:
 * `/day?widget={id}&date={yyyy-MM-dd}` for a calendar day, `/material?widget={id}&url={url}` for
 * a material. The widget id keeps the PendingIntents of different widgets apart.
 */
object WidgetLinks {
    const val ACTION = "ru.dorvolia.android.widget.OPEN"

    /** Opens the calendar on date, or the material at url when it is given. */
    fun open(context: Context, appWidgetId: Int, date: LocalDate, url: String? = null): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            intent(context).setData(if (url == null) dayData(appWidgetId, date) else materialData(appWidgetId, url)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Template for collection rows, which fill in the data with [materialData]. It has no data of
     * its own (fill-in only sets empty fields), so the widget id is the request code, and it must
     * be mutable from API 31.
     */
    fun collection(context: Context, appWidgetId: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            appWidgetId,
            intent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0,
        )

    fun materialData(widgetId: Int, url: String): Uri = Uri.Builder()
        .scheme("dorvolia").authority("widget").path("/material")
        .appendQueryParameter("widget", widgetId.toString())
        .appendQueryParameter("url", url)
        .build()

    private fun dayData(widgetId: Int, date: LocalDate): Uri = Uri.Builder()
        .scheme("dorvolia").authority("widget").path("/day")
        .appendQueryParameter("widget", widgetId.toString())
        .appendQueryParameter("date", date.toString())
        .build()

    private fun intent(context: Context) = Intent(context, MainActivity::class.java)
        .setAction(ACTION)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /**
     * The destination of a widget tap, or null for another action, a foreign URI, a bad date
     * or a URL that is not plain http(s).
     */
    fun parse(action: String?, uri: String?): WidgetDestination? = runCatching {
        if (action != ACTION || uri == null) return@runCatching null
        val value = Uri.parse(uri)
        if (value.scheme != "dorvolia" || value.host != "widget") return@runCatching null
        when (value.path) {
            "/day" -> calendarWidgetDate(value.getQueryParameter("date"))?.let { WidgetDestination.Day(it) }
            "/material" -> calendarWidgetUrl(value.getQueryParameter("url"))?.let { WidgetDestination.Material(it) }
            else -> null
        }
    }.getOrNull()
}
