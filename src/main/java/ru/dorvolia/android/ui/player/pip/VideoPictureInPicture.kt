/*
 * Keeps the activity's picture-in-picture parameters in step with the current player, and decides
 * when a playing video may enter picture-in-picture. start() registers lifecycle, mode-change and
 * user-leave listeners, then collects the playback flow while the activity is started. Parameters
 * are rebuilt whenever the player, its video size, the video bounds or the permission changes, and
 * identical parameters are not pushed again. Below Android 12 entry is requested on the user-leave
 * hint; from Android 12 the system enters on its own through the enabled flag. A video is paused
 * on stop after picture-in-picture, except during a configuration change.
 */
package ru.dorvolia.android.ui.player.pip

import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.os.Process
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import ru.dorvolia.android.player.PlaybackUiState

internal class VideoPictureInPicture(
    private val activity: ComponentActivity,
    private val playback: StateFlow<PlaybackUiState>,
    private val pauseVideo: () -> Unit
) : DefaultLifecycleObserver {
    /**
     * Compose state read by the UI; only the mode listener and onResume write it.
     */
    var inPictureInPicture by mutableStateOf(activity.isInPictureInPictureMode)
        private set
    /**
     * True from a requested or announced entry until the mode change arrives, so videoOnly
     * switches the UI to video before the window shrinks.
     */
    private var transitioning by mutableStateOf(false)
    /**
     * Cleared whenever a platform call throws; while false, updateParameters does nothing until
     * onResume checks the permission again.
     */
    private var available = false
    private var started = false
    /**
     * Lets onStop tell that the activity went through picture-in-picture, so it can pause the
     * video when that window is dismissed.
     */
    private var wasInPictureInPicture = activity.isInPictureInPictureMode
    private var videoBounds: Rect? = null
    /**
     * Null forces the next updateParameters call to push parameters.
     */
    private var lastParameters: Parameters? = null
    private var observedPlayer: Player? = null

    val videoOnly
        get() = inPictureInPicture || transitioning

    private val videoListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            updateParameters()
        }
    }

    private val modeListener = Consumer<PictureInPictureModeChangedInfo> {
        inPictureInPicture = it.isInPictureInPictureMode
        transitioning = false
        if (inPictureInPicture) {
            wasInPictureInPicture = true
        } else if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            wasInPictureInPicture = false
        }
    }

    /**
     * From Android 12 only transitioning is set here, because auto-enter is handled by
     * setAutoEnterEnabled in buildParameters.
     */
    private val leaveListener = Runnable {
        if (canEnter() && !activity.isInPictureInPictureMode) {
            transitioning = true
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    // A false return means the platform refused entry.
                    if (!activity.enterPictureInPictureMode(buildParameters())) transitioning = false
                } catch (_: RuntimeException) {
                    transitioning = false
                    available = false
                }
            }
        }
    }

    fun start() {
        // Repeated calls would register every listener twice.
        if (started) return
        started = true
        available = permissionAvailable()
        activity.lifecycle.addObserver(this)
        activity.addOnPictureInPictureModeChangedListener(modeListener)
        activity.addOnUserLeaveHintListener(leaveListener)
        activity.lifecycleScope.launch {
            // Collection stops below STARTED and restarts later. The identity check moves the size
            // listener only when the player instance changes.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                playback.collect { state ->
                    if (observedPlayer !== state.player) {
                        observedPlayer?.removeListener(videoListener)
                        observedPlayer = state.player
                        observedPlayer?.addListener(videoListener)
                    }
                    updateParameters()
                }
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        if (!activity.isInPictureInPictureMode) {
            inPictureInPicture = false
            transitioning = false
            wasInPictureInPicture = false
        }
        available = permissionAvailable()
        // Resume may follow a permission change, so the next push is forced.
        lastParameters = null
        updateParameters()
    }

    override fun onStop(owner: LifecycleOwner) {
        // A configuration change such as rotation stops the activity without ending playback.
        if (wasInPictureInPicture && !activity.isChangingConfigurations) {
            val current = playback.value.current
            if (current != null && current.isVideo) pauseVideo()
        }
        if (!activity.isInPictureInPictureMode) transitioning = false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        observedPlayer?.removeListener(videoListener)
        observedPlayer = null
        activity.removeOnPictureInPictureModeChangedListener(modeListener)
        activity.removeOnUserLeaveHintListener(leaveListener)
        activity.lifecycle.removeObserver(this)
    }

    fun onTransitionStarted() {
        val current = playback.value.current
        if (current != null && current.isVideo) transitioning = true
    }

    fun updateVideoBounds(bounds: Rect?) {
        // Bounds reported while only the video is shown are ignored, keeping the hint taken from
        // the full layout.
        if (videoOnly) return
        // An empty rect becomes null, so no source hint is set. The copy keeps later changes to
        // the caller's Rect out of the stored value.
        videoBounds = bounds?.takeUnless { it.isEmpty }?.let { Rect(it) }
        updateParameters()
    }

    private fun canEnter(): Boolean {
        val state = playback.value
        val player = state.player
        return available &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            shouldEnterVideoPip(
                state.current?.isVideo == true,
                player?.playWhenReady ?: state.playing,
                player?.playbackState ?: if (state.buffering) Player.STATE_BUFFERING
                else if (state.playing) Player.STATE_READY else Player.STATE_IDLE
            )
    }

    private fun updateParameters() {
        if (!available || activity.isFinishing || activity.isDestroyed) return
        val parameters = parameters()
        // Parameters is a data class, so this compares enabled, aspect ratio and bounds by value.
        if (parameters == lastParameters) return
        try {
            activity.setPictureInPictureParams(buildParameters(parameters))
            lastParameters = parameters
        } catch (_: RuntimeException) {
            available = false
            transitioning = false
        }
    }

    private fun parameters(): Parameters {
        val player = playback.value.player
        val size = player?.videoSize ?: VideoSize.UNKNOWN
        return Parameters(
            canEnter(),
            videoPipAspectRatio(size.width, size.height, size.pixelWidthHeightRatio),
            videoBounds
        )
    }

    /**
     * The default computes fresh parameters, as the user-leave path needs.
     */
    private fun buildParameters(parameters: Parameters = parameters()) =
        PictureInPictureParams.Builder()
            .setAspectRatio(parameters.aspectRatio)
            .apply { parameters.bounds?.let { setSourceRectHint(it) } }
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAutoEnterEnabled(parameters.enabled)
                    setSeamlessResizeEnabled(true)
                }
            }.build()

    /**
     * False if the device lacks the feature, the operation is not allowed, or a check throws;
     * MODE_DEFAULT counts as allowed.
     */
    private fun permissionAvailable() = try {
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            false
        } else {
            val appOps = activity.getSystemService(AppOpsManager::class.java)
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    activity.packageName
                )
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    activity.packageName
                )
            }
            mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_DEFAULT
        }
    } catch (_: RuntimeException) {
        false
    }

    private data class Parameters(
        val enabled: Boolean,
        val aspectRatio: Rational,
        val bounds: Rect?
    )
}
