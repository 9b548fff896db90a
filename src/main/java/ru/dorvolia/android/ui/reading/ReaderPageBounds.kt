package ru.dorvolia.android.ui.reading

/**
 * From readerPageBounds, width and height are the inner size after both margins.
 */
internal data class ReaderPageBounds(
    val width: Int,
    val height: Int,
    val horizontal: Int,
    val vertical: Int,
)
