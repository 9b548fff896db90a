package ru.dorvolia.android.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dorvolia.android.DorvoliaApplication

/**
 * Starts the legacy import for the current owner once the caller is ready,
 * the auth state is initialized and no import is already running.
 */
@Composable
internal fun LegacyImportEffect(
    app: DorvoliaApplication,
    ready: Boolean,
) {
    val session by app.auth.state.collectAsStateWithLifecycle()
    val running by app.legacyImport.isRunning.collectAsStateWithLifecycle()
    val currentOwner = app.playbackStore.ownerKey(session.ownerId)

    // Keying on running re-runs the check when an import finishes. A new owner or owner generation
    // also triggers a fresh start.
    LaunchedEffect(
        ready,
        session.initialized,
        currentOwner,
        session.ownerGeneration,
        running,
    ) {
        // Nothing starts before auth is initialized or while an import runs.
        if (ready && session.initialized && !running) {
            app.startLegacyImport(currentOwner, session.ownerGeneration)
        }
    }
}
