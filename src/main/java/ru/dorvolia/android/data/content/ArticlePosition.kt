/*
 * A reading position within an article, stamped at creation.
 */
package ru.dorvolia.android.data.content

data class ArticlePosition(val index: Int, val offset: Int, val savedAt: Long = System.currentTimeMillis(), val progress: Float = 0f)
