/*
 * One entry of the user's module library, built by BibleLibraryApi.list.
 */
package ru.dorvolia.android.data.bible

data class BibleLibraryModule(
    val id: String,
    val title: String,
    val kind: String,
    val status: String,
    val permanent: Boolean = false,
)
