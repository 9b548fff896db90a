package ru.dorvolia.android

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.content.StaticPageSheet
import ru.dorvolia.android.ui.downloads.PublicBookDownloadHost
import ru.dorvolia.android.ui.library.IncomingPersonalBookUiState
import ru.dorvolia.android.ui.library.IncomingPersonalBookViewModel
import ru.dorvolia.android.ui.library.LegacyImportEffect
import ru.dorvolia.android.ui.motion.AppMotionPolicy
import ru.dorvolia.android.ui.navigation.AppNavigation
import ru.dorvolia.android.ui.navigation.NavigationEntryScope
import ru.dorvolia.android.ui.player.ExpandedPlayer
import ru.dorvolia.android.ui.player.MiniPlayer
import ru.dorvolia.android.ui.player.formatTime
import ru.dorvolia.android.ui.player.pip.VideoPictureInPicture
import ru.dorvolia.android.ui.player.pip.pipBackground
import ru.dorvolia.android.ui.update.UpdateHost
import ru.dorvolia.android.ui.work.BookFormatSheet

// Main content of the app: startup crossfade, player overlays, static page sheet,
// book format sheet and the app's dialogs.
@Composable
private fun DorvoliaAppContent(
    fullscreen: Boolean,
    motionPolicy: AppMotionPolicy,
    playbackController: PlaybackController,
    playerExpandedState: MutableState<Boolean>,
    videoPip: VideoPictureInPicture?,
    navigation: AppNavigation,
    saveableStateHolder: SaveableStateHolder,
    application: DorvoliaApplication,
    incomingBookViewModel: IncomingPersonalBookViewModel,
    startupShown: MutableState<Boolean>,
    splashEnabled: Boolean,
    splashTitle: State<String>,
    settings: State<AppSettings>,
    authSessionManager: AuthSessionManager,
    onAuthAction: () -> Unit,
    scope: CoroutineScope,
    workApi: WorkApi,
    pendingWorkState: MutableState<Boolean>,
    openExternal: (String) -> Unit,
    context: Context,
    playbackState: State<PlaybackUiState>,
    workBooksState: MutableState<List<WorkBook>?>,
    pendingWorkTitleState: MutableState<String?>,
    pendingPlaybackState: MutableState<PendingPlayback?>,
    busyState: State<IncomingPersonalBookUiState>,
    errorDialogShownState: MutableState<Boolean>,
) {
    Box(Modifier.fillMaxSize()) {
        // The crossfade is keyed on the startup flag, so the navigation content is composed only
        // after the splash is gone.
        Crossfade(
            targetState = startupShown.value,
            modifier = Modifier.pipBackground(fullscreen),
            animationSpec = if (motionPolicy.decorative) tween(durationMillis = 180) else snap(),
            label = "Старт приложения",
        ) { showSplash ->
            if (showSplash) {
                DorvoliaSplashScreen(
                    enabled = splashEnabled,
                    title = splashTitle.value.takeUnless { settings.value.hideSplashStatistics },
                )
            } else {
                NavigationEntryScope(navigation, saveableStateHolder, navigation.contentEntry) {
                    DorvoliaNavigationContent(
                        navigation,
                        authSessionManager,
                        onAuthAction,
                        application,
                        scope,
                        workApi,
                        playbackController,
                        playerExpandedState,
                        pendingWorkState,
                        openExternal,
                        context,
                        playbackState,
                        workBooksState,
                        pendingWorkTitleState,
                        pendingPlaybackState,
                    )
                }
            }
        }
        // The mini player and the expanded player never show together. The mini player needs a
        // collapsed, non-fullscreen player, and both need a non-empty queue and a finished
        // startup.
        if (!startupShown.value && !fullscreen && playbackState.value.hasQueue && !playerExpandedState.value) {
            MiniPlayer(
                state = playbackState.value,
                controller = playbackController,
                onExpand = { playerExpandedState.value = true },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        // Fullscreen forces the expanded player even when the expanded flag is false, because
        // collapsing only clears that flag.
        if (!startupShown.value && (playerExpandedState.value || fullscreen) && playbackState.value.hasQueue) {
            ExpandedPlayer(
                state = playbackState.value,
                controller = playbackController,
                fullscreen = fullscreen,
                onCollapse = { playerExpandedState.value = false },
                onVideoBoundsChanged = { rect -> videoPip?.updateVideoBounds(rect) },
            )
        }
        // Pages named with the "site:" prefix open as a sheet over the current content. For
        // example, "site:about" loads the path "about".
        if (!startupShown.value && !fullscreen && navigation.current.page.startsWith("site:")) {
            NavigationEntryScope(navigation, saveableStateHolder) {
                StaticPageSheet(
                    path = navigation.current.page.removePrefix("site:"),
                    onClose = navigation::back,
                )
            }
        }
        // These hosts get an enabled flag rather than being removed, so they stay in composition
        // during startup and fullscreen.
        LegacyImportEffect(application, !startupShown.value && !fullscreen)
        UpdateHost(!startupShown.value && !fullscreen)
        PublicBookDownloadHost(!startupShown.value && !fullscreen)
        if (busyState.value.busy) {
            // The busy dialog is hidden during startup and fullscreen, while the busy state itself
            // stays set until it is dismissed or confirmed.
            if (!startupShown.value && !fullscreen) {
                AlertDialog(
                    onDismissRequest = incomingBookViewModel::dismissBusy,
                    confirmButton = {
                        TextButton(onClick = incomingBookViewModel::confirmBusy) {
                            Text("Продолжить")
                        }
                    },
                    title = { Text("Операция выполняется") },
                    text = { Text("Подождите несколько минут. Нельзя повторить одну операцию.") },
                )
            }
        }
        val books = workBooksState.value
        // Unlike the other overlays, this sheet does not check for startup; only fullscreen hides
        // it.
        if (books != null && !fullscreen) {
            BookFormatSheet(
                items = books,
                onDismiss = { workBooksState.value = null },
                onOpen = { target ->
                    workBooksState.value = null
                    openBook(navigation, openExternal, target)
                },
            )
        }
        // Reading the value once lets the button lambdas keep this snapshot after the state is set
        // to null inside them.
        val pending = pendingPlaybackState.value
        if (pending != null && !fullscreen) {
            AlertDialog(
                onDismissRequest = { pendingPlaybackState.value = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The state is cleared first so the dialog closes; the captured
                                // snapshot still supplies the queue, index and position.
                                pendingPlaybackState.value = null
                                playbackController.play(pending.queue, pending.index, pending.positionMs)
                                playerExpandedState.value = true
                            }
                        },
                    ) { Text("Продолжить") }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                pendingPlaybackState.value = null
                                // With a whole queue, the track at the saved index is reset.
                                // Otherwise only the first track is reset, so a one-file queue
                                // restarts its only file.
                                val track = if (pending.wholeQueue) {
                                    pending.queue.tracks[pending.index]
                                } else {
                                    pending.queue.tracks.first()
                                }
                                playbackController.resetTrack(track.id)
                                // No position is passed here, unlike the "continue" branch, so
                                // playback does not resume from the saved position.
                                playbackController.play(pending.queue, pending.index)
                                playerExpandedState.value = true
                            }
                        },
                    ) { Text("Сначала") }
                },
                title = { Text("Продолжить или начать сначала?") },
                text = {
                    Text(
                        if (pending.wholeQueue) {
                            "Продолжить с файла «${pending.queue.tracks[pending.index].title}» с ${formatTime(pending.positionMs)}?"
                        } else {
                            "Файл уже запускался. Продолжить с ${formatTime(pending.positionMs)}?"
                        },
                    )
                },
            )
        }
        // The error dialog waits until startup ends and fullscreen is left, because the flag stays
        // set until it is closed.
        if (errorDialogShownState.value && !startupShown.value && !fullscreen) {
            AlertDialog(
                onDismissRequest = { errorDialogShownState.value = false },
                confirmButton = {
                    TextButton(onClick = { errorDialogShownState.value = false }) {
                        Text("Закрыть")
                    }
                },
                title = { Text("Ошибка") },
                text = { Text("Не удалось выполнить операцию.") },
            )
        }
    }
}
