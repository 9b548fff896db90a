package ru.dorvolia.android.data.reading

data class ReaderParagraph(
    val text: String,
    val spans: List<ReaderSpan>,
    val imagePath: String? = null,
    val block: ReaderBlock = ReaderBlock.NORMAL,
) {
    /**
     * Concurrent first reads may each compute it, but all see one value.
     */
    val fingerprint: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Images are identified by their path, other paragraphs by their text.
        readerFingerprint(imagePath ?: text)
    }
}
