package ru.dorvolia.android.data.settings

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.dorvolia.android.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SiteLinkHandlingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun siteLinksEntryIsSwitchedOffAndOnInTheLinkedManifest() {
        val entry = ComponentName(context.packageName, "ru.dorvolia.android.SiteLinksEntry")
        assertTrue(SiteLinkHandling.setEnabled(context, false))
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            context.packageManager.getComponentEnabledSetting(entry),
        )
        assertTrue(SiteLinkHandling.setEnabled(context, true))
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            context.packageManager.getComponentEnabledSetting(entry),
        )
        assertTrue(context.getString(R.string.calendar_widget_name).isNotBlank())
    }
}
