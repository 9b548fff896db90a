package ru.dorvolia.android.ui.library

import android.app.DownloadManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.library.CollectionsTransfer
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.offline.publicBookFilename
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.testing.AppTestRunner

/** R5 collections export/import, R6 the legacy app's library at first start, Q4 a book saved to Downloads. */
@RunWith(AppTestRunner::class)
class MineJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    private fun work(id: Long): WorkPage = runBlocking { (WorkApi().get(id) as ApiResult.Success).value }

    /** Turns the main looper (where the app's scopes run) until [condition] holds. */
    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun transfer(start: ((CollectionsTransfer.Outcome) -> Unit) -> Unit): CollectionsTransfer.Outcome {
        var outcome: CollectionsTransfer.Outcome? = null
        start { outcome = it }
        until { outcome != null }
        return outcome!!
    }

    @Test
    fun collectionsExportedToAFileComeBackOnImport() {
        until { app.auth.state.value.initialized }
        val owner = "guest"
        runBlocking {
            app.libraryStore.toggle(owner, LibraryItem.work(LibraryShelf.FAVORITE_WORKS, work(1)))
            app.historyStore.record(owner, HistoryEntry.work(work(5)))
        }
        // The document the system picker hands back. Robolectric's own file streams can't close on
        // this JVM (java.io is not opened to them), so the document's bytes are kept here.
        val file = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fdorvolia-collections.json")
        val document = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(file, document)
        shadowOf(app.contentResolver).registerInputStreamSupplier(file) { ByteArrayInputStream(document.toByteArray()) }
        assertEquals("Ленты сохранены в файл.", transfer { app.collectionsTransfer.exportFile(owner, file, it) }.message)
        runBlocking {
            app.libraryStore.toggle(owner, LibraryItem.work(LibraryShelf.FAVORITE_WORKS, work(1)))
            app.historyStore.remove(owner, HistoryKind.WORK, "5")
            assertTrue(app.libraryStore.list(owner, LibraryShelf.FAVORITE_WORKS).isEmpty())
        }
        val imported = transfer { app.collectionsTransfer.importFile(owner, file, it) }
        assertTrue(imported.message, imported.imported)
        runBlocking {
            assertEquals(listOf("1"), app.libraryStore.list(owner, LibraryShelf.FAVORITE_WORKS).map { it.id })
            assertTrue(app.historyStore.list(owner).any { it.title == work(5).title })
        }
    }

    @Test
    fun legacyFavouritesFoundAtFirstStartAreImportedOnceWithANotice() {
        // The old app's database, in place before the app's start-up work (queued on the main
        // looper) looks for it.
        val path = app.getDatabasePath("DorvoliaDB").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE FavoriteCompositions (uid INTEGER, title TEXT, lastTimestamp INTEGER, image TEXT)")
            db.execSQL("CREATE TABLE FavoriteAuthors (uid INTEGER, title TEXT, lastTimestamp INTEGER, image TEXT)")
            db.insert("FavoriteCompositions", null, ContentValues().apply { put("uid", 3); put("title", "Песнопения Великого поста"); put("lastTimestamp", 1_700_000_000_000) })
            db.insert("FavoriteAuthors", null, ContentValues().apply { put("uid", 2); put("title", "Хор подворья"); put("lastTimestamp", 1_700_000_000_000) })
        }
        until { runBlocking { app.libraryStore.list("guest", LibraryShelf.FAVORITE_AUTHORS) }.isNotEmpty() }
        assertEquals(listOf("Песнопения Великого поста"), runBlocking { app.libraryStore.list("guest", LibraryShelf.FAVORITE_WORKS) }.map { it.title })
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ваши данные перенесены из старого приложения.", ShadowToast.getTextOfLatestToast())
        assertTrue(path.isFile)
    }

    @Test
    fun bookSavedToDownloadsIsListedForTheSavedDialog() {
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        val store = app.offlineStore
        val manager = app.getSystemService(DownloadManager::class.java)
        // Robolectric numbers system downloads from 0, which Android never hands out.
        manager.enqueue(DownloadManager.Request(Uri.parse("https://example.org/placeholder")))
        val page = work(1)
        val book = page.books.first()
        val pdf = book.formats.first { it.key == "pdf" }
        assertTrue(runBlocking { store.enqueuePublicBook(page, book, pdf) })
        val id = (1L..20L).first { shadowOf(manager).getRequest(it) != null }
        val request = shadowOf(shadowOf(manager).getRequest(id))
        val bytes = "%PDF-1.4\n%%EOF\n".toByteArray() + ByteArray(2048)
        File(request.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(bytes)
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Robolectric's MediaStore numbers its first download 1; the copy's bytes are caught here,
        // as its file streams can't close on this JVM (java.io is not opened to them).
        val copy = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), copy)
        // What PublicBookExportWorker runs (WorkManager runs no work under Robolectric).
        until { runBlocking { store.exportReadyBooks(); store.publicDownloads.first() }.isNotEmpty() }
        val saved = runBlocking { store.publicDownloads.first() }.single()
        assertEquals(publicBookFilename(book.title, "pdf") to "content://media/external/downloads/1", saved.filename to saved.uri)
        assertEquals(bytes.size, copy.size())
    }
}
