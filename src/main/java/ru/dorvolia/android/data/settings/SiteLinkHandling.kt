/*
 * Turns the app's site-link entry component on or off through the package manager, reporting
 * success as a Boolean instead of throwing.
 */
package ru.dorvolia.android.data.settings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object SiteLinkHandling {
    private const val ENTRY = "ru.dorvolia.android.SiteLinksEntry"

    fun setEnabled(context: Context, enabled: Boolean): Boolean = try {
        val manager = context.packageManager
        val component = ComponentName(context.packageName, ENTRY)
        val target = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // Comparing with the current state skips needless writes; DONT_KILL_APP keeps the running
        // process alive when the state does change.
        val current = manager.getComponentEnabledSetting(component)
        if (current != target) {
            manager.setComponentEnabledSetting(component, target, PackageManager.DONT_KILL_APP)
        }
        true
    } catch (_: Exception) {
        false
    }
}
