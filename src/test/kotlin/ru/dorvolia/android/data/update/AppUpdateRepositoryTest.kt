/*
 * Runs AppUpdateRepository against the backend's release. check finds version 50 (0.2.0), and
 * download reports progress up to 100 and yields a file whose SHA-256 equals release.sha256. skip
 * hides that release from later checks, and a digest mismatch fails the download and leaves
 * cacheDir/updates empty.
 */
package ru.dorvolia.android.data.update

import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class AppUpdateRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun newestReleaseIsFoundDownloadedVerifiedAndCanBeSkipped() = runBlocking {
        val repository = AppUpdateRepository(app)
        val release = repository.check()!!
        assertEquals(50L, release.versionCode)
        assertEquals("0.2.0", release.versionName)
        val progress = mutableListOf<Int>()
        val apk = repository.download(release) { progress += it }
        // Lowercase hex of the file's SHA-256, two digits per byte, for comparison with
        // release.sha256.
        val digest = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(release.sha256, digest)
        assertEquals(100, progress.last())
        repository.skip(release)
        assertNull(repository.check())
    }

    @Test
    fun aDownloadWithAnotherDigestLeavesNoFile() = runBlocking {
        val repository = AppUpdateRepository(app)
        // Only the expected digest changes, so the downloaded bytes no longer match it.
        val release = repository.check()!!.copy(sha256 = "0".repeat(64))
        val failed = runCatching { repository.download(release) {} }
        assertTrue(failed.isFailure)
        assertTrue(app.cacheDir.resolve("updates").listFiles().orEmpty().isEmpty())
    }
}
