/*
 * Stores Bible reader data per owner. Translation JSON lives in files, settings and module JSON
 * live in a preferences DataStore, and the last position lives in a database. Two SavedStateSource
 * instances publish the position and the reading-plan start dates for sync. Plan dates are removed
 * before module JSON is saved and are added back from sync records when it is read. File access is
 * serialised by one lock and position access by another, and blocking work runs on the IO
 * dispatcher.
 */
package ru.dorvolia.android.data.bible.reader

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles
import android.util.AtomicFile
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dorvolia.android.data.sync.SavedStateSource
import ru.dorvolia.android.data.sync.SavedValue
import ru.dorvolia.android.data.sync.savedStateChanges
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate

internal val Context.bibleSettingsData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "bible_settings")

class BibleStore(context: Context) {
    // Holds one file per edition code, each file limited to MAX_BYTES.
    private val directory = File(context.applicationContext.filesDir, "bible-translations")
    private val data = context.applicationContext.bibleSettingsData
    private val database = BiblePositionDatabase.open(context)
    private val dao = database.records()
    private val lock = Any()
    private val locationLock = Any()
    // Exposes the last position as the single value "bible_position:last", whose body holds the
    // path. An incoming null body deletes the record, and an unparseable path throws.
    internal val sync = SavedStateSource(
        db = database,
        dao = database.savedSync(),
        prefix = "bible_position",
        snapshot = { dao.get(it)?.let { record ->
            listOf(SavedValue("bible_position:last", JSONObject().put("path", record.location.path).toString(), record.savedAt))
        }.orEmpty() },
        apply = { owner, value ->
            if (value.body == null) dao.remove(owner) else dao.put(BiblePositionRecord(
                owner, BibleLocation.fromUrl(JSONObject(value.body).getString("path")) ?: error("Неверный стих"), value.updatedAt))
        },
        notify = { savedStateChanges.tryEmit(it) },
    )
    // The snapshot takes "start:<id>" keys from the owner's module JSON and keeps only valid ids
    // with ISO dates. Apply only validates incoming dates, because modules() reads them back from
    // the sync records.
    internal val planSync = SavedStateSource(
        db = database,
        dao = database.savedSync(),
        prefix = "bible_plan",
        snapshot = { owner ->
            val json = readSmall("modules:$owner")
            json.keys().asSequence().filter { it.startsWith("start:") }.mapNotNull { key ->
                val id = key.removePrefix("start:") ; val date = planDate(json.optString(key))
                // Each snapshot value is stamped with the current time, not with the time the date
                // was stored.
                if (validPlanId(id) && date != null) SavedValue("bible_plan:$id", JSONObject().put("startDate", date).toString(), System.currentTimeMillis()) else null
            }.toList()
        },
        apply = { _, value -> if (value.body != null) require(planDate(JSONObject(value.body).getString("startDate")) != null) },
        notify = { savedStateChanges.tryEmit(it) },
    )

