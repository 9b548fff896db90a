/*
 * Works out how much longer the splash must stay to reach a minimum duration.
 */
package ru.dorvolia.android

internal const val splashMinimumDurationMillis = 3000L
internal const val splashReducedDurationMillis = 900L

internal fun remainingSplashMillis(
    startedAt: Long,
    now: Long,
    minimumMillis: Long = splashMinimumDurationMillis,
): Long {
    // A clock earlier than startedAt counts as nothing elapsed, so 3000 minus 1200 elapsed leaves
    // 1800.
    val elapsed = (now - startedAt).coerceAtLeast(0L)
    return (minimumMillis - elapsed).coerceAtLeast(0L)
}
