/*
 * Declares ReaderHighlightAction as an internal singleton object with no members.
 */
package ru.dorvolia.android.ui.reading

internal object ReaderHighlightAction
