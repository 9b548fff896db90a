/*
 * Bundles an AnnotatedString with a list of integer pairs and has no behaviour of its own.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.ui.text.AnnotatedString

data class JoinedBibleText(
    val annotated: AnnotatedString,
    val offsets: List<Pair<Int, Int>>,
)
