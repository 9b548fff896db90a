package ru.dorvolia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.ui.navigation.AppNavigation

// Opens the Bible reader page and switches to the Bible tab.
private fun openBibleReader(navigation: AppNavigation, bibleUrlState: MutableState<String>) {
    // Set before switching tabs, so the Bible tab already holds this URL.
    bibleUrlState.value = "https://dorvolia.ru/bible-reader/"
    navigation.selectTab("bible")
}

// Dismisses the pending playback prompt, then starts the chosen playback in the given scope.
private fun <T> confirmPendingPlayback(
    scope: CoroutineScope,
    pendingPlaybackState: MutableState<PendingPlayback?>,
    controller: PlaybackController,
    playback: PendingPlayback,
    playbackState: MutableState<T>,
    startPlayback: suspend (PlaybackController, PendingPlayback, MutableState<T>) -> Unit
) {
    // Cleared before launching, so the prompt closes at once instead of after the suspending
    // start.
    pendingPlaybackState.value = null
    // Playback start is cancelled along with the caller's scope.
    scope.launch {
        startPlayback(controller, playback, playbackState)
    }
}
