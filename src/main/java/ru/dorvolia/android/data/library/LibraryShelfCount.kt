/*
 * Pairs a shelf, given as a name string, with an integer count.
 */
package ru.dorvolia.android.data.library

data class LibraryShelfCount(val shelf: String, val count: Int)
