/*
 * Maps a video size to a picture-in-picture aspect ratio and decides whether playback qualifies
 * for entry.
 */
package ru.dorvolia.android.ui.player.pip

import android.util.Rational

import androidx.media3.common.Player

import kotlin.math.roundToInt

internal fun videoPipAspectRatio(width: Int, height: Int, pixelRatio: Float = 1f): Rational {
    if (
        width <= 0 ||
        height <= 0 ||
        !pixelRatio.isFinite() ||
        pixelRatio <= 0f
    ) {
        // Unknown or invalid sizes fall back to 16:9.
        return Rational(16, 9)
    }
    // A 1920x1080 video at pixel ratio 1 gives 1.7778, returned as 17778/10000. Ratios outside
    // 100:239 to 239:100 are clamped.
    val ratio = width * pixelRatio.toDouble() / height
    return when {
        ratio <= 100.0 / 239.0 -> Rational(100, 239)
        ratio >= 2.39 -> Rational(239, 100)
        else -> Rational(
            (ratio * 10_000).roundToInt().coerceIn(4185, 23900),
            10_000
        )
    }
}

internal fun shouldEnterVideoPip(
    isVideo: Boolean,
    playWhenReady: Boolean,
    playbackState: Int
) = isVideo && playWhenReady && (
    playbackState == Player.STATE_READY ||
    playbackState == Player.STATE_BUFFERING
)
