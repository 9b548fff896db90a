package ru.dorvolia.android.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

/**
 * Asks the launcher to pin a widget of kind; the launcher then runs the widget's configuration.
 * False when the launcher cannot pin widgets or the request failed, so the caller can explain
 * how to add it by hand.
 */
fun requestAppWidget(context: Context, kind: AppWidgetKind): Boolean = runCatching {
    val manager = AppWidgetManager.getInstance(context)
    manager.isRequestPinAppWidgetSupported &&
        manager.requestPinAppWidget(ComponentName(context, kind.provider), null, null)
}.getOrDefault(false)
