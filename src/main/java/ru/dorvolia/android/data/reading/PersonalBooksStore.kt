/*
 * Keeps books the user imports from files, FB2 or PDF, as files in a private no-backup directory,
 * with their metadata and per-owner reading positions in PersonalBookDatabase. Import copies the
 * chosen content to temporary files while hashing it, picks the format from the first kilobyte,
 * and derives a negative id from the hash. It reuses a matching stored book when that book's files
 * are still usable. Stored files get random UUID names that only file() resolves, and cleanup
 * deletes any such file no record references. One mutex serializes imports, removals, cover
 * repair, cached reads and progress saves, and position changes reach the sync source in the same
 * transaction that writes them.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile
import android.util.Base64
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dorvolia.android.data.reading.pdf.CachedPdf
import ru.dorvolia.android.data.reading.pdf.PdfDocument
import ru.dorvolia.android.data.sync.SavedStateSource
import ru.dorvolia.android.data.sync.SavedValue
import ru.dorvolia.android.data.sync.savedStateChanges

/**
 * 512 shifted left by 20 bits is 512 × 1,048,576 = 536,870,912 bytes.
 */
internal const val PERSONAL_PDF_MAX_BYTES = 512L shl 20

/**
 * currentOwner is called each time progress or saveProgress runs without an explicit owner, so the
 * owner can change while the store is alive.
 */
class PersonalBooksStore(context: Context, private val currentOwner: () -> String = { "guest" }) {
    private val context = context.applicationContext
    private val directory = File(context.noBackupFilesDir, "personal-books")
    // The database and its DAO are opened once per store instance.
    private val database = PersonalBookDatabase.open(context)
    private val dao = database.records()
    // Not reentrant. importPdf and repairPdfCover run while the lock is held and must not call any
    // method here that takes it again, such as the suspending cover(bookId).
    private val lock = Mutex()
    val books: Flow<List<PersonalBook>> = dao.observe()
    // Bridges stored positions to the sync layer under ids of the form personal_position:<bookId>.
    // The reader lambda lists an owner's positions as JSON bodies with their updatedAt, and the
    // writer applies an incoming value for an owner.
    internal val sync = SavedStateSource(
        database, database.savedSync(), "personal_position",
        { owner -> dao.positions(owner).map { SavedValue("personal_position:${it.value.bookId}", it.value.toJson().toString(), it.value.updatedAt) } },
        { owner, value ->
            val bookId = value.id.removePrefix("personal_position:").toLong()
            // The id suffix must parse as a Long, for example personal_position:-16 gives -16;
            // otherwise toLong throws. A null body deletes that owner's position.
            val body = value.body
            if (body == null) dao.removePosition(owner, bookId) else {
                // Malformed JSON throws from JSONObject. A body that fromJson rejects fails with
                // an IllegalStateException through error.
                val p = ReaderProgress.fromJson(JSONObject(body), true) ?: error("Неверная позиция личной книги")
                // Personal books always use negative ids.
                require(p.bookId == bookId && bookId < 0L)
                // Written under the owner supplied by the sync source, which may differ from
                // currentOwner().
                dao.position(PersonalBookPosition(p, owner))
            }
        },
        { savedStateChanges.tryEmit(it) },
    )

    // Takes no lock and repairs nothing. Returns null when the record has no cover, its name is
    // not one this store generates, or the file is gone.
    fun cover(book: PersonalBook): File? = book.coverName?.let(::file)?.takeIf { it.isFile }

    // Under the lock, falls back to rendering a new cover for a PDF book whose cover file is
    // missing. Returns null for unknown ids.
    suspend fun cover(bookId: Long): File? = withContext(Dispatchers.IO) {
        lock.withLock {
            val book = dao.book(bookId) ?: return@withLock null
            cover(book) ?: repairPdfCover(book)
        }
    }

