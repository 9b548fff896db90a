/*
 * Adapts the view model into a plain function that passes each BiblePreferences value to its
 * settings method.
 */
package ru.dorvolia.android.ui.bible.reader

import ru.dorvolia.android.data.bible.reader.BiblePreferences

private class SettingsReference(private val viewModel: BibleReaderViewModel) : (BiblePreferences) -> Unit {
        override fun invoke(it: BiblePreferences) = viewModel.settings(it)
    }
