/*
 * Lists the history categories; the kind string in HistoryRecord must match one of these names
 * exactly.
 */
package ru.dorvolia.android.data.history

enum class HistoryKind {
    SECTION,
    LINK,
    WORK,
    ARTICLE,
    CAMPAIGN,
    BOOK,
    AUDIO,
    VIDEO,
    BIBLE,
    DONATION,
}
