/*
 * Handles the broadcasts for the latest-items home-screen widget: system lifecycle callbacks plus
 * three button actions (TOP, REFRESH, MORE). Button intents are built by action() and checked
 * against the bound widget ids before any work runs. Each handler runs inside background(), which
 * keeps the broadcast open while a coroutine on the shared IO scope does the work. Rendering reads
 * LatestWidgetStore and LatestWidgetFeedStore through LatestWidgetRenderer, and fetching is handed
 * to LatestWidgetWorker.
 */
package ru.dorvolia.android.widget.latest

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import ru.dorvolia.android.R

class LatestWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * The scope lives in the companion so it outlives each short-lived receiver instance, and
         * SupervisorJob keeps one failed launch from cancelling the launches of later broadcasts.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        const val TOP = "ru.dorvolia.android.latest.TOP"
        const val REFRESH = "ru.dorvolia.android.latest.REFRESH"
        const val MORE = "ru.dorvolia.android.latest.MORE"

        internal fun ids(context: Context): IntArray = AppWidgetManager.getInstance(context).getAppWidgetIds(
            ComponentName(context, LatestWidgetProvider::class.java)
        )

        internal fun action(
            context: Context,
            id: Int,
            action: String,
            pageSize: Int = 1,
        ): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, LatestWidgetProvider::class.java)
                .setAction(action)
                .setData(Uri.parse("dorvolia://latest-widget/$id/${action.substringAfterLast('.')}/$pageSize"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("pageSize", pageSize),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    override fun onEnabled(context: Context) {
        LatestWidgetWorker.schedule(context)
    }

    /**
     * Stored content is rendered first, so the widget shows something at once; the schedule is
     * then ensured and a fresh fetch is requested.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        background {
            val store = LatestWidgetStore(context)
            ids.forEach { LatestWidgetRenderer.update(context, it, store) }
            LatestWidgetWorker.schedule(context)
            LatestWidgetWorker.refresh(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle,
    ) = background {
        LatestWidgetRenderer.update(context, id, LatestWidgetStore(context))
        LatestWidgetWorker.refresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in setOf(TOP, MORE, REFRESH)) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            // Stale intents for removed widgets are dropped here, and the default of -1 never
            // matches a bound id.
            if (id !in ids(context)) return
            background {
                when (intent.action) {
                    // On API 36 and above, position comes from the stored anchor, which moves back
                    // 30 from the start of the current collection and is clamped at 0. For
                    // example, a start of 45 gives 15, and a start of 10 gives 0. Older versions
                    // only scroll the list to the top with a partial update.
                    TOP -> if (Build.VERSION.SDK_INT >= 36) {
                        val widgets = LatestWidgetFeedStore(context)
                        widgets.state(id)?.let {
                            widgets.anchor(
                                id,
                                (collectionStart(it.anchor) - 30).coerceAtLeast(0),
                            )
                        }
                        LatestWidgetRenderer.update(context, id, LatestWidgetStore(context))
                    } else AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(
                        id,
                        RemoteViews(context.packageName, R.layout.latest_widget).apply {
                            setScrollPosition(R.id.latest_widget_items, 0)
                        },
                    )

                    REFRESH -> LatestWidgetWorker.refresh(context, true, id)
                    MORE -> {
                        val widgets = LatestWidgetFeedStore(context)
                        // When there is no stored state there is nothing to page; returning still
                        // reaches finish() in background().
                        val state = widgets.state(id) ?: return@background
                        if (Build.VERSION.SDK_INT < 36) {
                            LatestWidgetWorker.more(context, state, state.anchor)
                        } else {
                            // The page moves forward by 30. If that passes the loaded count, more
                            // items are fetched from the count instead: a start of 30 with 50
                            // loaded gives 60, so the fetch starts at 50.
                            val anchor = collectionStart(state.anchor) + 30
                            if (anchor >= widgets.count(id)) LatestWidgetWorker.more(
                                context,
                                state,
                                widgets.count(id),
                            )
                            else {
                                widgets.anchor(id, anchor)
                                LatestWidgetRenderer.update(context, id, LatestWidgetStore(context))
                            }
                        }
                    }
                }
            }
        } else if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) background {
            ids(context).forEach { LatestWidgetRenderer.update(context, it, LatestWidgetStore(context)) }
        } else super.onReceive(context, intent)
    }

    /**
     * The per-widget work names built here must match the names the work was enqueued under, or
     * the cancellation does nothing.
     */
    override fun onDeleted(context: Context, ids: IntArray) = background {
        LatestWidgetStore(context).remove(ids)
        LatestWidgetFeedStore(context).remove(ids)
        ids.forEach {
            WorkManager.getInstance(context).cancelUniqueWork("latest-widget-more-$it")
            WorkManager.getInstance(context).cancelAllWorkByTag("latest-widget-covers-$it")
        }
    }

    /**
     * This pairs with onEnabled, which schedules the shared work when the first widget appears.
     */
    override fun onDisabled(context: Context) {
        LatestWidgetWorker.cancel(context)
    }

    private fun background(block: suspend () -> Unit) {
        // goAsync keeps the broadcast alive after onReceive returns, and finish() must run exactly
        // once, hence the finally block. The timeout throws a CancellationException, which the
        // catch absorbs, so finish() still runs.
        val result = goAsync()
        scope.launch {
            try {
                withTimeout(8_000) { block() }
            } catch (_: Exception) {
                // Failures and timeouts are ignored; the broadcast is still finished below.
            } finally {
                result.finish()
            }
        }
    }
}
