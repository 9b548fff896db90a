/*
 * Keeps per-widget settings and a per-source cache of the newest publications. Widget options live
 * in a preferences DataStore under keys suffixed with the widget id. Each source's page is written
 * as JSON through AtomicJsonFiles, and the returned file reference is kept in the same DataStore
 * under the source's apiValue, next to a failed flag. write and save fill the cache, read restores
 * it as a LatestWidgetSnapshot, and a shared mutex serialises the methods that touch both stores.
 */
package ru.dorvolia.android.widget.latest

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.storage.AtomicJsonFiles
import ru.dorvolia.android.widget.WidgetAppearance
import ru.dorvolia.android.widget.calendar.calendarWidgetUrl
import kotlin.math.min

val Context.latestWidgetData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "latest_widgets")

internal class LatestWidgetStore(context: Context) {
    private val data = context.applicationContext.latestWidgetData
    private val files = AtomicJsonFiles(context, "latest-widget-feeds")

    // Decodes the stored mask, e.g. 0b101 selects entries[0] and entries[2]. A missing key means
    // 0b111, and a mask that selects nothing falls back to every section. Offset is clamped to
    // 0..29, as configure clamps it.
    suspend fun options(id: Int) = withContext(Dispatchers.IO) {
        val preferences = data.data.first()
        // Bit i of the mask selects HomePublicationSection.entries[i]
        val mask = preferences[intPreferencesKey("sources:$id")] ?: 0b111
        val selected = HomePublicationSection.entries.filterIndexed { index, _ ->
            mask and (1 shl index) != 0
        }.toSet().ifEmpty { HomePublicationSection.entries.toSet() }
        LatestWidgetOptions(
            sources = selected,
            covers = preferences[booleanPreferencesKey("covers:$id")] ?: true,
            offset = (preferences[intPreferencesKey("offset:$id")] ?: 0).coerceIn(0, 29),
            appearance = WidgetAppearance.decode(preferences[stringPreferencesKey("appearance:$id")])
        )
    }

    // Rejects an empty source set with IllegalArgumentException, so a zero mask is never written;
    // selecting entries[0] and entries[1] stores 0b011.
    suspend fun configure(id: Int, options: LatestWidgetOptions) = withContext(Dispatchers.IO) {
        mutex.withLock {
            require(options.sources.isNotEmpty())
            var mask = 0
            HomePublicationSection.entries.forEachIndexed { index, section ->
                if (section in options.sources) mask = mask or (1 shl index)
            }
            data.edit { preferences ->
                preferences[intPreferencesKey("sources:$id")] = mask
                preferences[booleanPreferencesKey("covers:$id")] = options.covers
                preferences[intPreferencesKey("offset:$id")] = options.offset.coerceIn(0, 29)
                preferences[stringPreferencesKey("appearance:$id")] = options.appearance.encode()
            }
        }
    }

