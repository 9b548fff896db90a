/*
 * Content-type function that returns null for every home feed row.
 */
package ru.dorvolia.android.ui.home

object NullContentType : kotlin.jvm.functions.Function1<HomeFeedRow, Nothing?> {
    override fun invoke(p1: HomeFeedRow): Nothing? = null
}