    // A missing file, a read error, oversized content and bad JSON all lead to null.
    suspend fun read(edition: BibleEdition): JSONObject? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            try {
                AtomicFile(File(directory, "${edition.code}.json")).openRead().use { stream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    val output = ByteArrayOutputStream()
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Reading fails once the total would exceed MAX_BYTES, and the catch turns
                        // that failure into null.
                        require(output.size() + read <= MAX_BYTES)
                        output.write(buffer, 0, read)
                    }
                    JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun write(edition: BibleEdition, root: JSONObject): Boolean = withContext(Dispatchers.IO) {
        // The root must parse into a BibleDocument first, so content that fails to parse never
        // replaces a stored edition.
        if (parseBibleDocument(root, edition) == null) return@withContext false ; writeValidated(edition, root)
    }

    internal suspend fun writeValidated(edition: BibleEdition, root: JSONObject): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val store = AtomicFile(File(directory, "${edition.code}.json")) ; var output: FileOutputStream? = null
            try {
                val bytes = root.toString().toByteArray(Charsets.UTF_8)
                require(bytes.size <= MAX_BYTES)
                require(directory.isDirectory || directory.mkdirs())
                // AtomicFile writes to a separate file and replaces the old one on finishWrite.
                // failWrite in the catch discards the partial write, so the previous file stays
                // intact.
                output = store.startWrite() ; output.write(bytes) ; store.finishWrite(output) ; true
            } catch (e: Exception) {
                output?.let(store::failWrite) ; false
            }
        }
    }

    suspend fun settings(owner: String): BiblePreferences =
        BiblePreferences.parse(readSmall("settings:$owner"))

    suspend fun saveSettings(owner: String, value: BiblePreferences) {
        // The value is round-tripped through BiblePreferences.parse, so only what parse accepts is
        // stored.
        data.edit { it[stringPreferencesKey("settings:$owner")] = BiblePreferences.parse(value.json()).json().toString() }
    }

    suspend fun location(owner: String): BibleLocation = withContext(Dispatchers.IO) {
        synchronized(locationLock) {
            // A stored path that no longer parses falls back to the default BibleLocation.
            dao.get(owner)?.location?.takeIf { BibleLocation.fromUrl(it.path) != null } ?: BibleLocation()
        }
    }

    suspend fun saveLocation(owner: String, value: BibleLocation) {
        withContext(Dispatchers.IO) { synchronized(locationLock) {
            require(BibleLocation.fromUrl(value.path) != null)
            // The record write, the sync change and trim share one transaction, so the synced
            // value matches the stored position.
            database.transaction {
                val at = System.currentTimeMillis()
                dao.put(BiblePositionRecord(owner, value, at))
                sync.changed(owner, "last", JSONObject().put("path", value.path), at)
                dao.trim(owner)
            }
        } }
    }

    // Plan start dates live in the synced records; they are merged back into the modules JSON here.
    suspend fun modules(owner: String): JSONObject {
        planSync.prepare(owner)
        // Any start: keys still in the stored JSON are dropped first, so every plan date comes
        // from sync records.
        val json = withoutPlanDates(readSmall("modules:$owner"))
        withContext(Dispatchers.IO) {
            database.savedSync().all(owner).filter { it.id.startsWith("bible_plan:") }.forEach { record ->
                val start = record.body?.let { JSONObject(it).getString("startDate") } ?: return@forEach
                json.put("start:${record.id.removePrefix("bible_plan:")}", start)
            }
        }
        return json
    }

    suspend fun saveModules(owner: String, value: JSONObject) {
        planSync.prepare(owner)
        val json = withoutPlanDates(value).toString()
        // The limit matches readSmall, which reads any longer value back as an empty object.
        require(json.length <= 32768)
        data.edit { it[stringPreferencesKey("modules:$owner")] = json }
    }

    suspend fun savePlanStart(owner: String, id: String, startDate: String) {
        // planDate round-trips the date through LocalDate, so only ISO-8601 calendar dates are
        // accepted, stored in normalised form.
        require(validPlanId(id)) ; val date = requireNotNull(planDate(startDate)) ; planSync.prepare(owner)
        withContext(Dispatchers.IO) {
            database.transaction { planSync.changed(owner, id, JSONObject().put("startDate", date)) }
        }
    }

    private fun withoutPlanDates(value: JSONObject): JSONObject {
        // Copying through a string leaves the caller's object unchanged.
        val json = JSONObject(value.toString())
        // Keys are collected into a list before removal, so the object is not changed while its
        // key iterator is in use.
        json.keys().asSequence().filter { it.startsWith("start:") }.toList().forEach(json::remove)
        return json
    }

    // An id must be 1 to 512 characters long with no whitespace.
    private fun validPlanId(value: String) = value.isNotEmpty() && value.length < 513 && value.none(Char::isWhitespace)

    private fun planDate(value: String): String? = try {
        LocalDate.parse(value).toString()
    } catch (e: Exception) {
        null
    }

    // A missing value, a value over 32768 characters and malformed JSON all read as an empty
    // object.
    private suspend fun readSmall(key: String): JSONObject {
        val raw = data.data.first()[stringPreferencesKey(key)]
        return try {
            JSONObject(raw?.takeIf { it.length <= 32768 } ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
    }

    companion object {
        private const val MAX_BYTES = 32 * 1024 * 1024
    }
}
