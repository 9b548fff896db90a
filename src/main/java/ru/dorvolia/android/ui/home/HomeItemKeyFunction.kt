package ru.dorvolia.android.ui.home

// Maps a list index to the key of the row at that index.
@Suppress("UNCHECKED_CAST")
class HomeItemKeyFunction(
    private val key: kotlin.jvm.functions.Function1<HomeFeedRow, Any?>,
    private val items: List<HomeFeedRow>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * Keys must be unique across rows, as lazy lists require. An index outside items throws.
     */
    override fun invoke(slotIndex: Int): Any? = key(items[slotIndex])
}