    // Renders the first page of a stored PDF as its cover; null when that is not possible.
    private suspend fun repairPdfCover(book: PersonalBook): File? {
        // Only PDF covers can be rebuilt here.
        if (book.format != "pdf") return null
        val source = file(book.fileName)?.takeIf(File::isFile) ?: return null
        // A fresh name keeps the old cover intact until the database points at the new one.
        val cover = File(directory, "${UUID.randomUUID()}.webp")
        var committed = false
        try {
            val document = PdfDocument.open(source)
            try {
                val page = document.render(0, 360, false)
                val written = cover.outputStream().use { page.bitmap.compress(Bitmap.CompressFormat.WEBP, 85, it) }
                // A failed compress throws here and ends in the generic catch, which returns null.
                check(written)
            } finally {
                // Closed even when rendering or writing fails.
                document.close()
            }
            // Checked before the database write, so a cancelled call leaves the record unchanged
            // and the new file is removed in finally.
            currentCoroutineContext().ensureActive()
            dao.add(book.copy(coverName = cover.name))
            // Set only after the record is written, so from here on the finally block keeps the
            // new cover.
            committed = true
            // The old cover is removed only once the record no longer refers to it.
            book.coverName?.let(::file)?.delete()
            return cover
        } catch (error: CancellationException) {
            // Cancellation is rethrown to the caller. Any other failure only means no cover.
            throw error
        } catch (error: Exception) {
            return null
        } finally {
            if (!committed) cover.delete()
        }
    }

