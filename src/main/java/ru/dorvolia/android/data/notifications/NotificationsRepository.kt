/*
 * Coordinates push notifications for the app. It keeps settings and a local message database,
 * registers the installation and sends receipts through NotificationsApi, and decides whether an
 * incoming message is shown. Incoming pushes pass through receive, images arrive later via
 * imageReady and taps go through opened; all three hold receiveLock, so database marks and shown
 * notifications change in step. Each of these paths queues a sync, which registers the
 * installation and then drains pending receipts in batches of 20. start watches settings and keeps
 * the background jobs scheduled.
 */
package ru.dorvolia.android.data.notifications

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import android.content.Context
import android.graphics.Bitmap
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsPush
import ru.dorvolia.analytics.AnalyticsPushSource
import ru.dorvolia.analytics.AnalyticsPushType
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.network.ApiResult

/**
 * Suspends until a Play Services Task completes, resuming with its result or its exception. The
 * listener runs on whichever thread completes the task, and a completion that arrives after
 * cancellation is ignored. A failed task with no exception becomes an IllegalStateException.
 */
suspend fun <T> Task<T>.awaitPushTask(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener(Executor { it.run() }, OnCompleteListener { task ->
        if (!continuation.isActive) return@OnCompleteListener
        if (task.isSuccessful) continuation.resume(task.result)
        else continuation.resumeWithException(
            task.exception ?: IllegalStateException("Ошибка регистрации уведомлений"),
        )
    })
}

