/*
 * Pairs an item with its ancestor chain; depth counts those ancestors.
 */
package ru.dorvolia.android.ui.media

data class MediaDirectoryEntry<T>(
    val item: T,
    val parents: List<T>,
) {
    val depth: Int get() = parents.size
}
