/*
 * Exposes the currently open selection menu as observable Compose state. Each show request creates
 * a session, publishes it, suspends until that session is closed, then clears it. The mutex
 * serialises requests, so a new request waits until the previous menu closes.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ReaderSelectionMenuProvider : TextContextMenuProvider {
    private val mutex = Mutex()
    private val sessionState = mutableStateOf<ReaderSelectionMenuSession?>(null)

    var session: ReaderSelectionMenuSession?
        get() = sessionState.value
        private set(value) {
            sessionState.value = value
        }

    override suspend fun showTextContextMenu(
        dataProvider: TextContextMenuDataProvider,
    ) {
        mutex.withLock {
            val newSession = ReaderSelectionMenuSession(dataProvider)
            session = newSession
            // The finally block also clears the session if the waiting coroutine is cancelled.
            try {
                newSession.closed.await()
            } finally {
                session = null
            }
        }
    }
}
