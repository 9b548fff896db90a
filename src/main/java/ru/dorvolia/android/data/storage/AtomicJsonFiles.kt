/*
 * Stores JSON text as files in a subdirectory of app-private storage and returns "@json:"
 * references instead of paths. Each name joins the SHA-256 hex of the key and of the content, so
 * reads can verify content and a key can have several versions. Callers keep the reference from
 * write, then read or delete it, and clean up with retain or prune.
 */
package ru.dorvolia.android.data.storage

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

class AtomicJsonFiles(context: Context, directory: String) {
    private val root = File(context.filesDir, directory)

    fun write(key: String, text: String): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES) { "JSON превышает допустимый размер" }
        if (!root.isDirectory && !root.mkdirs()) error("Хранилище JSON недоступно")
        // The same key and text always give the same name; new content for a key makes a new file
        // rather than replacing the old one.
        val name = "${key.toByteArray(Charsets.UTF_8).digest()}-${bytes.digest()}.json"
        val file = AtomicFile(File(root, name))
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
            return "@json:$name"
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    /**
     * Returns null for a malformed reference, a missing file, content over MAX_BYTES (32 MiB), or
     * content whose hash no longer matches the name.
     */
    fun read(reference: String): String? = file(reference)?.let { path ->
        runCatching {
            AtomicFile(path).openRead().use { stream ->
                val output = java.io.ByteArrayOutputStream()
                val buffer = ByteArray(16384)
                while (true) {
                    val read = stream.read(buffer).takeIf { it >= 0 } ?: break
                    require(output.size() + read <= MAX_BYTES)
                    output.write(buffer, 0, read)
                }
                val bytes = output.toByteArray()
                // The content hash is the part of the name after the last '-'.
                require(bytes.digest() == reference.substringAfterLast('-').removeSuffix(".json"))
                String(bytes, Charsets.UTF_8)
            }
        }.getOrNull()
    }

    fun delete(reference: String?) {
        reference?.let(::file)?.let { path -> AtomicFile(path).delete() }
    }

    /**
     * Deletes every file with a well-formed name, including AtomicFile .bak and .new leftovers,
     * that no given reference names; other files stay.
     */
    fun retain(references: Set<String>) {
        val keep = references.mapNotNull(::file).mapTo(hashSetOf()) { it.name }
        root.listFiles().orEmpty().forEach { path ->
            val fileName = path.name.removeSuffix(".bak").removeSuffix(".new")
            if (file("@json:$fileName") != null && fileName !in keep) path.delete()
        }
    }

    /**
     * Deletes every version stored under key except the one named by keep.
     */
    fun prune(key: String, keep: String) {
        val prefix = "${key.toByteArray(Charsets.UTF_8).digest()}-"
        root.listFiles().orEmpty().forEach { path ->
            val fileName = path.name.removeSuffix(".bak").removeSuffix(".new")
            if (fileName.startsWith(prefix) && "@json:$fileName" != keep && file("@json:$fileName") != null) path.delete()
        }
    }

    /**
     * The strict pattern only allows hex digits and one dash, so a reference can only name a file
     * directly inside root.
     */
    private fun file(reference: String): File? =
        JSON_REFERENCE.matches(reference).takeIf { it }?.let { File(root, reference.removePrefix("@json:")) }

    private fun ByteArray.digest(): String =
        MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }

    companion object {
        private const val MAX_BYTES = 32 * 1024 * 1024
        private val JSON_REFERENCE = Regex("@json:[a-f0-9]{64}-[a-f0-9]{64}\\.json")
    }
}
