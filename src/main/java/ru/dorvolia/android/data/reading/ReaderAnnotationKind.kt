/*
 * The two kinds of annotation a reader can create: bookmarks and quotes.
 */
package ru.dorvolia.android.data.reading

enum class ReaderAnnotationKind { BOOKMARK, QUOTE }
