/*
 * Persists per-widget state in a preferences DataStore and caches downloaded days as JSON files.
 * Per widget it keeps encoded options under "appearance:id", a chosen date under "date:id" and an
 * error flag under "error:id". Days are shared between widgets by date: "day:date" stores the path
 * returned by AtomicJsonFiles, and "saved:day:date" stores its save time. save prunes both down to
 * the newest MAX_DAYS entries. A single companion Mutex serializes select, remove, read and save
 * across all instances.
 */
package ru.dorvolia.android.widget.calendar

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.storage.AtomicJsonFiles

/**
 * Opens the "calendar_widgets" preferences file through PreferenceFiles for whatever context it is
 * called on.
 */
internal val Context.calendarWidgetData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "calendar_widgets")

internal class CalendarWidgetStore(context: Context) {
    private val data = context.applicationContext.calendarWidgetData
    private val files = AtomicJsonFiles(context, "calendar-widget-days")

    // The "appearance:id" key holds the whole encoded options object, not only the appearance.
    // Absent or unreadable values decode to defaults.
    suspend fun options(id: Int) = CalendarWidgetOptions.decode(data.data.first()[stringKey("appearance:$id")])

    suspend fun configure(id: Int, options: CalendarWidgetOptions) {
        data.edit { it[stringKey("appearance:$id")] = options.encode() }
    }

    // When no date is stored, or calendarWidgetDate yields null for it, the caller's today is
    // used.
    suspend fun date(id: Int, today: LocalDate = LocalDate.now()) = withContext(Dispatchers.IO) {
        calendarWidgetDate(data.data.first()[stringKey("date:$id")]) ?: today
    }

    // A date outside 1900..2100 throws before anything is written. Choosing null or today removes
    // the key so the widget keeps following the current day. Any selection also clears the error
    // flag.
    suspend fun select(id: Int, date: LocalDate?, today: LocalDate = LocalDate.now()) = withContext(Dispatchers.IO) {
        mutex.withLock {
            require(date == null || date.year in 1900..2100)
            data.edit {
                val kept = if (date == null || date == today) null else date
                if (kept == null) {
                    it.remove(stringKey("date:$id"))
                } else {
                    it[stringKey("date:$id")] = kept.toString()
                }
                it.remove(booleanKey("error:$id"))
            }
        }
    }

    // Only per-widget keys are dropped; day snapshots stay, because other widgets may share the
    // same dates.
    suspend fun remove(ids: IntArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            data.edit { preferences ->
                ids.forEach { id ->
                    preferences.remove(stringKey("date:$id"))
                    preferences.remove(booleanKey("error:$id"))
                    preferences.remove(stringKey("appearance:$id"))
                }
            }
        }
    }

    suspend fun setError(id: Int, error: Boolean) = withContext(Dispatchers.IO) {
        data.edit { it[booleanKey("error:$id")] = error }
    }

    suspend fun hasError(id: Int) = withContext(Dispatchers.IO) {
        data.data.first()[booleanKey("error:$id")] ?: false
    }

    // Returns null when no file is recorded for the date. A read failure or a file that does not
    // parse, including one stamped with another date, is also swallowed into null.
    suspend fun read(date: LocalDate) = withContext(Dispatchers.IO) {
        mutex.withLock {
            data.data.first()[stringKey("day:$date")]?.let { ref ->
                runCatching { files.read(ref)?.let { value -> snapshot(date, value) } }.getOrNull()
            }
        }
    }

    // The file is written first, and only then does the preferences edit point the day key at it.
    // Files no longer referenced are deleted after the edit, so a surviving key never points at a
    // removed file.
    suspend fun save(snapshot: CalendarWidgetSnapshot) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val value = JSONObject()
                    .put("date", snapshot.date.toString())
                    .put("savedAt", snapshot.savedAt)
                    .put("title", snapshot.content.title)
                    .put("titleUrl", snapshot.content.titleUrl ?: JSONObject.NULL)
                    .put("status", snapshot.content.status ?: JSONObject.NULL)
                    .put("readings", items(snapshot.content.readings))
                    .put("materials", items(snapshot.content.materials))
                val key = "day:${snapshot.date}"
                val path = files.write(key, value.toString())
                val written = data.edit { preferences ->
                    // Keep only the most recently saved days, including the one just written.
                    val keys = preferences.asMap().keys.map { it.name }.filter { it.startsWith("day:") }
                    // Example with MAX_DAYS 15: if 15 other days are stored, the 14 with the
                    // latest save times are kept, plus the new key, and the oldest one is dropped.
                    // Days with no recorded time sort as 0 and go first.
                    val keep = (keys.filter { it != key }.sortedBy { preferences[longKey("saved:$it")] ?: 0L }.takeLast(MAX_DAYS - 1).toSet()) + key
                    preferences[stringKey(key)] = path
                    preferences[longKey("saved:$key")] = snapshot.savedAt
                    keys.filter { it !in keep }.forEach {
                        preferences.remove(stringKey(it))
                        preferences.remove(longKey("saved:$it"))
                    }
                }
                // Paths are collected from the preferences returned by the edit, so retain sees
                // exactly the days that survived pruning.
                val current = written.asMap().keys.map { it.name }.filter { it.startsWith("day:") }.mapNotNull { written[stringKey(it)] }.toSet()
                files.retain(current)
            }
        }
    }

    // Throws on a date mismatch or a missing title, savedAt or item array; read turns any of these
    // into null. A blank status becomes null.
    private fun snapshot(date: LocalDate, value: String): CalendarWidgetSnapshot {
        val json = JSONObject(value)
        require(json.getString("date") == date.toString())
        return CalendarWidgetSnapshot(
            date = date,
            content = CalendarWidgetContent(
                title = json.getString("title"),
                titleUrl = calendarWidgetUrl(json.optString("titleUrl")),
                status = if (json.isNull("status")) null else json.optString("status").takeIf(String::isNotBlank),
                readings = items(json, "readings"),
                materials = items(json, "materials"),
            ),
            savedAt = json.getLong("savedAt"),
        )
    }

    // Each element must be an object with a title, and its url goes through calendarWidgetUrl.
    private fun items(json: JSONObject, name: String): List<CalendarWidgetItem> {
        val array = json.getJSONArray(name)
        return List(array.length()) { index ->
            array.getJSONObject(index).let { CalendarWidgetItem(it.getString("title"), calendarWidgetUrl(it.optString("url"))) }
        }
    }

    // A null URL is written as JSON null, so the key is always present.
    private fun items(values: List<CalendarWidgetItem>) = JSONArray().also { array ->
        values.forEach { array.put(JSONObject().put("title", it.title).put("url", it.url ?: JSONObject.NULL)) }
    }

    companion object {
        /**
         * Number of day snapshots save keeps, counting the one just written.
         */
        const val MAX_DAYS = 15
        /**
         * One hour in milliseconds (60 × 60 × 1000 = 3,600,000).
         */
        const val FRESH_MILLIS = 60 * 60 * 1000L
        /**
         * Lives in the companion, so every store instance in the process shares this one lock.
         */
        private val mutex = Mutex()
    }
}
