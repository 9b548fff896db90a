package ru.dorvolia.android.data.update

/**
 * A published APK newer than the installed one; sha256 is the hex digest the download must match.
 */
data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val required: Boolean,
    val url: String,
    val sha256: String,
)
