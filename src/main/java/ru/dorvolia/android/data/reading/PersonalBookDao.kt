/*
 * Declares the storage operations for imported books and their per-owner reading positions.
 * observe() returns the book list as a Flow, while the other calls read or change data directly.
 */
package ru.dorvolia.android.data.reading

import kotlinx.coroutines.flow.Flow

interface PersonalBookDao {
    fun observe(): Flow<List<PersonalBook>>

    fun add(book: PersonalBook)

    fun position(value: PersonalBookPosition)

    fun book(id: Long): PersonalBook?

    fun positions(owner: String): List<PersonalBookPosition>

    fun position(id: Long, owner: String): PersonalBookPosition?

    fun opened(id: Long, time: Long)

    fun remove(id: Long)

    fun removePosition(owner: String, id: Long)

    fun documents(): List<String>

    fun covers(): List<String>

    fun trimPositions()
}
