package ru.dorvolia.android.ui.search

/** Default content type for list items: none. */
object ItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets null, so all items count as one content type.
     */
    override fun invoke(value: Any?) = null
}
