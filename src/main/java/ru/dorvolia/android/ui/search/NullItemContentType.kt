/*
 * A content-type function that returns null for any item.
 */
package ru.dorvolia.android.ui.search

object NullItemContentType: (Any?) -> Nothing?{

            override fun invoke(p1: Any?): Nothing? {return null}
        }
