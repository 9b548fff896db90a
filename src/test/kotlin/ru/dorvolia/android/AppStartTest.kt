package ru.dorvolia.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.testing.AppTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.dorvolia.android.testing.TestBackend

/**
 * The start: launches MainActivity under Robolectric against the backend stand-in, waits for the
 * home screen (or the screen a link opens), saves a screenshot and prints the texts on screen.
 * `-Dstart.link=<uri>` opens a deep link, a site link or a `content:` book; `-Dstart.action=` sets
 * the intent's action (e.g. ru.dorvolia.android.widget.OPEN); `-Dstart.shot=<png>` names the file.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheHomeScreen() {
        TestBackend.start()
        TestBackend.bindPlaybackService()
        TestBackend.startWorkManager()
        // The host's part: the native graphics look up their java.nio classes on first use, done
        // here on the test thread, as on a device before the app draws (a first use on an
        // image-decoding thread has aborted the JVM: "Class not found: java/nio/FloatBuffer").
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val link = System.getProperty("start.link")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(System.getProperty("start.action") ?: if (link == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW)
        if (link != null) intent.data = Uri.parse(link)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            compose.mainClock.advanceTimeBy(4_000)
            compose.waitUntil(20_000) { texts().size > 3 }
            compose.waitForIdle()
            val shown = texts()
            println("== on screen ==\n" + shown.joinToString("\n"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(System.getProperty("start.shot") ?: "target/start.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("== screenshot: ${file.absolutePath}")
            }
            if (link == null) assertTrue(shown.toString(), shown.isNotEmpty())
        }
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        // Each window (the activity, a dialog over it) has a root of its own.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }
}
