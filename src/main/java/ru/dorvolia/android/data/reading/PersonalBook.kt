/*
 * Holds the stored details of one imported book; format is fb2 when the caller gives none.
 */
package ru.dorvolia.android.data.reading

data class PersonalBook(
    val bookId: Long,
    val digest: String,
    val title: String,
    val author: String?,
    val totalChapters: Int,
    val fileName: String,
    val coverName: String?,
    val sizeBytes: Long,
    val importedAt: Long,
    val openedAt: Long,
    val format: String = "fb2",
)
