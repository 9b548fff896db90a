package ru.dorvolia.android.ui.fund

// Maps an item index to the key of the item at that index.
class KeyAtIndexOther<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of yielding a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
