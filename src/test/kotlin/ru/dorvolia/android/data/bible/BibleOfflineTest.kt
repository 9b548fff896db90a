/*
 * Checks two preview paths for Bible references. The network preview API must refuse a reference
 * that names a book but no chapter. The offline preview must return null until the translation has
 * been loaded into app.bible, and after that it yields the requested verses.
 */
package ru.dorvolia.android.data.bible

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleEdition
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.testing.AppTestRunner

/** Bible reference previews: a reference without a chapter, and offline from the downloaded translation. */
@RunWith(AppTestRunner::class)
class BibleOfflineTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    @Test
    fun referenceWithoutAChapterIsRefused() = runBlocking {
        // A book abbreviation alone, with no chapter number, must come back as a Failure.
        assertTrue(BiblePreviewApi().load("Ин") is ApiResult.Failure)
    }

    @Test
    fun referencePreviewFallsBackToTheDownloadedTranslation() = runBlocking {
        // Order matters here: before load there is nothing to read, so the offline lookup must
        // return null, and this assertion only holds while the translation is not yet loaded.
        assertEquals(null, offlineBiblePreview(app.bible, "Ин 1:4-5", BibleEdition.SYNODAL))
        app.bible.load(BibleEdition.SYNODAL)
        val preview = offlineBiblePreview(app.bible, "Ин 1:4-5", BibleEdition.SYNODAL)!!
        // The range 4-5 yields one verse per number, each labelled by its number, and the chapter
        // reference is the abbreviation with a dot plus the chapter.
        assertEquals(listOf("4", "5"), preview.verses.map { it.label })
        assertEquals("Ин. 1", preview.chapterReference)
    }
}