class NotificationsRepository(
    private val context: Context,
    private val scope: CoroutineScope,
    private val api: NotificationsApi = NotificationsApi(),
    private val awaitAnalytics: suspend () -> Unit = {},
    private val reportAnalytics: (AnalyticsEvent, AnalyticsProperties) -> Unit = AppTelemetry::track,
) {
    val settings = PushSettingsStore(context, scope)
    internal val db by lazy { NotificationDatabase.open(context) }
    // A getter, so each use asks db for its dao; the database itself opens lazily on first access.
    internal val dao get() = db.notifications()
    private val registerLock = Mutex()
    private val receiveLock = Mutex()
    // Computed once: true when a Firebase app already exists or initializeApp returns one. Any
    // exception during setup counts as not configured.
    val configured: Boolean by lazy {
        try {
            FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null
        } catch (e: Exception) {
            false
        }
    }
    private val mutableSystemPermission = MutableStateFlow(systemAllowed())
    val systemPermission: StateFlow<Boolean> = mutableSystemPermission.asStateFlow()

    // A limit of 0 or below is raised to 1.
    fun messages(limit: Int): Flow<List<AppNotification>> = dao.observe(limit.coerceAtLeast(1))

    fun systemAllowed(): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    suspend fun refreshSystemPermission() {
        val allowed = systemAllowed()
        val changed = mutableSystemPermission.value != allowed
        mutableSystemPermission.value = allowed
        settings.applySystemPermission(allowed)
        // A changed permission syncs with configurationChanged, so the new state follows any
        // queued sync. Otherwise a sync is requested only when the user enabled pushes or an fid
        // already exists.
        if (changed || settings.state.value.enabled || settings.state.value.fid != null) requestSync(changed)
    }

    fun start() {
        scope.launch {
            try {
                settings.identity()
                refreshSystemPermission()
                // collect does not return while scope is active. For each settings emission it
                // sets Firebase auto-init when configured and, if pushes are enabled or an fid
                // exists, re-queues the sync and makes sure the periodic job exists. Any error
                // other than cancellation ends the loop silently.
                settings.state.collect { preferences ->
                    if (configured) FirebaseMessaging.getInstance().isAutoInitEnabled = preferences.enabled && systemAllowed()
                    if (preferences.enabled || preferences.fid != null) {
                        NotificationSyncWorker.enqueue(context, true)
                        NotificationSyncWorker.periodic(context)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }

    fun requestSync(configurationChanged: Boolean = false) {
        NotificationSyncWorker.enqueue(context, configurationChanged)
    }

    private fun failure() = ApiResult.Failure("Не удалось обновить уведомления. Попробуйте ещё раз.")

    private fun forNotifications(result: ApiResult.Failure) = when (result.statusCode) {
        // Authorization and conflict codes get a registration-specific message; other failures
        // pass through unchanged.
        401, 403, 409 -> result.copy("Не удалось зарегистрировать уведомления на этом устройстве.")
        else -> result
    }

    suspend fun sync(): ApiResult<Unit> = withContext(Dispatchers.IO) { syncNotifications() }

    /**
     * Registers this installation with its current preferences, then reports the receipts and
     * openings the server has not confirmed yet, in batches of 20.
     */
    private suspend fun syncNotifications(): ApiResult<Unit> = try {
        var identity = settings.identity()
        // The Firebase installation id is asked for only while pushes can be shown.
        if (configured && identity.fid == null && identity.enabled && systemAllowed()) {
            // The new fid is stored and the state re-read, so the registration below sends it.
            settings.fid(FirebaseInstallations.getInstance().id.awaitPushTask())
            identity = settings.state.value
        }
        when (val registered = api.register(identity, systemAllowed())) {
            is ApiResult.Failure -> forNotifications(registered)
            is ApiResult.Success -> acknowledgeReceipts(identity)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        failure()
    }

    private suspend fun acknowledgeReceipts(identity: PushSettings): ApiResult<Unit> {
        while (true) {
            // The loop ends only when receipts returns an empty list. A failed batch returns at
            // once, and its rows stay pending for the next sync.
            val batch = dao.receipts(20)
            if (batch.isEmpty()) return ApiResult.Success(Unit)
            when (val sent = api.acknowledge(identity, batch)) {
                is ApiResult.Failure -> return forNotifications(sent)
                is ApiResult.Success -> batch.forEach { message ->
                    if (message.receivedPending) dao.receivedAcknowledged(message.id)
                    if (message.openedPending) dao.openedAcknowledged(message.id)
                }
            }
        }
    }

    suspend fun refresh(before: Long? = null): ApiResult<Long?> = withContext(Dispatchers.IO) {
        try {
            // Registration and receipts go first, and if they fail that failure is returned
            // without fetching messages.
            sync().let { if (it is ApiResult.Failure) return@withContext it }
            val identity = settings.identity()
            val response = when (val outcome = api.messages(identity, before)) {
                is ApiResult.Success -> outcome.value
                is ApiResult.Failure -> return@withContext forNotifications(outcome)
            }
            val data = response.optJSONObject("data") ?: return@withContext ApiResult.Failure(
                "Не удалось прочитать список уведомлений.",
            )
            val items = data.optJSONArray("items") ?: return@withContext ApiResult.Failure(
                "Не удалось прочитать список уведомлений.",
            )
            for (index in 0 until items.length()) {
                // Entries that are not objects or that fail parsing are skipped, so one bad item
                // does not fail the page.
                val item = items.optJSONObject(index) ?: continue
                val notification = NotificationParser.fromJson(item) ?: continue
                dao.save(notification)
            }
            // optLong gives 0 for a missing next, which becomes null, meaning there is no further
            // cursor. A next of 1234 is returned for use as before in the following call.
            ApiResult.Success(data.optLong("next").takeIf { it > 0L })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Failure("Не удалось обновить историю уведомлений.")
        }
    }

    suspend fun receive(message: AppNotification) = withContext(Dispatchers.IO) {
        // awaitAnalytics runs before the lock, so waiting for analytics does not block other
        // holders of receiveLock.
        awaitAnalytics()
        receiveLock.withLock {
            val identity = settings.identity()
            dao.save(message)
            val now = System.currentTimeMillis()
            // Only the call that wins the claim posts the notification, so a duplicate delivery
            // never shows it twice. The claim is taken before the receipt below, because it only
            // succeeds on a row not yet marked received.
            val claimed = now < message.expiresAt &&
                identity.accepts(message.category) &&
                systemAllowed() &&
                EditorialNotifications.channelEnabled(context, message.category) &&
                dao.claimNotification(message.id) != 0
            // PUSH_RECEIVED is reported only when this call changed the row, so a repeated
            // delivery is not counted twice.
            if (dao.received(message.id, System.currentTimeMillis()) != 0) {
                telemetry(AnalyticsEvent.PUSH_RECEIVED, message)
            }
            // Because && stops at the first false, claimNotification ran only for an unexpired
            // message whose category is accepted and whose system and channel settings both allow
            // it.
            if (claimed) {
                try {
                    // A SecurityException from posting is swallowed: PUSH_SHOWN is skipped, but
                    // the image job is still queued.
                    EditorialNotifications.show(context, message)
                    telemetry(AnalyticsEvent.PUSH_SHOWN, message)
                } catch (e: SecurityException) {
                }
                if (message.imageUrl != null) NotificationImageWorker.enqueue(context, message.id)
            }
        }
        // Runs outside the lock and queues a sync with KEEP, which will report this receipt.
        requestSync()
    }

    suspend fun imageReady(id: Long, image: Bitmap) {
        receiveLock.withLock {
            val message = dao.get(id) ?: return
            // The image is dropped when the message was already read, was never shown, or its
            // category has since been turned off.
            if (message.readAt != null || !message.notified || !settings.state.value.accepts(message.category)) return
            // Only a notification still on screen is reposted, so a late image does not bring back
            // a dismissed one.
            if (systemAllowed() && EditorialNotifications.isActive(context, id)) {
                EditorialNotifications.show(context, message, image)
            }
        }
    }

    // Launched in scope, with errors other than cancellation swallowed; the returned Job lets a
    // caller wait for it.
    fun opened(id: Long, source: AnalyticsPushSource = AnalyticsPushSource.HISTORY): Job = scope.launch(Dispatchers.IO) {
        try {
            awaitAnalytics()
            receiveLock.withLock {
                val message = dao.get(id)
                // opened returns non-zero only on the first opening, so PUSH_OPENED fires once per
                // message.
                if (message != null && dao.opened(id, System.currentTimeMillis()) != 0) {
                    telemetry(AnalyticsEvent.PUSH_OPENED, message, source)
                }
                // The shown notification is cancelled even when the message row is missing.
                EditorialNotifications.cancel(context, id)
            }
            requestSync()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    private fun telemetry(
        event: AnalyticsEvent,
        message: AppNotification,
        source: AnalyticsPushSource? = null,
    ) {
        // Categories outside the three known ones send no event.
        val type = when (message.category) {
            "fund" -> AnalyticsPushType.FUND
            "media" -> AnalyticsPushType.MEDIA
            "announcements" -> AnalyticsPushType.ANNOUNCEMENTS
            else -> return
        }
        // Analytics failures must not break notification handling.
        try {
            reportAnalytics(
                event,
                AnalyticsProperties(
                    push = AnalyticsPush(
                        id = message.id,
                        type = type,
                        title = message.title,
                        source = source,
                    ),
                ),
            )
        } catch (e: Exception) {
        } catch (e: LinkageError) {
        }
    }
}
