/*
 * Holds the app's process-wide object graph. Nearly every store, repository and controller is a
 * lazy property built on first access, and many are wired to the current sign-in through lambdas
 * that read auth.state each time they run. Screens save data through fire-and-forget methods that
 * launch on one supervisor scope bound to the main thread, either directly with error reporting or
 * through LatestWriteQueue instances keyed per owner and item. onCreate starts notifications,
 * foreground statistics, telemetry, periodic diagnostics flushing, a legacy import per signed-in
 * owner generation, session restore, position sync and the offline download queue. Failures are
 * reported to the shared error bus as user-facing messages, and the catch blocks rethrow
 * cancellation.
 */
package ru.dorvolia.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import coil3.ImageLoader
import coil3.SingletonImageLoader
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AppAnalytics
import ru.dorvolia.analytics.appMetricaAnalytics
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.auth.AuthApi
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.auth.AuthState
import ru.dorvolia.android.data.auth.PersistedOAuthFlowGuard
import ru.dorvolia.android.data.auth.SecureSessionStore
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.bible.reader.BibleBookmarksStore
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.data.bible.reader.BiblePreferences
import ru.dorvolia.android.data.bible.reader.BibleRepository
import ru.dorvolia.android.data.bible.reader.BibleStore
import ru.dorvolia.android.data.content.ArticlePosition
import ru.dorvolia.android.data.content.ArticlePositionStore
import ru.dorvolia.android.data.content.articlePositionKey
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.history.HistoryStore
import ru.dorvolia.android.data.library.CollectionsTransfer
import ru.dorvolia.android.data.library.LegacyImportCoordinator
import ru.dorvolia.android.data.library.LegacyImportResult
import ru.dorvolia.android.data.library.LibraryStore
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.library.MineRailOrderStore
import ru.dorvolia.android.data.media.MediaArtworkCache
import ru.dorvolia.android.data.media.MediaContinueStore
import ru.dorvolia.android.data.media.MediaDescriptionCache
import ru.dorvolia.android.data.media.MediaWorkNotices
import ru.dorvolia.android.data.media.appImageLoader
import ru.dorvolia.android.data.network.NetworkMonitor
import ru.dorvolia.android.data.notifications.NotificationsRepository
import ru.dorvolia.android.data.offline.OfflineStore
import ru.dorvolia.android.data.reading.BookReaderApi
import ru.dorvolia.android.data.reading.PersonalBooksStore
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderAnnotationStore
import ru.dorvolia.android.data.reading.ReaderAnnotationsTransfer
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderDownloads
import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.reading.ReaderPreferencesStore
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.reading.ReaderQuoteAnchor
import ru.dorvolia.android.data.reading.ReaderRepository
import ru.dorvolia.android.data.reading.ReaderStore
import ru.dorvolia.android.data.reading.ReaderTurningPreferences
import ru.dorvolia.android.data.reading.pdf.PdfDocument
import ru.dorvolia.android.data.reading.pdf.PdfFileCache
import ru.dorvolia.android.data.reading.pdf.PdfPositionStore
import ru.dorvolia.android.data.reading.pdf.PdfRecord
import ru.dorvolia.android.data.search.SearchHistoryStore
import ru.dorvolia.android.data.settings.AppSettings
import ru.dorvolia.android.data.storage.LatestWriteQueue
import ru.dorvolia.android.data.sync.AccountStateStore
import ru.dorvolia.android.data.sync.UserStateSync
import ru.dorvolia.android.data.usage.ContentUsageRepository
import ru.dorvolia.android.data.usage.ForegroundStatistics
import ru.dorvolia.android.data.usage.LocalStatisticsStore
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackStore
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.sync.PositionSyncCoordinator
import ru.dorvolia.android.ui.error.AppErrorBus
import ru.dorvolia.android.ui.player.VideoDisplaySettings