    // Clears the four option keys of each given widget in one edit; the per-source feed cache and
    // failed flags are not touched.
    suspend fun remove(ids: IntArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            data.edit { preferences ->
                ids.forEach { id ->
                    preferences.remove(intPreferencesKey("sources:$id"))
                    preferences.remove(booleanPreferencesKey("covers:$id"))
                    preferences.remove(intPreferencesKey("offset:$id"))
                    preferences.remove(stringPreferencesKey("appearance:$id"))
                }
            }
        }
    }

    suspend fun read(source: HomePublicationSection) = withContext(Dispatchers.IO) {
        mutex.withLock {
            val preferences = data.data.first()
            // No stored reference means this source was never saved.
            val reference = preferences[stringPreferencesKey(source.apiValue)] ?: return@withContext null
            // Any JSON error, including a row without id or title, makes the whole result null,
            // while a row whose url calendarWidgetUrl rejects is only skipped.
            runCatching {
                val raw = files.read(reference) ?: return@runCatching null
                val value = JSONObject(raw)
                val array = value.getJSONArray("items")
                // At most 10 rows are read, matching the 10 that save writes.
                val items = (0 until min(array.length(), 10)).mapNotNull { index ->
                    val row = array.getJSONObject(index)
                    val url = calendarWidgetUrl(row.optString("url")) ?: return@mapNotNull null
                    LatestWidgetItem(
                        id = row.getString("id"),
                        source = source,
                        title = row.getString("title"),
                        subtitle = row.takeUnless { it.isNull("subtitle") }?.optString("subtitle"),
                        url = url,
                        imageUrl = calendarWidgetUrl(row.optString("imageUrl")),
                        date = row.takeUnless { it.isNull("date") }?.optString("date")
                    )
                }
                // source is not stored in the file and comes from the argument. failed comes from
                // the same preferences read, so a cached page can come back flagged after
                // markFailed.
                LatestWidgetSnapshot(
                    source = source,
                    items = items,
                    savedAt = value.getLong("savedAt"),
                    failed = preferences[booleanPreferencesKey("failed:${source.apiValue}")] ?: false,
                    nextOffset = value.optInt("nextOffset", items.size).coerceAtLeast(0),
                    hasMore = value.optBoolean("hasMore", false)
                )
            }.getOrNull()
        }
    }

    /**
     * Saves the first page of source's feed; a page latestPublicationPage rejects marks the source
     * failed instead, so the old cache is not reused as fresh.
     */
    suspend fun write(source: HomePublicationSection, page: HomeFeedPage) {
        // save is declared to return Unit, so the let never yields null and markFailed runs only
        // when latestPublicationPage rejects the page.
        latestPublicationPage(source, page, 0)?.let { save(it) } ?: markFailed(source)
    }

    // Reads without the mutex; a source never marked reads as false.
    suspend fun failed(source: HomePublicationSection) = withContext(Dispatchers.IO) {
        data.data.first()[booleanPreferencesKey("failed:${source.apiValue}")] ?: false
    }

    // Leaves the cached file and its reference in place, so read still returns the old items, now
    // with failed set.
    suspend fun markFailed(source: HomePublicationSection) = withContext(Dispatchers.IO) {
        data.edit { it[booleanPreferencesKey("failed:${source.apiValue}")] = true }
    }

    suspend fun save(snapshot: LatestWidgetSnapshot): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val items = JSONArray()
            snapshot.items.take(10).forEach { item ->
                items.put(
                    JSONObject()
                        .put("id", item.id)
                        .put("title", item.title)
                        .put("url", item.url)
                        .put("subtitle", item.subtitle ?: JSONObject.NULL)
                        .put("imageUrl", item.imageUrl ?: JSONObject.NULL)
                        .put("date", item.date ?: JSONObject.NULL)
                )
            }
            // The apiValue names both the feed file and the preference holding its reference.
            val key = snapshot.source.apiValue
            val reference = files.write(
                key,
                JSONObject()
                    .put("savedAt", snapshot.savedAt)
                    .put("items", items)
                    .put("nextOffset", snapshot.nextOffset)
                    .put("hasMore", snapshot.hasMore)
                    .toString()
            )
            // edit returns the preferences as written, so the retained set below already holds the
            // new reference; the failed flag is cleared in the same edit.
            val current = data.edit {
                it[stringPreferencesKey(key)] = reference
                it[booleanPreferencesKey("failed:$key")] = false
            }
            // Drop stored feed files no section refers to any more
            files.retain(HomePublicationSection.entries.mapNotNull { current[stringPreferencesKey(it.apiValue)] }.toSet())
        }
    }

    companion object {
        /**
         * One hour in milliseconds.
         */
        const val FRESH_MILLIS = 60 * 60_000L
        /**
         * Kept in the companion, so every LatestWidgetStore in the process shares one lock;
         * options, failed and markFailed run outside it.
         */
        private val mutex = Mutex()
    }
}
