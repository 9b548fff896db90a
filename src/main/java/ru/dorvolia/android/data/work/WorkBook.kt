/*
 * Describes one book file of a work and its formats; workId is 0 unless set.
 */
package ru.dorvolia.android.data.work

data class WorkBook(
    val fileId: Long,
    val title: String,
    val formats: List<WorkBookFormat>,
    val notReadable: Boolean = false,
    val workId: Long = 0,
)
