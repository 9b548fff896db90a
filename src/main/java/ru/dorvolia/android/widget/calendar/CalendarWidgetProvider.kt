package ru.dorvolia.android.widget.calendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CalendarWidgetProvider : AppWidgetProvider() {

    companion object {
        /** SupervisorJob keeps one failed block from cancelling the scope for later broadcasts. */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        const val PREVIOUS = "ru.dorvolia.android.calendar.PREVIOUS"
        const val NEXT = "ru.dorvolia.android.calendar.NEXT"
        const val TODAY = "ru.dorvolia.android.calendar.TODAY"
        const val REFRESH = "ru.dorvolia.android.calendar.REFRESH"
        private val FIRST = LocalDate.of(1900, 1, 1)
        private val LAST = LocalDate.of(2100, 12, 31)

        internal fun ids(context: Context): IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(context, CalendarWidgetProvider::class.java),
        )

        /** The per-id, per-action data URI keeps the broadcasts of different buttons and widgets apart. */
        internal fun action(context: Context, id: Int, action: String): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, CalendarWidgetProvider::class.java)
                .setAction(action)
                .setData(Uri.parse("dorvolia://calendar-widget/$id/${action.substringAfterLast('.')}"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    override fun onEnabled(context: Context) {
        CalendarWidgetWorker.schedule(context)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = background {
        val store = CalendarWidgetStore(context)
        ids.forEach { CalendarWidgetRenderer.update(context, it, store) }
        CalendarWidgetWorker.schedule(context)
        CalendarWidgetWorker.refresh(context)
    }

    override fun onAppWidgetOptionsChanged(context: Context, manager: AppWidgetManager, id: Int, options: Bundle) = background {
        CalendarWidgetRenderer.update(context, id, CalendarWidgetStore(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action in setOf(PREVIOUS, NEXT, TODAY, REFRESH)) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            // The default and ids of removed widgets are ignored.
            if (id !in ids(context)) return
            background {
                val store = CalendarWidgetStore(context)
                val today = LocalDate.now()
                // Moving stops at the 1900-01-01 and 2100-12-31 bounds the renderer shows.
                when (action) {
                    PREVIOUS -> store.select(id, store.date(id, today).minusDays(1).coerceAtLeast(FIRST), today)
                    NEXT -> store.select(id, store.date(id, today).plusDays(1).coerceAtMost(LAST), today)
                    TODAY -> store.select(id, null, today)
                }
                // The chosen day shows at once from the saved days, while the worker fetches it
                // (a refresh forces the fetch even for a fresh day).
                CalendarWidgetRenderer.update(context, id, store, refreshing = true)
                CalendarWidgetWorker.refresh(context, force = action == REFRESH)
            }
        } else if (action == Intent.ACTION_CONFIGURATION_CHANGED) background {
            // Redrawn so that night mode and font scale changes reach the widgets.
            val store = CalendarWidgetStore(context)
            ids(context).forEach { CalendarWidgetRenderer.update(context, it, store) }
        } else super.onReceive(context, intent)
    }

    override fun onDeleted(context: Context, ids: IntArray) = background {
        CalendarWidgetStore(context).remove(ids)
    }

    override fun onDisabled(context: Context) {
        CalendarWidgetWorker.cancel(context)
    }

    /**
     * goAsync keeps the broadcast alive while the block runs off the main thread; the 8 s timeout
     * stays under the system's limit and finish() always releases it.
     */
    private fun background(block: suspend () -> Unit) {
        val result = goAsync()
        scope.launch {
            try {
                withTimeout(8_000) { block() }
            } catch (_: Exception) {
                // Failures and timeouts are ignored; the broadcast is still finished.
            } finally {
                result.finish()
            }
        }
    }
}
