/*
 * Declares storage for Bible position records, addressed by an owner string.
 */
package ru.dorvolia.android.data.bible.reader

interface BiblePositionDao {
    fun remove(owner: String)

    fun put(record: BiblePositionRecord)

    fun trim(owner: String)

    fun get(owner: String): BiblePositionRecord?
}
