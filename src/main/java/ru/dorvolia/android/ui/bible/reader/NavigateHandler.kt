/*
 * Adapts BibleReaderViewModel.navigate to a (BibleLocation) -> Unit function value; each call
 * forwards its location unchanged.
 */
package ru.dorvolia.android.ui.bible.reader

import ru.dorvolia.android.data.bible.reader.BibleLocation

/**
 * Переключает ридер на [location].
 */
internal class NavigateHandler(
    private val viewModel: BibleReaderViewModel,
) : (BibleLocation) -> Unit {
    override fun invoke(location: BibleLocation) {
        viewModel.navigate(location)
    }
}
