/*
 * Decides whether decorative animations should run, based on device memory, battery saver and the
 * system animator setting. detectMotionPolicy reads platform services and passes their values to
 * chooseMotionPolicy, which makes the decision. rememberAppMotionPolicy keeps that result in
 * Compose state, re-detects it on each activity resume and on each change of the in-app
 * reduceMotion setting, and then masks it with that setting.
 */
@file:JvmName("AppMotionPolicyKt")

package ru.dorvolia.android.ui.motion

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dorvolia.android.DorvoliaApplication

data class AppMotionPolicy(
    val decorative: Boolean,
)

/**
 * Without a provider, readers get decorative motion enabled.
 */
val LocalAppMotionPolicy = staticCompositionLocalOf { AppMotionPolicy(decorative = true) }

fun chooseMotionPolicy(
    lowRamDevice: Boolean,
    totalRamBytes: Long?,
    appHeapMb: Int?,
    powerSaveMode: Boolean,
    systemAnimationsEnabled: Boolean,
): AppMotionPolicy {
    // Null or non-positive values count as unknown rather than reduced; e.g. a memoryClass of 128
    // is reduced and 192 is not, while 2 GiB of total RAM is reduced and 4 GiB is not.
    val reducedHeap = appHeapMb != null && appHeapMb > 0 && appHeapMb <= ReducedAppHeapMb
    val reducedRam = totalRamBytes != null && totalRamBytes > 0 && totalRamBytes < ReducedDeviceRamBytes
    // Any one memory signal is enough to turn decorative motion off.
    val reducedRuntime = lowRamDevice || reducedHeap || reducedRam
    return AppMotionPolicy(
        decorative = !reducedRuntime && !powerSaveMode && systemAnimationsEnabled,
    )
}

private fun detectMotionPolicy(context: Context): AppMotionPolicy = try {
    val activityManager = context.getSystemService(ActivityManager::class.java)
    // If the activity manager is missing, totalMem keeps its default of 0, which becomes null
    // below.
    val memoryInfo = ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
    val powerManager = context.getSystemService(PowerManager::class.java)
    chooseMotionPolicy(
        lowRamDevice = activityManager?.isLowRamDevice == true,
        totalRamBytes = memoryInfo.totalMem.takeIf { it > 0 },
        appHeapMb = activityManager?.memoryClass,
        powerSaveMode = powerManager?.isPowerSaveMode == true,
        systemAnimationsEnabled = ValueAnimator.areAnimatorsEnabled(),
    )
} catch (_: Exception) {
    // Any failure while querying services falls back to the reduced policy.
    AppMotionPolicy(decorative = false)
}

@Composable
fun rememberAppMotionPolicy(): AppMotionPolicy {
    val appContext = LocalContext.current.applicationContext
    val app = appContext as DorvoliaApplication
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Detection runs once per application instance; later refreshes write into this state.
    val runtimePolicy = remember(app) { mutableStateOf(detectMotionPolicy(appContext)) }

    // Re-read volatile runtime inputs when the in-app override flips and when the activity resumes.
    LaunchedEffect(settings.reduceMotion) {
        runtimePolicy.value = detectMotionPolicy(appContext)
    }
    DisposableEffect(appContext, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                runtimePolicy.value = detectMotionPolicy(appContext)
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer stops resume callbacks once the effect leaves composition or
            // its keys change.
            lifecycle.removeObserver(observer)
        }
    }

    // The in-app setting can only turn motion off, never force it on.
    return runtimePolicy.value.copy(
        decorative = runtimePolicy.value.decorative && !settings.reduceMotion,
    )
}

private const val ReducedAppHeapMb = 128

private const val ReducedDeviceRamBytes = 3L * 1024L * 1024L * 1024L
