/*
 * Names the three actions a tap in the reader can trigger.
 */
package ru.dorvolia.android.data.reading

enum class ReaderTapAction {
    PREVIOUS,
    MENU,
    NEXT,
}
