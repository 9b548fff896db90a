/*
 * Copies a personal FB2 book to the output from either a plain stream or a ZIP archive that holds
 * exactly one .fb2 entry. The first four bytes decide which path is taken. Each stream or entry
 * then goes through copyStream, and a running byte total is passed from call to call. That way the
 * 32 MB decompressed limit covers the whole archive, while the 16 MB limit applies only to written
 * data. checkCancelled runs before every entry and every read.
 */
package ru.dorvolia.android.data.reading

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipInputStream

fun copyPersonalFb2(
    input: InputStream,
    output: OutputStream,
    checkCancelled: () -> Unit = {},
) {
    val source = if (input is BufferedInputStream) input else BufferedInputStream(input)
    // mark/reset lets whichever path follows read the sniffed bytes again; a single read may
    // return fewer than four bytes, and then the input is copied as plain data.
    source.mark(4)
    val magic = ByteArray(4)
    val read = source.read(magic)
    source.reset()
    // ZIP local file header signature "PK\u0003\u0004"
    val expectsZip = read == magic.size &&
        magic.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))
    val buffer = ByteArray(16 * 1024)
    var archiveRawBytes = 0L
    if (!expectsZip) {
        copyStream(
            input = source,
            output = output,
            buffer = buffer,
            checkCancelled = checkCancelled,
            archiveRawBytes = archiveRawBytes,
            writeOutput = true,
        )
        return
    }
    ZipInputStream(source).use { zip ->
        var entries = 0
        var fb2Entries = 0
        while (true) {
            checkCancelled()
            val entry = zip.nextEntry ?: break
            entries += 1
            // The 129th entry throws; every entry, FB2 or not, is read through copyStream so its
            // bytes count toward the archive total.
            if (entries > 128) throw IllegalArgumentException("В архиве слишком много файлов.")
            val fb2 = !entry.isDirectory && entry.name.endsWith(".fb2", ignoreCase = true)
            // Throws on the second FB2 entry, so after the loop only the no-FB2 case is left for
            // the check below.
            if (fb2 && ++fb2Entries != 1) {
                throw IllegalArgumentException("Выберите архив с одной книгой FB2.")
            }
            archiveRawBytes = copyStream(
                input = zip,
                output = output,
                buffer = buffer,
                checkCancelled = checkCancelled,
                archiveRawBytes = archiveRawBytes,
                writeOutput = fb2,
            )
            zip.closeEntry()
        }
        if (fb2Entries != 1) {
            throw IllegalArgumentException("В архиве нет книги FB2.")
        }
    }
}

// Reads the whole stream, counting every byte against the archive limit;
// only writes to the output when writeOutput is set. Returns the new running total.
private fun copyStream(
    input: InputStream,
    output: OutputStream,
    buffer: ByteArray,
    checkCancelled: () -> Unit,
    archiveRawBytes: Long,
    writeOutput: Boolean,
): Long {
    var raw = archiveRawBytes
    var entry = 0L
    while (true) {
        checkCancelled()
        val count = input.read(buffer)
        if (count < 0) break
        raw += count
        entry += count
        // The total is checked after a chunk is counted but before it is written, so the chunk
        // that crosses 33,554,432 bytes never reaches the output.
        if (raw > 32 * 1024 * 1024) {
            throw IllegalArgumentException("Архив слишком большой после распаковки.")
        }
        if (writeOutput) {
            if (entry > 16 * 1024 * 1024) {
                throw IllegalArgumentException(
                    "Книга FB2 должна быть не больше 16 МБ."
                )
            }
            output.write(buffer, 0, count)
        }
    }
    return raw
}
