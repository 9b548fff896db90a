package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun rememberReaderReturnHistory(
    bookId: Long,
    owner: String,
): ReaderReturnHistory =
    rememberSaveable(bookId, owner, saver = ReaderReturnHistory.Saver) {
        ReaderReturnHistory()
    }
