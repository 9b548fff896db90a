/*
 * Lists the block kinds a reader paragraph can be laid out as.
 */
package ru.dorvolia.android.data.reading

enum class ReaderBlock { NORMAL, SUBTITLE, POEM, EPIGRAPH, CITE, AUTHOR, TABLE }
