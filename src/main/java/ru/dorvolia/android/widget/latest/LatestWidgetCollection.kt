/*
 * Supplies the list adapter for the latest-feed widget and builds the intent that binds to it.
 */
package ru.dorvolia.android.widget.latest

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViewsService
import ru.dorvolia.android.widget.WidgetBounds

class LatestWidgetCollection : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        LatestWidgetFactory(applicationContext, intent)

    companion object {
        // Android compares these intents by data and ignores extras. The URI therefore packs the
        // id, size, appearance hash, covers setting, and feed generation and version. Changing any
        // of them gives a distinct intent and a fresh factory. A null state writes "null" into the
        // last two segments.
        internal fun intent(
            context: Context,
            id: Int,
            bounds: WidgetBounds,
            options: LatestWidgetOptions,
            state: LatestFeedState?,
        ): Intent =
            Intent(context, LatestWidgetCollection::class.java)
                .setData(
                    Uri.parse(
                        "dorvolia://latest-list/$id/${bounds.width}/${bounds.height}/${options.appearance.encode().hashCode()}/" +
                            "${options.covers}/${state?.generation}/${state?.version}",
                    ),
                ).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("remoteAdapterAppWidgetId", id)
                .putExtra("width", bounds.width)
                .putExtra("height", bounds.height)
    }
}
