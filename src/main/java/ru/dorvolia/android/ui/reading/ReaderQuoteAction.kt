/*
 * Declares a singleton object with no members of its own.
 */
package ru.dorvolia.android.ui.reading

object ReaderQuoteAction
