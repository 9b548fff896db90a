/*
 * Maps a trimmed, lowercased button label to an in-app action token, otherwise returning url.
 */
package ru.dorvolia.android.ui.home

fun materialSlideAction(label: String, url: String): String {
    return when (label.trim().lowercase()) {
        "читать" -> "@read"
        "слушать" -> "@play:audio"
        "смотреть" -> "@play:video"
        "открыть", "открыть материал", "подробнее" -> "@work"
        else -> url
    }
}
