/*
 * Pairs a stored annotation entity with an optional cover string.
 */
package ru.dorvolia.android.data.reading

data class ReaderAnnotationRow(
    val entry: ReaderAnnotationEntity,
    val cover: String?
) {
    fun annotation(): ReaderAnnotation = entry.annotation(cover)
}
