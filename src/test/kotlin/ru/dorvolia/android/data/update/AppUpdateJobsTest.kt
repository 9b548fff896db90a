/*
 * Drives the UpdateHost dialog in a bare ComponentActivity against release 0.2.0, covering Later,
 * Skip and the install path. An outer rule adds the host activity to Robolectric's package manager
 * before the compose rule launches it. Each test waits on the dialog title through semantics
 * nodes. The install test feeds results back through the shadow activity: first the settings
 * screen is cancelled, then permission is granted, then the installer intent is checked.
 */
package ru.dorvolia.android.data.update

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.ui.update.UpdateHost

/** The update dialog as MainActivity shows it once the splash is gone, against the stand-in's release 0.2.0. */
@RunWith(AppTestRunner::class)
class AppUpdateJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Not a rule by itself: rules wraps it so the activity is registered before it starts.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The test host activity is not in the app's manifest; it is registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /** Each increment composes the host anew, as the next start of the app does. */
    private var start by mutableIntStateOf(0)

    /**
     * key(start) discards the composed host whenever start changes, so its start-up check runs
     * again.
     */
    private fun showHost() = compose.setContent { DorvoliaTheme { key(start) { UpdateHost(ready = true) } } }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun laterPostponesTheUpdateToTheNextStartAndSkipHidesThatVersion() {
        showHost()
        compose.waitUntil(10_000) { shown(TITLE) }
        compose.onNodeWithText("Позже").performClick()
        compose.waitUntil(5_000) { !shown(TITLE) }
        // After Later, the same release must come back on the next start.
        start++
        compose.waitUntil(10_000) { shown(TITLE) }
        compose.onNodeWithText("Пропустить").performClick()
        compose.waitUntil(5_000) { !shown(TITLE) }
        // What the next start's check finds.
        assertNull(runBlocking { AppUpdateRepository(app).check() })
    }

    @Test
    fun installDownloadsTheApkAsksForTheInstallPermissionThenOpensTheInstaller() {
        showHost()
        compose.waitUntil(10_000) { shown(TITLE) }
        compose.onNodeWithText("Загрузить и установить").performClick()
        val activity = shadowOf(compose.activity)
        // Download and verification run first; the next activity started for a result is the
        // install-permission settings screen.
        compose.waitUntil(20_000) { activity.peekNextStartedActivityForResult() != null }
        val settings = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", settings.action to settings.dataString)
        // Back from the settings without the permission: the dialog says so and keeps the verified APK.
        activity.receiveResult(settings, Activity.RESULT_CANCELED, null)
        compose.waitUntil(5_000) { shown("Разрешите установку обновлений для Предания в настройках устройства.") }
        // Installs the kept APK without a new download; this time the permission is granted before
        // the settings result arrives.
        compose.onNodeWithText("Установить").performClick()
        val again = activity.nextStartedActivityForResult.intent
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(again, Activity.RESULT_OK, null)
        // With the permission granted, the installer is started plainly, not for a result.
        val installer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is served through a content URI under packageName.updates and named by the
        // release's version code, 50.
        assertEquals("content://${app.packageName}.updates/updates/update-50.apk", installer.dataString)
        // Masks the read-grant flag, so other flags on the intent don't affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private companion object {
        const val TITLE = "Обновление Предания · 0.2.0"
    }
}
