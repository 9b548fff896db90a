/*
 * Reads whether the app may open its site links, and opens the matching system settings screen.
 */
package ru.dorvolia.android.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.verify.domain.DomainVerificationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

object SiteLinkSettings {
    fun allowed(context: Context): Boolean? {
        // Before Android 12 the domain verification API is unavailable, so null means unknown
        // rather than denied. Any exception also returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return try {
            context.getSystemService(DomainVerificationManager::class.java)
                ?.getDomainVerificationUserState(context.packageName)
                ?.isLinkHandlingAllowed
        } catch (e: Exception) {
            null
        }
    }

    fun open(context: Context): Boolean {
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS
        } else {
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        }
        val intent = Intent(action, Uri.parse("package:${context.packageName}"))
        return try {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. Any
            // launch failure returns false instead of throwing.
            if (context !is Activity) {
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
