package ru.dorvolia.android.ui.fund

// Maps an item index to the content type of the item at that index.
class ContentTypeAtIndexOther<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
