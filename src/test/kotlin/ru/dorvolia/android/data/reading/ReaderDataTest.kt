/*
 * Checks the reader's data layer against the test backend: document caching with ETag
 * revalidation, failures for missing books, reading pace, export and import of annotations, and
 * personal FB2 books. Calls go through the application's shared objects, so writes made earlier in
 * a test are visible to later calls in it. Transfer calls report through a callback rather than a
 * return value, so await blocks until the callback fires while idling the main looper.
 */
package ru.dorvolia.android.data.reading

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend

/** The data side of the book reader, annotations and personal books. */
@RunWith(AppTestRunner::class)
class ReaderDataTest {
    private val app get() = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    private fun progress(bookId: Long = 301, chapter: Int = 0, at: Long = 1_700_000_000_000) =
        ReaderProgress(bookId, "v1", "ch${chapter + 1}", chapter, 3, 0f, 0, 0f, "", at)

    private fun bookmark(id: String, chapter: Int = 0) = ReaderAnnotation(
        id, ReaderAnnotationKind.BOOKMARK, 301, 1, "Беседы о молитве (текст)", null, "Глава", progress(301, chapter), "Текст", 1_700_000_000_000 + chapter,
    )

    /** Runs a transfer call that answers through a callback and returns its message. */
    private fun await(call: ((String) -> Unit) -> Unit): String {
        var message: String? = null
        val done = CountDownLatch(1)
        // message is written before countDown and read after the latch opens, so the read sees the
        // write.
        call { message = it; done.countDown() }
        val end = System.currentTimeMillis() + 15_000
        // The wait goes in 50 ms steps for up to 15 seconds, idling the main looper each round so
        // the callback can be delivered there.
        while (done.count > 0 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); done.await(50, TimeUnit.MILLISECONDS) }
        // The transfer frees itself just after its result; a call before that only gets the wait message.
        while (app.readerAnnotationsTransfer.busy.value && System.currentTimeMillis() < end) Thread.sleep(10)
        // If no callback arrived within the limit, checkNotNull throws an IllegalStateException.
        return checkNotNull(message)
    }

    /** The document is downloaded once and kept; a refresh with its ETag keeps the copy (304). */
    @Test
    fun documentIsCachedAndRevalidatedWithEtag() = runBlocking {
        // The first fetch, without a cached copy, must return three chapters and an ETag.
        val first = (app.reader.refresh(301, null) as ApiResult.Success).value
        assertEquals(3, first.book.chapters.size)
        assertNotNull(first.etag)
        val cached = checkNotNull(app.reader.cached(301))
        val again = (app.reader.refresh(301, cached) as ApiResult.Success).value
        // A revalidation may hand back the same cached object or a copy with the same ETag; either
        // way the version is unchanged.
        assertTrue(again === cached || again.etag == first.etag)
        assertEquals(first.book.version, again.book.version)
    }

    /** A book the backend cannot serve fails; a missing personal book fails without the network. */
    @Test
    fun missingBooksFail() = runBlocking {
        assertTrue(app.reader.refresh(302, null) is ApiResult.Failure)
        // A negative id is a personal book; -5 does not exist, so the call fails and the message
        // must contain the word удалена.
        val personal = app.reader.refresh(-5, null) as ApiResult.Failure
        assertTrue(personal.message, personal.message.contains("удалена"))
    }

    /** Steady reading moves become a stored pace (characters per second). */
    @Test
    fun readingPaceIsEstimated() = runBlocking {
        val sampler = ReaderPaceSampler()
        val store = ReaderPaceStore(app)
        var offset = 0
        var time = 0L
        // The first call only sets the starting point, and its result is ignored.
        sampler.moved(offset, time)
        repeat(8) {
            offset += 600; time += 6_000
            // Each step moves 600 characters in 6_000 ms, so 600 / 6 = 100 characters per second,
            // which the store must hold to within 0.01.
            sampler.moved(offset, time)?.let { store.add(it) }
        }
        assertEquals(100.0, store.rate.first()!!, 0.01)
        // A jump of 5_000 characters in one second yields no sample.
        assertNull(sampler.moved(offset + 5_000, time + 1_000))
    }

    /** Notes are exported to a file (JSON and text), cleared, and imported back from it. */
    @Test
    fun exportClearAndImportNotes() {
        // Saves two bookmarks under the current owner key, in chapters 0 and 1.
        runBlocking { app.readerAnnotations.save(app.readerAnnotations.ownerKey, bookmark("b1")); app.readerAnnotations.save(app.readerAnnotations.ownerKey, bookmark("b2", 1)) }
        val file = File(app.cacheDir, "notes.json")
        val exported = await { app.readerAnnotationsTransfer.exportFile(Uri.fromFile(file), it) }
        assertTrue(exported, file.length() > 0 && file.readText().contains("Беседы о молитве"))
        // The overload with true and a BookmarkExportSelection writes the text form.
        val text = File(app.cacheDir, "notes.txt").also { f -> await { app.readerAnnotationsTransfer.exportFile(Uri.fromFile(f), true, BookmarkExportSelection(), it) } }.readText()
        // Positions are printed 1-based: chapter index 0, paragraph 0 and character 0 appear as
        // Глава 1, абзац 1 and символ 1, followed by the Создано line and the quoted text.
        assertTrue(text, text.contains("Беседы о молитве (текст)\nFB2 · Глава 1, абзац 1, символ 1\nСоздано: ") && text.contains("\nТекст\n"))
        // The bookmarks are cleared through the application with null as the scope, which must
        // bring the bookmark total to zero.
        await { app.clearReaderAnnotations(ReaderAnnotationKind.BOOKMARK, null, it) }
        assertEquals(0, runBlocking { app.readerAnnotations.totals() }.bookmarks)
        val imported = await { app.readerAnnotationsTransfer.importFile(Uri.fromFile(file), it) }
        // The callback's message serves as the assertion text; importing the JSON file must
        // restore both bookmarks.
        assertEquals(imported, 2, runBlocking { app.readerAnnotations.totals() }.bookmarks)
    }

    /** A personal FB2, plain and zipped, is imported, read, keeps its position and is removed. */
    @Test
    fun personalFb2ImportPositionAndRemoval() = runBlocking {
        // TestBackend.start returns the base URL from which the FB2 bytes are fetched.
        val bytes = URL(TestBackend.start() + "/files/book/303.fb2").readBytes()
        val plain = File(app.cacheDir, "tale.fb2").apply { writeBytes(bytes) }
        val book = app.personalBooks.import(Uri.fromFile(plain))
        // Personal books get negative ids.
        assertTrue(book.bookId < 0)
        assertEquals("Сказание о тихом граде", book.title)
        val opened = (app.reader.refresh(book.bookId, null) as ApiResult.Success).value
        // The personal book opens from the reader with its two chapters.
        assertEquals(2, opened.book.chapters.size)

        val zipped = File(app.cacheDir, "psalm.fb2.zip")
        val other = URL(TestBackend.start() + "/files/book/301.fb2").readBytes()
        // A zip with a single entry, book.fb2, is imported as a zipped FB2.
        ZipOutputStream(zipped.outputStream()).use { it.putNextEntry(ZipEntry("book.fb2")); it.write(other); it.closeEntry() }
        val second = app.personalBooks.import(Uri.fromFile(zipped))
        assertEquals("Беседы о молитве (текст)", second.title)
        assertEquals(2, app.personalBooks.books.first().size)

        val owner = "guest"
        // documents()[1] belongs to the second chapter; its version and chapter id go into a
        // position with chapter index 1.
        val at = opened.book.documents()[1]
        val position = ReaderProgress(book.bookId, at.version, at.chapter.id, 1, 2, 0f, 0, 0f, "", 1_700_000_000_000)
        assertTrue(app.reader.saveProgress(owner, position))
        // The saved position is read back for the same owner and book.
        assertEquals(1, app.reader.progress(owner, book.bookId)?.chapterIndex)

        app.personalBooks.remove(book.bookId)
        // Removing the first book leaves only the zipped one in the list and drops its cached
        // document.
        assertEquals(listOf(second.bookId), app.personalBooks.books.first().map { it.bookId })
        assertNull(app.reader.cached(book.bookId))
    }
}
