// Stand-in for the launcher's widget host, whose part of AppWidgetManager.updateAppWidget Robolectric
// does on the caller's thread: on a device the launcher applies a widget's views on its own main
// thread, after the app's call has returned, so an update sent from a background thread (a worker,
// a broadcast's goAsync) is applied here on the main thread too. Only what the app calls is
// covered. Registered for every Robolectric run in src/test/resources/robolectric.properties.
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
    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        if (Looper.myLooper() === Looper.getMainLooper()) super.updateAppWidget(appWidgetId, views)
        else Handler(Looper.getMainLooper()).post { super.updateAppWidget(appWidgetId, views) }
    }
}
