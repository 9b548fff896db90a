/*
 * Wraps a Reader and keeps one counter shared by both read overloads. Callers must call boundary()
 * before each field, or the counts from several fields add up and trip the limit.
 */
package ru.dorvolia.android.data.library

import java.io.FilterReader
import java.io.Reader

// Counts characters read since the last boundary() and fails once a single field exceeds 8192 characters.
internal class CollectionTokenReader(reader: Reader) : FilterReader(reader) {
    private var characters = 0

    /**
     * Starts a new field by resetting the shared count.
     */
    fun boundary() {
        characters = 0
    }

    override fun read(buffer: CharArray, offset: Int, length: Int): Int {
        val read = super.read(buffer, offset, length)
        if (read > 0) characters += read
        // The check runs after counting, so 8192 characters pass and the 8193rd throws after it
        // has already been read.
        if (characters > 8192) {
            throw CollectionFileException("В файле коллекций слишком длинное поле.")
        }
        return read
    }

    override fun read(): Int {
        val read = super.read()
        if (read >= 0) characters++
        if (characters > 8192) {
            throw CollectionFileException("В файле коллекций слишком длинное поле.")
        }
        return read
    }
}
