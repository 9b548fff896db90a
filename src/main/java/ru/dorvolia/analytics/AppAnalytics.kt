/*
 * Gates every analytics call on a user preference, the build flag and a sticky failure flag.
 * Normal events go straight to the driver. Error events become diagnostic records, which are
 * buffered through a dispatcher and flushed to the driver at most once every five minutes. Public
 * methods share state under the instance monitor. Dispatched tasks take that lock again and
 * compare an epoch, so that work queued before a clear is dropped. configureDiagnostics must run
 * before the first enabling setEnabled call, because that call activates the driver.
 */
package ru.dorvolia.analytics

/**
 * Единая точка отправки событий аналитики.
 */
class AppAnalytics(
    private val driver: AnalyticsDriver,
    private val allowedInBuild: Boolean,
    private val debug: Boolean = false,
    private val monotonicMillis: () -> Long = {
        System.nanoTime() / 1_000_000L
    },
) {
    private var enabled = false

    // До вызова configureDiagnostics буфер диагностики хранится только в памяти.
    private var diagnostics =
        DiagnosticBuffer(MemoryDiagnosticJournal(), "test")
    private var diagnosticDispatch: (() -> Unit) -> Unit = {
        it()
    }
    // Incremented by each clear. Pending tasks that captured an older value do nothing.
    private var diagnosticEpoch = 0L
    // Set at construction, so the first flush waits five minutes after construction or after
    // enabling.
    private var lastDiagnosticFlush = monotonicMillis()

    /**
     * Подключает постоянный журнал диагностики и исполнитель задач.
     * Допустимо только до активации SDK.
     */
    @Synchronized
    internal fun configureDiagnostics(
        journal: DiagnosticJournal,
        release: String,
        dispatch: (() -> Unit) -> Unit,
    ) {
        // Runs outside safely, so the IllegalStateException reaches the caller once the driver has
        // been activated.
        check(!activated)
        diagnostics = DiagnosticBuffer(journal, release)
        diagnosticDispatch = dispatch
    }

    // Nothing ever resets this flag, so after any failure setEnabled(true) computes false for
    // good.
    private var failed = false
    private var activated = false
    private var preferenceLoaded = false
    private var currentScreen:
        ru.dorvolia.analytics.AnalyticsScreen? = null

    @Synchronized
    fun setEnabled(value: Boolean) = safely {
        // For example, allowedInBuild=true, value=true and failed=false give true. Any false input
        // gives false.
        val next = allowedInBuild && value && !failed
        val firstLoad = !preferenceLoaded
        preferenceLoaded = true
        if (next == enabled) {
            // On the first call with the preference off, state is unchanged, but buffered
            // diagnostics left from earlier runs are still wiped.
            if (firstLoad && !next) {
                // При первой загрузке выключенной настройки очищаем
                // диагностику, оставшуюся от прошлых запусков.
                clearDiagnostics()
            }
            return@safely
        }
        // The driver is activated lazily and only once, so it is never activated unless analytics
        // is enabled at some point.
        if (next && !activated) {
            driver.activate()
            activated = true
        }
        if (activated) driver.setSendingEnabled(next)
        enabled = next
        if (!next) {
            clearDiagnostics()
        } else {
            // Restarts the five-minute flush timer from the moment of enabling.
            lastDiagnosticFlush = monotonicMillis()
        }
    }

    /**
     * Отправляет событие; по умолчанию без параметров. Ошибочные события
     * уходят в диагностический буфер, а не напрямую в драйвер.
     */
    @Synchronized
    fun track(
        event: AnalyticsEvent,
        properties: AnalyticsProperties = AnalyticsProperties(),
    ) = safely {
        if (!enabled || failed) return@safely
        // Remembers the last screen so later diagnostics can be tagged with it through withScreen.
        if (event == AnalyticsEvent.SCREEN_VIEW) {
            currentScreen = properties.screen
        }
        if (
            event == AnalyticsEvent.UI_ERROR ||
            event == AnalyticsEvent.API_FAILURE ||
            event == AnalyticsEvent.PLAYER_ERROR
        ) {
            val operation = when (event) {
                AnalyticsEvent.API_FAILURE ->
                    DiagnosticOperation.API_REQUEST
                AnalyticsEvent.PLAYER_ERROR ->
                    DiagnosticOperation.PLAYER
                else -> DiagnosticOperation.UI_REPORT
            }
            diagnostic(AnalyticsDiagnostic.capture(operation, properties = properties))
            return@safely
        }
        // True only for the three push events. The flag is passed into properties.attributes.
        val notification = event in setOf(
            AnalyticsEvent.PUSH_RECEIVED,
            AnalyticsEvent.PUSH_SHOWN,
            AnalyticsEvent.PUSH_OPENED,
        )
        // Keys added on the right override any keys with the same name that come from the
        // properties.
        driver.report(
            name = event.reportName,
            attributes = properties.attributes(notification) + mapOf(
                "schema_version" to 1,
                "build_type" to if (debug) "debug" else "release",
            ),
        )
    }

    /**
     * Ставит диагностическую запись в буфер через diagnosticDispatch, если
     * аналитика включена. Запись отбрасывается, если буфер успели очистить.
     */
    @Synchronized
    fun diagnostic(value: AnalyticsDiagnostic) = safely {
        if (!enabled || failed) return@safely
        // The epoch is read under the lock before dispatch. The task compares it later, possibly
        // on another thread.
        val epoch = diagnosticEpoch
        val diagnostic = value.withScreen(currentScreen)
        // With the default dispatcher the task runs inline. The monitor is reentrant, so the
        // nested synchronized block does not deadlock.
        diagnosticDispatch {
            synchronized(this) {
                if (!enabled || failed || epoch != diagnosticEpoch) return@synchronized
                // The timestamp is wall-clock time when the task runs, not when the record was
                // captured.
                safely { diagnostics.offer(diagnostic, System.currentTimeMillis()) }
            }
        }
    }

    @Synchronized
    fun flushDiagnostics() = safely {
        // Throttle of 300000 ms. A last flush at 1000 and a current time of 200000 give a gap of
        // 199000, so the call is skipped.
        if (!enabled || failed || monotonicMillis() - lastDiagnosticFlush < 300_000L) {
            return@safely
        }
        // Updated before dispatch, so even a flush dropped by the epoch check counts toward the
        // five-minute wait.
        lastDiagnosticFlush = monotonicMillis()
        val epoch = diagnosticEpoch
        diagnosticDispatch {
            synchronized(this) {
                if (!enabled || failed || epoch != diagnosticEpoch) return@synchronized
                safely {
                    // Flushed records get build_type only, without schema_version.
                    diagnostics.flush { name, attributes ->
                        driver.report(
                            name,
                            attributes + mapOf(
                                "build_type" to if (debug) "debug" else "release",
                            ),
                        )
                    }
                }
            }
        }
    }

    private fun clearDiagnostics() {
        // Bumping the epoch first makes already-queued offer and flush tasks skip their work. The
        // clear itself is unconditional.
        diagnosticEpoch += 1L
        diagnosticDispatch { synchronized(this) { diagnostics.clear() } }
    }

    // Любой сбой, включая LinkageError, отключает аналитику.
    private fun safely(block: () -> Unit) {
        // Catches Exception and LinkageError only. Other Errors propagate.
        try {
            block()
        } catch (_: Exception) {
            disableAfterFailure()
        } catch (_: LinkageError) {
            disableAfterFailure()
        }
    }

    /**
     * Отключает аналитику после сбоя и пытается остановить отправку в SDK.
     */
    private fun disableAfterFailure() {
        // The state is marked failed before touching the driver, so it stays disabled even if
        // stopping the driver throws.
        failed = true
        enabled = false
        try {
            if (activated) driver.setSendingEnabled(false)
        } catch (_: Exception) {
        } catch (_: LinkageError) {
        }
    }
}
