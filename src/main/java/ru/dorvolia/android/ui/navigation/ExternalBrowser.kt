/*
 * Opens an http or https URL in an external browser app instead of this app. It validates the URL
 * and lists installed browsers with a generic probe intent, leaving out this app's own package. It
 * then targets the default browser directly, or shows a chooser of every listed browser. It
 * returns false when the URL is rejected, no browser is found, or starting the activity throws.
 */
package ru.dorvolia.android.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.net.URI

object ExternalBrowser {
    fun open(context: Context, rawUrl: String): Boolean {
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
        if (uri.scheme !in setOf("https", "http") || uri.host.isNullOrBlank() || uri.rawUserInfo != null) {
            return false
        }
        // The probe uses a fixed neutral URL, so apps that only handle the link's own host are not
        // counted as browsers.
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val packageManager = context.packageManager
        val browsers = packageManager.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }
            .distinct()
            .filterNot { it == context.packageName }
        if (browsers.isEmpty()) return false
        val preferredPackage = packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.packageName
        val intents = browsers.map { packageName ->
            Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl)).apply {
                `package` = packageName
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
        }
        // When the system default is not one of the listed browsers, for example when no default
        // is set, the chooser path is taken.
        val intent = if (preferredPackage in browsers) {
            intents.first { it.`package` == preferredPackage }
        } else {
            // Each chooser entry is pinned to one browser package: the first is the target, the
            // rest are added as initial intents.
            val chooser = Intent.createChooser(intents.first(), "Открыть в браузере")
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.drop(1).toTypedArray())
            chooser
        }
        return openIntent(context, intent)
    }

    private fun openIntent(context: Context, intent: Intent): Boolean =
        runCatching {
            // Starting an activity from a non-Activity context requires a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }.isSuccess
}
