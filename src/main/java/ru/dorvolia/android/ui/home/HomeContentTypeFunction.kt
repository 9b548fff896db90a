package ru.dorvolia.android.ui.home

// Maps a list index to the content type of the row at that index.
@Suppress("UNCHECKED_CAST")
class HomeContentTypeFunction(
    private val contentType: kotlin.jvm.functions.Function1<HomeFeedRow, Any?>,
    private val items: List<HomeFeedRow>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * An index outside items throws. Rows with equal content types may reuse each other's
     * composition.
     */
    override fun invoke(slotIndex: Int): Any? = contentType(items[slotIndex])
}
