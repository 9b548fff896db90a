/*
 * Identifies a book's progress by id and format ("fb2" or "pdf").
 */
package ru.dorvolia.android.data.reading

data class BookReadingKey(val bookId:Long,val format:String)