@Suppress("MagicNumber")
class DorvoliaApplication : Application(), SingletonImageLoader.Factory {
    /**
     * Created eagerly, unlike most members, so the lazy properties and launched jobs below can
     * report failures without forcing other objects to be built.
     */
    val errors = AppErrorBus(AppTelemetry::reportError)
    /**
     * Built on first access. Reading settings also builds it, because AppSettings receives
     * analytics::setEnabled as its callback.
     */
    val analytics: AppAnalytics by lazy {
        appMetricaAnalytics(this, "YOUR_APPMETRICA_API_KEY", true, false, "0.1.3", 44)
    }

    /**
     * The trailing lambda reports a localized message through the error bus. It touches appScope,
     * so this must not be read before construction finishes.
     */
    val settings: AppSettings by lazy {
        AppSettings(this, analytics::setEnabled, appScope) {
            errors.report("Не удалось сохранить настройки приложения.")
        }
    }
    val playbackStore: PlaybackStore by lazy { PlaybackStore(this) }
    val libraryStore: LibraryStore by lazy { LibraryStore(this) }
    /**
     * Built from libraryStore and a LegacyImportAction bound to this Application.
     * startLegacyImport drives it and also uses it to claim the one-time success notice.
     */
    internal val legacyImport: LegacyImportCoordinator by lazy {
        LegacyImportCoordinator(this, libraryStore, LegacyImportAction(this))
    }
    val mediaDescriptions: MediaDescriptionCache by lazy { MediaDescriptionCache() }
    val mediaArtwork: MediaArtworkCache by lazy { MediaArtworkCache() }
    internal val mediaNotices: MediaWorkNotices by lazy { MediaWorkNotices() }
    val accountState: AccountStateStore by lazy { AccountStateStore(this) }
    val network: NetworkMonitor by lazy { NetworkMonitor(this) }
    val historyStore: HistoryStore by lazy { HistoryStore(this) }
    val mediaContinue: MediaContinueStore by lazy {
        MediaContinueStore(this, appScope) {
            errors.report("Не удалось очистить полку «Продолжить».")
        }
    }
    val localStatistics: LocalStatisticsStore by lazy { LocalStatisticsStore(this) }
    val searchHistory: SearchHistoryStore by lazy {
        SearchHistoryStore(this, appScope) {
            errors.report("Не удалось сохранить историю поиска.")
        }
    }
    internal val videoDisplay: VideoDisplaySettings by lazy { VideoDisplaySettings(this, appScope) }
    /**
     * The last lambda yields null until auth is initialized. After that it yields the owner key
     * paired with the owner generation, read fresh on every call, so a transfer can tell when the
     * signed-in owner has changed.
     */
    val collectionsTransfer: CollectionsTransfer by lazy {
        CollectionsTransfer(this, appScope, libraryStore, historyStore) {
            auth.state.value.takeIf(AuthState::initialized)?.let { state ->
                playbackStore.ownerKey(state.ownerId) to state.ownerGeneration
            }
        }
    }
    val articlePositions: ArticlePositionStore by lazy {
        // Like the other owner lambdas below, this resolves the owner key at call time rather than
        // at construction, so the store follows sign-in and sign-out without being rebuilt.
        ArticlePositionStore(this) { playbackStore.ownerKey(auth.state.value.ownerId) }
    }
    val offlineStore: OfflineStore by lazy { OfflineStore(this) }
    val pdfPositions: PdfPositionStore by lazy {
        PdfPositionStore(this) { playbackStore.ownerKey(auth.state.value.ownerId) }
    }
    /**
     * Lives in a subdirectory of the app's cache directory, which the system may clear.
     */
    val pdfFiles: PdfFileCache by lazy { PdfFileCache(File(cacheDir, "pdf-reading")) }
    /**
     * Queued PDF place writes, keyed by owner and book in savePdfPosition. No merge function is
     * given here, and a failure reports a localized message.
     */
    private val pdfWrites: LatestWriteQueue<String, PdfRecord> by lazy {
        LatestWriteQueue(
            appScope,
            capacity = 128,
            reportFailure = { errors.report("Не удалось сохранить место чтения PDF.") },
            work = { record -> writePdfRecord(record) }
        )
    }
    val readerStore: ReaderStore by lazy { ReaderStore(this) }
    val readerPreferences: ReaderPreferencesStore by lazy { ReaderPreferencesStore(this) }
    val bibleBookmarks: BibleBookmarksStore by lazy { BibleBookmarksStore(this) }
    val readerAnnotations: ReaderAnnotationStore by lazy {
        ReaderAnnotationStore(this) { playbackStore.ownerKey(auth.state.value.ownerId) }
    }
    val readerAnnotationsTransfer: ReaderAnnotationsTransfer by lazy {
        ReaderAnnotationsTransfer(this, appScope, readerAnnotations, pdfPositions, bibleBookmarks) {
            playbackStore.ownerKey(auth.state.value.ownerId)
        }
    }
    /**
     * A getter rather than a stored value, so each read goes to readerAnnotationsTransfer and the
     * first read builds it.
     */
    val annotationDeletionBusy: StateFlow<Boolean> get() = readerAnnotationsTransfer.deleting
    val contentUsage: ContentUsageRepository by lazy {
        ContentUsageRepository(auth, playbackStore, readerStore, articlePositions)
    }
    val bibleStore: BibleStore by lazy { BibleStore(this) }
    val bible: BibleRepository by lazy { BibleRepository(bibleStore) }
    val personalBooks: PersonalBooksStore by lazy {
        PersonalBooksStore(this) { playbackStore.ownerKey(auth.state.value.ownerId) }
    }
    val reader: ReaderRepository by lazy {
        ReaderRepository(BookReaderApi(), readerStore, personalBooks)
    }
    val readerDownloads: ReaderDownloads by lazy { ReaderDownloads(this) }
    /**
     * Receives auth, playbackStore and the error bus directly, so building it also builds those.
     */
    val playback: PlaybackController by lazy { PlaybackController(this, auth, playbackStore, errors) }
    /**
     * The UserStateSync list names every per-store sync source handled together. The trailing
     * lambda hands an owner to claimGuestEverywhere. onCreate reads this property once just to
     * build it.
     */
    val positionSync: PositionSyncCoordinator by lazy {
        PositionSyncCoordinator(
            auth,
            playbackStore,
            errors,
            readerStore,
            libraryStore,
            accountState,
            pdfPositions,
            UserStateSync(
                this,
                listOf(
                    historyStore.sync,
                    bibleBookmarks.sync,
                    readerAnnotations.sync,
                    pdfPositions.sync,
                    articlePositions.sync,
                    bibleStore.sync,
                    bibleStore.planSync,
                    personalBooks.sync,
                    pdfPositions.personalSync
                )
            ) { owner -> claimGuestEverywhere(owner) }
        )
    }
    val auth: AuthSessionManager by lazy {
        AuthSessionManager(AuthApi(), SecureSessionStore(this), PersistedOAuthFlowGuard(this))
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs a
     * launch made from the main thread right away, up to its first suspension. It is declared
     * after lazy properties that use it, so those must not be read during construction.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val notifications: NotificationsRepository by lazy {
        // awaitAnalytics waits for settings to finish loading, and reading settings builds it if
        // needed.
        NotificationsRepository(this, appScope, awaitAnalytics = { settings.awaitLoaded() })
    }

    /**
     * One pending local save of book progress. urgent survives merging; onSaved gets false if the
     * queue discards the write.
     */
    internal data class ReaderWrite(
        val owner: String,
        val progress: ReaderProgress,
        val urgent: Boolean,
        val onSaved: (Boolean) -> Unit
    )

    /**
     * owner is null when the history entry was recorded before auth was initialized.
     */
    internal data class HistoryWrite(val owner: String?, val entry: HistoryEntry)
    internal data class PlayerPositionWrite(val owner: String, val track: PlaybackTrack, val position: FilePosition)
    /**
     * capturedAt decides which of two merged writes wins. The other fields go unchanged to
     * savePlayerQueue.
     */
    internal data class PlayerQueueWrite(
        val owner: String,
        val queue: PlaybackQueue,
        val epoch: Long,
        val capturedAt: Long,
        val seconds: Long,
        val updateAccount: Boolean
    )

    /**
     * Keyed by owner and book id in saveReaderPosition. Example merge: previous updatedAt 200
     * urgent true, latest updatedAt 150 urgent false gives previous with urgent true. On equal
     * updatedAt the latest wins.
     */
    private val readerWrites: LatestWriteQueue<String, ReaderWrite> by lazy {
        LatestWriteQueue(
            scope = appScope,
            merge = { previous, latest ->
                // Keep the newest progress, but never lose an urgent flag.
                (if (previous.progress.updatedAt > latest.progress.updatedAt) previous else latest)
                    .copy(urgent = previous.urgent || latest.urgent)
            },
            discarded = { it.onSaved(false) },
            reportFailure = { errors.report("Не удалось сохранить позицию книги на устройстве.") },
            work = { write -> saveReaderProgress(write) }
        )
    }
    /**
     * Keys are owner, kind and id, so rememberHistory and rememberPlaybackHistory share one slot
     * for the same item and owner.
     */
    private val historyWrites: LatestWriteQueue<String, HistoryWrite> by lazy {
        LatestWriteQueue(scope = appScope, work = HistoryWriteHandler(this)::invoke)
    }
    /**
     * The owner travels inside the Triple, captured when the position is submitted, so a save
     * queued before a sign-in change is written for its original owner.
     */
    private val articleWrites: LatestWriteQueue<String, Triple<String, ArticlePosition, String>> by lazy {
        LatestWriteQueue(
            scope = appScope,
            capacity = 128,
            work = { (url, position, owner) -> articlePositions.save(url, position, owner) }
        )
    }
    /**
     * Keyed by owner and file id. The write with the larger position.updatedAt wins, and on a tie
     * the latest wins.
     */
    private val playerPositions: LatestWriteQueue<String, PlayerPositionWrite> by lazy {
        LatestWriteQueue(
            appScope,
            merge = { old, latest -> if (old.position.updatedAt > latest.position.updatedAt) old else latest },
            reportFailure = { errors.report("Не удалось сохранить позицию файла.") },
            work = { write -> playbackStore.savePosition(write.owner, write.track, write.position) }
        )
    }
    /**
     * Keyed by owner alone, so there is one queue slot per owner, with room for four keys. A merge
     * keeps the write with the later capturedAt.
     */
    private val playerQueues: LatestWriteQueue<String, PlayerQueueWrite> by lazy {
        LatestWriteQueue(
            appScope,
            capacity = 4,
            merge = { old, latest -> if (old.capturedAt > latest.capturedAt) old else latest },
            reportFailure = { errors.report("Не удалось сохранить плейлист.") },
            work = { write -> savePlayerQueue(write) }
        )
    }

    /**
     * Coil calls this when it needs the singleton loader; the loader's setup lives in
     * appImageLoader.
     */
    override fun newImageLoader(context: Context): ImageLoader = appImageLoader(context)

    /**
     * Returns whatever legacyImport.start returns. The first lambda lets the import confirm that
     * its owner is still current. The result handler decides what the user sees.
     */
    internal fun startLegacyImport(owner: String, ownerGeneration: Long): Boolean = legacyImport.start(
        appScope,
        owner,
        {
            // The import stays valid only while auth is initialized with the same generation and
            // the same owner key. Example: after a sign-out and sign-in the generation changes, so
            // this yields false for the earlier run.
            val state = auth.state.value
            state.initialized &&
                state.ownerGeneration == ownerGeneration &&
                playbackStore.ownerKey(state.ownerId) == owner
        }
    ) { result ->
        when (result) {
            is LegacyImportResult.Imported -> if (
                result.count > 0 && legacyImport.claimSuccessNotice()
            ) {
                // The toast is shown on the main thread, and only for a non-empty import whose
                // notice claimSuccessNotice hands out.
                withContext(Dispatchers.Main) { showLegacyImportToast(this@DorvoliaApplication) }
            }
            LegacyImportResult.Failed -> {
                // The failure is reported only while the same owner key is signed in, so a stale
                // import for a previous owner stays silent.
                if (playbackStore.ownerKey(auth.state.value.ownerId) == owner) {
                    errors.report(
                        "Перенос остановлен. Уже перенесённые данные сохранены, исходные данные " +
                            "не изменены. Автоматический повтор отключён."
                    )
                }
            }
            // A disabled import shows nothing.
            LegacyImportResult.Disabled -> Unit
        }
    }

    /** [onSaved] runs once the order is written, so a reader after it sees the new order. */
    fun saveMineRailOrder(order: List<MineRail>, onSaved: () -> Unit = {}) {
        // A new MineRailOrderStore is created on each call. onSaved runs only after a successful
        // save; on failure the error is reported and onSaved is never called.
        appScope.launch {
            try {
                MineRailOrderStore(this@DorvoliaApplication).save(order)
                onSaved()
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a cancelled job stops instead of showing a save
                // error. The other launchers below follow the same pattern.
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось сохранить порядок лент.", cause)
            }
        }
    }

    fun savePdfPosition(record: PdfRecord) {
        // remember runs synchronously before the write is queued, while the disk write happens
        // later through pdfWrites under key owner:bookId.
        pdfPositions.remember(record)
        pdfWrites.submit("${record.owner}:${record.bookId}", record)
    }

    fun closePdfDocument(document: PdfDocument) {
        // Closing runs on the IO dispatcher so it does not block the main thread.
        appScope.launch(Dispatchers.IO) { document.close() }
    }

    fun acknowledgePublicDownload(key: String) {
        appScope.launch {
            try {
                offlineStore.acknowledgePublicDownload(key)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось закрыть уведомление о скачивании.", cause)
            }
        }
    }

    fun saveBibleBookmark(
        value: BibleBookmark,
        onResult: (Boolean) -> Unit
    ) {
        // onResult runs on the scope's main-thread dispatcher with true after a successful save,
        // or with false after a failure has been reported.
        appScope.launch {
            try {
                bibleBookmarks.save(value)
                onResult(true)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось сохранить закладку Библии.", cause)
                onResult(false)
            }
        }
    }

    fun saveReaderTurning(value: ReaderTurningPreferences) {
        appScope.launch {
            try {
                readerPreferences.saveTurning(value)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось сохранить настройки перелистывания.", cause)
            }
        }
    }

    fun saveReaderPreferences(value: ReaderPreferences) {
        appScope.launch {
            try {
                readerPreferences.save(value)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось сохранить настройки чтения.", cause)
            }
        }
    }

    fun clearReaderAnnotations(
        kind: ReaderAnnotationKind,
        bookId: Long? = null,
        onResult: (String) -> Unit
    ) {
        // Delegates entirely to the transfer, which owns the deleting flag exposed as
        // annotationDeletionBusy.
        readerAnnotationsTransfer.clear(kind, bookId, onResult)
    }

    fun saveReaderAnnotation(
        value: ReaderAnnotation,
        onResult: (String) -> Unit
    ) {
        // The owner is resolved before the launch, so the annotation is saved for whoever was
        // signed in when the call was made.
        val owner = playbackStore.ownerKey(auth.state.value.ownerId)
        appScope.launch {
            // Any non-cancellation failure becomes a user message rather than a report to the
            // error bus. The caller gets one string either way.
            val message = try {
                readerAnnotations.save(owner, value)
                "Сохранено"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                "Не удалось сохранить. Проверьте свободное место и повторите."
            }
            // onResult always gets exactly one message on the main thread, unless the job is
            // cancelled.
            withContext(Dispatchers.Main.immediate) { onResult(message) }
        }
    }

    fun saveReaderQuote(
        value: ReaderAnnotation,
        book: ReaderBook,
        start: ReaderQuoteAnchor,
        end: ReaderQuoteAnchor,
        onResult: (String) -> Unit
    ) {
        appScope.launch {
            val message = try {
                // No owner is passed here; saveQuote works from the annotation, book and both
                // anchors.
                readerAnnotations.saveQuote(value, book, start, end)
                "Сохранено"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                "Не удалось сохранить. Проверьте свободное место и повторите."
            }
            withContext(Dispatchers.Main.immediate) { onResult(message) }
        }
    }

    fun saveBibleLocation(owner: String, location: BibleLocation) {
        appScope.launch {
            try {
                bibleStore.saveLocation(owner, location)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось сохранить место чтения Библии.", cause)
            }
        }
    }

    fun saveBiblePreferences(owner: String, value: BiblePreferences) {
        appScope.launch {
            try {
                bibleStore.saveSettings(owner, value)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось сохранить настройки чтения.", cause)
            }
        }
    }

    @Throws(JSONException::class)
    fun saveBibleModules(owner: String, value: JSONObject) {
        // Copies the JSON through its text form before launching, so later changes by the caller
        // do not affect what is saved. A JSONException from the copy is thrown to the caller, not
        // sent to the error bus.
        val snapshot = JSONObject(value.toString())
        appScope.launch {
            try {
                bibleStore.saveModules(owner, snapshot)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось сохранить выбор модулей.", cause)
            }
        }
    }

    fun receiveOAuthCallback(raw: String) {
        // Hands the raw callback text to auth on the app scope, so completing it does not depend
        // on the calling screen staying alive.
        appScope.launch { auth.completeYandexCallback(raw) }
    }

    fun saveReaderPosition(
        owner: String,
        progress: ReaderProgress,
        urgent: Boolean = false,
        onSaved: (Boolean) -> Unit = {}
    ) {
        // Example key: owner u1 and book 7 give u1:7, so rapid progress updates for one book merge
        // instead of piling up.
        readerWrites.submit("$owner:${progress.bookId}", ReaderWrite(owner, progress, urgent, onSaved))
    }

    fun rememberHistory(entry: HistoryEntry) {
        // Only these four kinds emit a content-open event. Any other kind skips analytics but is
        // still written to history.
        when (entry.kind) {
            HistoryKind.WORK -> AnalyticsContent.WORK
            HistoryKind.ARTICLE -> AnalyticsContent.ARTICLE
            HistoryKind.CAMPAIGN -> AnalyticsContent.CAMPAIGN
            HistoryKind.BOOK -> AnalyticsContent.BOOK
            else -> null
        }?.let { content ->
            analytics.track(
                AnalyticsEvent.CONTENT_OPEN,
                AnalyticsProperties(
                    content = content,
                    contentId = entry.id.toLongOrNull(),
                    workId = entry.workId
                )
            )
        }
        // Null until auth is initialized; string interpolation then puts the text null in the key,
        // so those entries share their own key space.
        val owner = auth.state.value
            .takeIf(AuthState::initialized)
            ?.let { playbackStore.ownerKey(it.ownerId) }
        historyWrites.submit("$owner:${entry.kind}:${entry.id}", HistoryWrite(owner, entry))
    }

    internal fun rememberPlaybackHistory(owner: String, entry: HistoryEntry) {
        // The caller supplies the owner, and the key has the same shape as in rememberHistory so
        // both paths merge for one item.
        historyWrites.submit("$owner:${entry.kind}:${entry.id}", HistoryWrite(owner, entry))
    }

    /** Records the statistic only while the same owner generation is still signed in. */
    fun rememberHelpStatistic(owner: String, generation: Long, recipients: Int) {
        appScope.launch {
            val state = auth.state.value
            // The check uses the raw ownerId before converting it with ownerKey. A change of owner
            // or generation drops the statistic silently.
            if (state.ownerId != owner || state.ownerGeneration != generation) return@launch
            try {
                localStatistics.helped(playbackStore.ownerKey(owner), recipients)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Statistics are best effort.
            }
        }
    }

    internal fun savePlaybackPosition(owner: String, track: PlaybackTrack, position: FilePosition) {
        // Keyed per owner and file, so frequent position ticks for one file merge into the newest
        // one.
        playerPositions.submit("$owner:${track.fileId}", PlayerPositionWrite(owner, track, position))
    }

    internal fun savePlaybackQueue(
        owner: String,
        queue: PlaybackQueue,
        epoch: Long,
        capturedAt: Long,
        seconds: Long,
        updateAccount: Boolean
    ) {
        // The epoch, seconds and account flag are carried through untouched to savePlayerQueue.
        playerQueues.submit(owner, PlayerQueueWrite(owner, queue, epoch, capturedAt, seconds, updateAccount))
    }

    fun saveArticlePosition(url: String, position: ArticlePosition) {
        val owner = playbackStore.ownerKey(auth.state.value.ownerId)
        // The key goes through articlePositionKey, while the raw url is what gets saved.
        articleWrites.submit("$owner:${articlePositionKey(url)}", Triple(url, position, owner))
    }

    private fun installLocalStatistics() {
        // Active time is measured with elapsedRealtime, which keeps counting through sleep and
        // does not jump when the wall clock is changed.
        val statistics = ForegroundStatistics(
            appScope,
            SystemClock::elapsedRealtime,
            { owner: String, seconds: Long -> localStatistics.activeTime(owner, seconds) },
            { owner: String -> localStatistics.launch(owner) }
        )
        // Only real owner changes reach statistics, because repeated auth states with the same
        // owner key are filtered out.
        appScope.launch {
            auth.state
                .map { playbackStore.ownerKey(it.ownerId) }
                .distinctUntilChanged()
                .collect { statistics.owner(it) }
        }
        // Started activities, compared by identity.
        val active = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Only the first started activity resumes statistics, and a repeat start of the
                // same instance is ignored. Example: A starts and resumes; B starts; A stops; B
                // stops and pauses.
                if (active.add(activity) && active.size == 1) statistics.resumed()
            }

            override fun onActivityStopped(activity: Activity) {
                // Statistics pause only when the last started activity stops, and an activity that
                // was never recorded is ignored.
                if (active.remove(activity) && active.isEmpty()) statistics.paused()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    override fun onCreate() {
        super.onCreate()
        // Notifications start first. Their analytics wait on settings loading, so nothing here
        // blocks.
        notifications.start()
        installLocalStatistics()
        AppTelemetry.install(analytics)
        // APP_START is tracked only after settings load. Then diagnostics flush every 300,000 ms
        // (5 × 60 × 1,000) until appScope is cancelled.
        appScope.launch {
            settings.awaitLoaded()
            analytics.track(AnalyticsEvent.APP_START)
            while (true) {
                delay(5 * 60 * 1_000L)
                analytics.flushDiagnostics()
            }
        }
        appScope.launch {
            // Starts one legacy import for each distinct owner and generation pair once auth is
            // initialized. Repeated states for the same pair start nothing new.
            auth.state
                .filter { it.initialized }
                .map { it.ownerId to it.ownerGeneration }
                .distinctUntilChanged()
                .collect { (ownerId, generation) ->
                    startLegacyImport(playbackStore.ownerKey(ownerId), generation)
                }
        }
        // Launched after the auth.state collectors. With Main.immediate on the main thread, those
        // collectors are already collecting when restore begins.
        appScope.launch { auth.restore() }
        // Reading the property builds the coordinator and its UserStateSync at startup. The value
        // itself is not used.
        positionSync
        appScope.launch {
            try {
                // Any failure to resume queued downloads is reported with a message that points
                // the user to the downloads screen.
                offlineStore.pumpQueue()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                errors.report("Не удалось восстановить очередь загрузок. Откройте «Скачанное».", cause)
            }
        }
    }
}
