/*
 * Pairs a title with three nullable targets: url, path and nativeAction.
 */
package ru.dorvolia.android.data.home

data class HomeAction(
    val title: String,
    val url: String?,
    val path: String?,
    val nativeAction: String?
)
