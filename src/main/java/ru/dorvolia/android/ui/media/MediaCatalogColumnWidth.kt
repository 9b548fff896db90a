/*
 * Limits a column to the viewport or catalog width, then fills it.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * widthIn comes before fillMaxWidth so filling stops at the cap.
 */
internal fun Modifier.mediaCatalogColumnWidth(
    topicDetail: Boolean,
    viewport: Dp,
    catalog: Dp,
): Modifier = widthIn(
    max = if (topicDetail) viewport else catalog,
).fillMaxWidth()
