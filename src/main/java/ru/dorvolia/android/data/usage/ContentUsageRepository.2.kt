package ru.dorvolia.android.data.usage

import org.json.JSONObject
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.player.FilePosition

internal fun combineMediaUsage(
    files: JSONObject,
    books: Map<Long, ReaderProgress>,
): Map<Long, MediaUsage> {
    val result = mutableMapOf<Long, MediaUsage>()
    val keys = files.keys()
    while (keys.hasNext()) {
        val position = files.optJSONObject(keys.next())?.let { FilePosition.fromJson(it) } ?: continue
        // Only audio or video that was started or has a positive time counts.
        if (position.kind !in setOf("audio", "video") || !(position.wasStarted || position.time > 0)) {
            continue
        }
        // Entries whose work id is not numeric are skipped.
        val workId = position.workId.toLongOrNull() ?: continue
        result.addUsage(
            key = workId,
            usage = MediaUsage(position.kind, position.updatedAt, position.time),
        )
    }
    for ((workId, progress) in books) {
        // Example: chapter 2 plus 0.5 of 10 chapters gives 0.25. A totalChapters of 0 counts as 1,
        // and the result is clamped to 0..1.
        val fraction = ((progress.chapterIndex + progress.chapterFraction) / progress.totalChapters
            .coerceAtLeast(1)).coerceIn(0f, 1f)
        if (fraction > 0f || progress.paragraphIndex > 0 || progress.characterOffset > 0) {
            result.addUsage(
                key = workId,
                usage = MediaUsage(
                    format = "book",
                    updatedAt = progress.updatedAt,
                    fraction = fraction,
                ),
            )
        }
    }
    return result
}

private fun MutableMap<Long, MediaUsage>.addUsage(key: Long, usage: MediaUsage) {
    // Keeps only the newest entry per work id; on equal updatedAt the later call wins, so a book
    // entry replaces a media entry with the same time. Ids of zero or below are dropped.
    if (key > 0 && usage.updatedAt >= (this[key]?.updatedAt ?: -1L)) {
        this[key] = usage
    }
}