    // Runs on the IO dispatcher under the lock and returns the stored record. It reuses the
    // existing record when the same content is already stored in a current format. Failures reach
    // the caller as IllegalArgumentException from require or IllegalStateException from error.
    suspend fun import(uri: Uri): PersonalBook = withContext(Dispatchers.IO) { lock.withLock {
        if (!directory.isDirectory && !directory.mkdirs()) error("Не удалось создать папку для книг.")
        // Deletes leftovers from earlier interrupted imports. Because the lock is held, no other
        // import's temporary files can be in progress while this runs.
        cleanup()
        // All names for this import share one UUID of 36 lowercase hex and dash characters. The
        // json and webp names therefore pass the pattern in file(), and cleanup recognises the
        // .part names by their suffix.
        val token = UUID.randomUUID().toString()
        val temporary = File(directory, "$token.part")
        val source = File(directory, "$token.source.part")
        val json = File(directory, "$token.json")
        val cover = File(directory, "$token.webp")
        // Captured so the blocking copy and parse callbacks can check for cancellation.
        val coroutine = currentCoroutineContext()
        var committed = false
        try {
            val resolver = context.contentResolver
            // Reads the display name and size. A size above 512 MiB is rejected before any
            // copying, and the smaller FB2 limit is enforced while copying. A missing or blank
            // name falls back to the URI's last path segment, and either is cut to 2048
            // characters.
            val fileName = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)?.use {
                if (!it.moveToFirst()) null else {
                    val sizeIndex = it.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !it.isNull(sizeIndex) && it.getLong(sizeIndex) > 512L * 1024L * 1024L) require(false) { "PDF должен быть не больше 512 МБ, FB2 — не больше 16 МБ." }
                    val nameIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) it.getString(nameIndex) else null
                }
            }?.takeIf(String::isNotBlank)?.take(2048) ?: uri.lastPathSegment.orEmpty().take(2048)
            val input = resolver.openInputStream(uri) ?: error("Не удалось прочитать выбранный файл.")
            val digest = MessageDigest.getInstance("SHA-256")
            // mark and reset below need a buffered stream, so an existing BufferedInputStream is
            // used as is and anything else is wrapped.
            val guard = input as? BufferedInputStream ?: BufferedInputStream(input, DEFAULT_BUFFER_SIZE)
            // The first kilobyte decides whether the file is handled as PDF or FB2.
            val pdf = guard.use { stream ->
                stream.mark(1024)
                val head = ByteArray(1024)
                var read = 0
                // read may return fewer bytes than asked, so this loops until 1024 bytes are read
                // or the stream ends.
                while (read < head.size) { val bytesRead = stream.read(head, read, head.size - read); if (bytesRead < 0) break; read += bytesRead }
                // Rewinds so the copy below starts at byte 0 and the hash covers the whole file,
                // header included.
                stream.reset()
                // ISO-8859-1 maps each byte to one character, so this is a byte search for %PDF-
                // anywhere in the first 1024 bytes, not only at offset 0.
                head.copyOf(read).toString(Charsets.ISO_8859_1).contains("%PDF-").also {
                    // Copies all content to the source file while the digest sees the same bytes.
                    DigestOutputStream(FileOutputStream(source), digest).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 2); var total = 0L
                        val maximum = if (it) 512L * 1024L * 1024L else 16L * 1024L * 1024L
                        val message = if (it) "PDF должен быть не больше 512 МБ." else "Файл FB2 должен быть не больше 16 МБ."
                        while (true) {
                            coroutine.ensureActive(); val bytesRead = stream.read(buffer); if (bytesRead < 0) break
                            // The limit is checked before each chunk is written. An oversized file
                            // fails with its format's message as soon as the running total passes
                            // 16 MiB for FB2 or 512 MiB for PDF, and finally deletes the partial
                            // source file.
                            total += bytesRead; require(total <= maximum) { message }; output.write(buffer, 0, bytesRead)
                        }
                    }
                }
            }
            // PDF ids come from the SHA-256 of the raw bytes. committed is set after success so
            // the finally block keeps $token.webp, which importPdf writes and the new record may
            // reference.
            if (pdf) return@withLock importPdf(source, digest.digest().toHex(), fileName, token).also { committed = true }
            // FB2 ids instead come from hashing what copyPersonalFb2 writes to temporary, not the
            // raw upload.
            digest.reset()
            FileInputStream(source).use { input ->
                DigestOutputStream(FileOutputStream(temporary), digest).use { output ->
                    copyPersonalFb2(input, output) { coroutine.ensureActive() }
                }
            }
            val hash = digest.digest().toHex()
            val id = personalBookId(hash)
            val previous = dao.book(id)
            if (previous != null) {
                // A matching id with a different digest means the first 15 hex digits collide. The
                // import is refused rather than replacing another book.
                require(previous.digest == hash) { "Не удалось определить книгу. Попробуйте другой файл." }
                // An already stored book is kept unless its payload is missing or uses an older format.
                val verified = try {
                    val currentJson = readBook(previous)?.payloadJson
                    // A missing formatVersion counts as 1, so only payloads marked 2 are kept. A
                    // missing, oversized, mismatched or unreadable payload leads to re-import.
                    currentJson != null && JSONObject(currentJson).optJSONObject("book")?.optInt("formatVersion", 1) == 2
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    false
                }
                // Returned unchanged, and the temporary files are deleted in finally.
                if (verified) return@withLock previous
            }
            coroutine.ensureActive()
            // The fallback name drops a trailing .zip in any letter case and then the last
            // extension. Book.fb2.zip gives Book, and a name without a dot stays whole.
            val book = FileInputStream(temporary).use { PersonalFb2Parser.parse(it, hash, fileName.replace(Regex("(?i)\\.zip$"), "").substringBeforeLast('.')) { coroutine.ensureActive() } }
            coroutine.ensureActive()
            // finishWrite makes the new content visible in one step. failWrite discards the
            // partial write before the error is rethrown.
            book.book.payloadJson.toByteArray().let { data -> AtomicFile(json).run { val stream = startWrite(); try { stream.write(data); finishWrite(stream) } catch (error: Exception) { failWrite(stream); throw error } } }
            // False when the book has no cover or writeCover rejects or fails to compress it. The
            // record then stores no cover name.
            val hasCover = book.cover?.let { writeCover(it, cover) } == true
            val timestamp = System.currentTimeMillis()
            val saved = PersonalBook(id, hash, book.book.title, book.book.author, book.book.chapters.size, json.name, cover.name.takeIf { hasCover }, json.length(), timestamp, timestamp)
            // Last cancellation check before the record is written.
            coroutine.ensureActive()
            // The record and trimPositions commit together or not at all.
            database.runInTransaction { dao.add(saved); dao.trimPositions() }
            committed = true
            // Old files carry a different token, so removing them after the commit leaves the new
            // payload and cover alone.
            previous?.let { old -> file(old.fileName)?.let { AtomicFile(it).delete() }; old.coverName?.let(::file)?.delete() }
            saved
        } finally {
            // Temporary copies are deleted in every case. The payload and cover are deleted too
            // unless the record was committed.
            temporary.delete(); source.delete()
            if (!committed) { AtomicFile(json).delete(); cover.delete() }
        }
    } }

    // Handles fb2 records only. readBook returns null when the payload is missing, out of size
    // range, or belongs to another id or digest.
    suspend fun cached(bookId: Long): ReaderCachedBook? = withContext(Dispatchers.IO) { lock.withLock {
        val record = dao.book(bookId)
        record?.takeIf { it.format == "fb2" }?.let { readBook(it) }?.let { ReaderCachedBook(it, null, true) }
    } }

    // Null unless the record is a PDF whose stored file still exists.
    suspend fun pdf(bookId: Long): CachedPdf? = withContext(Dispatchers.IO) {
        lock.withLock {
            dao.book(bookId)?.takeIf { it.format == "pdf" }?.let { book -> file(book.fileName)?.takeIf(File::isFile)?.let { CachedPdf(it, book.title) } }
        }
    }

    // No lock and no file check, so this reports the stored format even when the file is gone.
    suspend fun format(bookId: Long): String? = withContext(Dispatchers.IO) { dao.book(bookId)?.format }

    // Called from import while the lock is held. source is the hashed .part file. On success it is
    // moved to $token.pdf; otherwise it stays for import's finally block to delete.
    private suspend fun importPdf(source: File, digest: String, fileName: String, token: String): PersonalBook {
        val id = personalBookId(digest)
        val previous = dao.book(id)
        // Same 15-digit collision check as the FB2 path.
        require(previous == null || previous.digest == digest) { "Не удалось определить книгу." }
        // An existing PDF whose file is present is kept, and only its cover is rebuilt if missing.
        // The record is read again because repairPdfCover may have changed the cover name.
        if (previous != null && previous.format == "pdf" && file(previous.fileName)?.isFile == true) {
            if (cover(previous) == null) repairPdfCover(previous)
            return dao.book(id) ?: previous
        }
        val document = File(directory, "$token.pdf")
        val cover = File(directory, "$token.webp")
        var committed = false
        try {
            // Opening errors become an IllegalArgumentException with a user-facing message. A
            // SecurityException is treated as password protection, and anything else as a damaged
            // or non-PDF file.
            val pdf = try {
                PdfDocument.open(source)
            } catch (error: CancellationException) {
                throw error
            } catch (error: SecurityException) {
                throw IllegalArgumentException("PDF защищён паролем и пока не поддерживается.")
            } catch (error: Exception) {
                throw IllegalArgumentException("Файл повреждён или не является PDF.")
            }
            val (pages, hasCover) = try {
                val count = pdf.pageCount
                require(count > 0) { "В PDF нет страниц." }
                val page = pdf.render(0, 360, false)
                // hasCover is the compress result, so a failed compress stores the book without a
                // cover instead of failing the import.
                count to cover.outputStream().use { output -> page.bitmap.compress(Bitmap.CompressFormat.WEBP, 85, output) }
            } finally {
                // Closed before the move, whatever happened during rendering.
                pdf.close()
            }
            currentCoroutineContext().ensureActive()
            // REPLACE_EXISTING lets the move proceed even if a file with this name already exists.
            Files.move(source.toPath(), document.toPath(), StandardCopyOption.REPLACE_EXISTING)
            val timestamp = System.currentTimeMillis()
            // The title is the file name without its last extension, cut to 512 characters, or PDF
            // when blank: Report.v2.pdf gives Report.v2. The page count goes where the FB2 path
            // passes the chapter count.
            val saved = PersonalBook(id, digest, fileName.substringBeforeLast('.').take(512).ifBlank { "PDF" }, null, pages, document.name, cover.name.takeIf { hasCover }, document.length(), timestamp, timestamp, "pdf")
            database.runInTransaction { dao.add(saved); dao.trimPositions() }
            committed = true
            previous?.let { oldRecord -> file(oldRecord.fileName)?.let { AtomicFile(it).delete() }; oldRecord.coverName?.let(::file)?.delete() }
            return saved
        } finally {
            // source is not deleted here; import's finally block handles it.
            if (!committed) { document.delete(); cover.delete() }
        }
    }

    suspend fun opened(bookId: Long) {
        // Does not take the lock.
        withContext(Dispatchers.IO) { dao.opened(bookId, System.currentTimeMillis()) }
    }

    // owner defaults to the value of currentOwner() at call time.
    suspend fun progress(bookId: Long, owner: String = currentOwner()): ReaderProgress? = withContext(Dispatchers.IO) { dao.position(bookId, owner)?.value }

    // Returns false when the value is rejected and true otherwise, including when an older value
    // is not written.
    suspend fun saveProgress(value: ReaderProgress, advanceClock: Boolean, owner: String = currentOwner()): Boolean = withContext(Dispatchers.IO) {
        lock.withLock {
            // bookId must be negative and equal the id derived from the hex in contentVersion. For
            // example, local-fb2: followed by a digest starting 000000000000010 requires bookId
            // -16. updatedAt must be positive, and paragraphIndex and characterOffset must be at
            // least -1.
            if (value.bookId >= 0L || !personalBookVersion(value.contentVersion) || value.bookId != personalBookId(value.contentVersion.removePrefix("local-fb2:")) || value.updatedAt <= 0L || value.paragraphIndex < -1 || value.characterOffset < -1) return@withLock false
            // chapterIndex must lie in 0 until totalChapters, so any value with totalChapters 0 is
            // rejected. Both fractions must be finite, not NaN or infinite.
            if (value.chapterIndex !in 0 until value.totalChapters || !value.chapterFraction.isFinite() || !value.paragraphFraction.isFinite()) return@withLock false
            val current = dao.position(value.bookId, owner)?.value
            // With advanceClock the timestamp becomes at least one past the stored one. Stored
            // 1000 with 900 given yields 1001; 1500 given stays 1500.
            val saved = if (!advanceClock) value else value.copy(updatedAt = max(value.updatedAt, (current?.updatedAt ?: 0L) + 1L))
            // Older positions never overwrite newer ones.
            if (current == null || current.updatedAt <= saved.updatedAt) database.runInTransaction {
                dao.position(PersonalBookPosition(saved, owner))
                sync.changed(owner, saved.bookId.toString(), saved.toJson(), saved.updatedAt)
                dao.trimPositions()
            }
            true
        }
    }

    // The record is removed before its files, and an unknown id does nothing.
    suspend fun remove(bookId: Long) {
        withContext(Dispatchers.IO) { lock.withLock {
            val book = dao.book(bookId) ?: return@withLock; dao.remove(bookId); file(book.fileName)?.let { AtomicFile(it).delete() }; book.coverName?.let(::file)?.delete()
        } }
    }

    // Files outside 1 to 33,554,432 bytes (32 MiB) give null. Malformed JSON throws instead of
    // returning null; import catches that, cached does not.
    private fun readBook(record: PersonalBook): ReaderBook? {
        val file = file(record.fileName)?.takeIf(File::isFile) ?: return null
        if (file.length() !in 1L..33_554_432L) return null
        val text = AtomicFile(file).openRead().use { String(it.readBytes(), Charsets.UTF_8) }
        return parseReaderBook(JSONObject(text))?.takeIf {
            // The payload must belong to this record: the same id, and version local-fb2: plus the
            // stored digest.
            it.bookId == record.bookId && it.version == "local-fb2:" + record.digest
        }
    }

    // Only names generated by this store are resolved inside its directory.
    private fun file(name: String) = name.takeIf { it.matches(Regex("[a-f0-9-]{36}\\.(json|webp|pdf)")) }?.let { File(directory, it) }

    // Runs under import's lock. It deletes every .part file and any store-named file that no
    // record lists as a document or cover.
    private fun cleanup() {
        val referenced = dao.documents().toSet() + dao.covers().toSet()
        directory.listFiles()?.forEach { if ((it.name.endsWith(".part") || file(it.name) != null) && it.name !in referenced) it.delete() }
    }

    private fun writeCover(image: ReaderImage, destination: File): Boolean {
        // Android's Base64.decode throws IllegalArgumentException on bad input, which aborts the
        // import.
        val bytes = Base64.decode(image.data, Base64.DEFAULT)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the dimensions without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Rejects images with no readable size and those above 40,000,000 pixels.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > 40_000_000) return false
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Doubles the sample size until the decoded image fits 720 by 1024. A 3000×4000 image goes
        // 1, 2, 4, 8 and decodes at 375×500.
        while (bounds.outWidth / options.inSampleSize > 720 || bounds.outHeight / options.inSampleSize > 1024) options.inSampleSize *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return false
        return try {
            // Returns the compress result, and the bitmap is recycled either way.
            destination.outputStream().use { bitmap.compress(Bitmap.CompressFormat.WEBP, 88, it) }
        } finally { bitmap.recycle() }
    }

    // %02x turns each byte into two lowercase hex digits, negative bytes as their unsigned value.
    // A SHA-256 digest therefore yields the 64 characters personalBookVersion expects.
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
