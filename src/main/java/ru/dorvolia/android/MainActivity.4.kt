package ru.dorvolia.android

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.data.work.openTargets
import ru.dorvolia.android.data.work.playbackFile
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.ui.library.IncomingPersonalBookViewModel
import ru.dorvolia.android.ui.motion.AppMotionPolicy
import ru.dorvolia.android.ui.motion.localAppMotionPolicy
import ru.dorvolia.android.ui.navigation.AppNavigation
import ru.dorvolia.android.ui.navigation.BottomBarGlassScope
import ru.dorvolia.android.ui.player.pip.VideoPictureInPicture

internal fun onReadWorkLoaded(
    application: DorvoliaApplication,
    state: MutableState<List<WorkBook>>,
    work: WorkPage
) {
    // Books are stored only if at least one of them can be opened; otherwise the current list is
    // left unchanged and an error is reported.
    if (
        work.books.any { openTargets(it).isNotEmpty() }
    ) {
        setWorkBooks(
            state,
            work.books
        )
    } else {
        application.errors.report(
            "У этого материала нет доступного книжного файла."
        )
    }
}

private fun requestMediaFile(
    scope: CoroutineScope,
    openingWork: MutableState<Boolean>,
    application: DorvoliaApplication,
    api: WorkApi,
    controller: PlaybackController,
    pendingPlayback: MutableState<PendingPlayback?>,
    expandedPlayer: MutableState<Boolean>,
    workId: Long,
    fileId: Long,
    kind: String,
    preferFresh: Boolean = false
) {
    // Invalid or concurrent requests are dropped silently, with no error reported.
    if (
        isOpeningWork(openingWork) ||
        workId <= 0 ||
        fileId <= 0 ||
        kind !in setOf("audio", "video")
    ) {
        return
    }
    // Set before launching, so a second tap that arrives before the coroutine starts is already
    // rejected by the guard above.
    setOpeningWork(openingWork, true)
    scope.launch {
        try {
            val offlineStore =
                application.offlineStore
            var page =
                offlineStore.cachedWork(workId)
            // The guard only admits "audio" and "video", so every non-video kind here is audio.
            val queue = if (kind == "video") {
                page?.video
            } else {
                page?.audio
            }
            val existingTrack =
                queue?.tracks?.find {
                    it.fileId == fileId
                }
            // True only when the cached page lists this exact file and its track has a local copy.
            val cached =
                existingTrack != null &&
                    offlineStore.localUri(
                        existingTrack
                    ) != null
            // Reload the work from the network unless the file is stored locally;
            // on failure the cached page is kept.
            if (!cached || preferFresh) {
                when (
                    val result = api.get(workId)
                ) {
                    is ApiResult.Success -> {
                        page = result.value
                    }
                    is ApiResult.Failure -> Unit
                }
            }
            // The page is null when nothing was cached and the network load failed, which leads to
            // the "no longer available" error below.
            val playbackTarget =
                page?.let {
                    playbackFile(it, fileId, kind)
                }
            if (playbackTarget != null) {
                requestPlayback(
                    scope = scope,
                    controller = controller,
                    pendingPlayback = pendingPlayback,
                    expandedPlayer = expandedPlayer,
                    queue = playbackTarget.first,
                    index = playbackTarget.second
                )
            } else {
                application.errors.report(
                    "Файл больше не доступен. Откройте произведение и выберите другой."
                )
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            application.errors.report(
                "Не удалось открыть файл."
            )
        } finally {
            // Runs on every exit, including cancellation and errors, so the flag never stays set
            // and blocks later requests.
            setOpeningWork(openingWork, false)
        }
    }
}

private fun handleBack(
    navigation: AppNavigation,
    state: MutableState<Boolean>
) {
    // Back collapses an expanded player first and does not navigate in that case.
    if (isPlayerExpanded(state)) {
        setPlayerExpanded(state, false)
    } else {
        navigation.back()
    }
}

/**
 * Provides the motion policy and bottom-bar glass scope, then passes every argument through
 * unchanged.
 */
@Composable
private fun DorvoliaAppContent(
    policy: AppMotionPolicy,
    isWide: Boolean,
    playback: PlaybackController,
    playerExpanded: MutableState<Boolean>,
    pictureInPicture: VideoPictureInPicture,
    navigation: AppNavigation,
    saveableStateHolder: SaveableStateHolder,
    application: DorvoliaApplication,
    incomingBookModel: IncomingPersonalBookViewModel,
    pendingPlayback: MutableState<PendingPlayback?>,
    offlineFirst: Boolean,
    playbackState: State<PlaybackSession>,
    progressState: State<PlaybackProgress>,
    authSession: AuthSessionManager,
    onClose: () -> Unit,
    scope: CoroutineScope,
    workApi: WorkApi,
    openingWork: MutableState<Boolean>,
    onOpenBook: (Long) -> Unit,
    context: Context,
    libraryState: State<LibraryUiState>,
    booksState: MutableState<List<WorkBook>>,
    selectedState: MutableState<WorkBook?>,
    sheetState: MutableState<DorvoliaBookReaderState?>,
    readState: State<DorvoliaReadUiState>,
    pendingBook: MutableState<Long?>
) {
    CompositionLocalProvider(
        localAppMotionPolicy provides policy
    ) {
        BottomBarGlassScope {
            DorvoliaAppInnerContent(
                isWide = isWide, policy = policy,
                playback = playback, playerExpanded = playerExpanded,
                pictureInPicture = pictureInPicture, navigation = navigation,
                saveableStateHolder = saveableStateHolder, application = application,
                incomingBookModel = incomingBookModel, pendingPlayback = pendingPlayback,
                offlineFirst = offlineFirst, playbackState = playbackState,
                progressState = progressState, authSession = authSession,
                onClose = onClose, scope = scope, workApi = workApi,
                openingWork = openingWork, onOpenBook = onOpenBook,
                context = context, libraryState = libraryState,
                booksState = booksState, selectedState = selectedState,
                sheetState = sheetState, readState = readState,
                pendingBook = pendingBook
            )
        }
    }
}
