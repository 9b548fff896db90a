package ru.dorvolia.android.ui.bible.reader

/**
 * Меняет текущую главу на [delta] шагов через [BibleReaderViewModel.moveChapter].
 */
internal class MoveChapterHandler(
    private val viewModel: BibleReaderViewModel,
) : (Int) -> Unit {
    /**
     * delta is forwarded unchanged, with no bounds check here.
     */
    override fun invoke(delta: Int) {
        viewModel.moveChapter(delta)
    }
}
