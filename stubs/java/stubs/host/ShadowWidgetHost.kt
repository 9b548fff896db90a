// Stand-in for the launcher's widget host, whose part of AppWidgetManager.updateAppWidget Robolectric
// does on the caller's thread: on a device the launcher applies a widget's views on its own main
// thread, after the app's call has returned, so an update sent from a background thread (a worker,
// a broadcast's goAsync) is applied here on the main thread too, one update after another in the
// order sent: applying a list's adapter makes Robolectric start its RemoteViewsService, which runs
// the main looper's queue, and a later update run inside an earlier one would be overwritten by
// it. Only what the app calls is covered. Registered for every Robolectric run in
// src/test/resources/robolectric.properties.
package stubs.host

import android.appwidget.AppWidgetManager
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class ShadowWidgetHost : ShadowAppWidgetManager() {
    /** Updates waiting for the one being applied to end. */
    private val pending = ArrayDeque<Pair<Int, RemoteViews>>()
    private var applying = false

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        if (Looper.myLooper() !== Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { updateAppWidget(appWidgetId, views) }
            return
        }
        pending += appWidgetId to views
        if (applying) return
        applying = true
        try {
            while (pending.isNotEmpty()) pending.removeFirst().let { (id, next) -> super.updateAppWidget(id, next) }
        } finally {
            applying = false
        }
    }
}
