/*
 * A function that ignores its argument and always returns null.
 */
package ru.dorvolia.android.ui.reading

object ReaderAnnotationBookNullKey : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
