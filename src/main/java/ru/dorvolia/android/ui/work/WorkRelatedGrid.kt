/*
 * Appends cards to a lazy list as one heading item followed by rows sized by the layout's column
 * count, each row drawn by MediaGridRow.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.media.MediaCatalogCard
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.media.MediaGridRow
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/** Сетка связанных материалов: заголовок и строки карточек по числу колонок макета. */
internal fun LazyListScope.workRelatedGrid(
    title: String,
    cards: List<MediaCatalogCard>,
    layout: HomeLayout,
    key: String,
    onWork: (Long) -> Unit,
    onAction: (MediaCatalogCard, HomeContentAction) -> Unit,
) {
    // Empty input emits nothing, so no heading is left standing alone.
    if (cards.isEmpty()) return
    item(key = "$key:heading") {
        Text(title, color = DorvoliaColors.ink, fontSize = 23.sp, fontFamily = dorvoliaSerif)
    }
    // chunked needs a positive count; seven cards at three columns give rows of three, three and
    // one.
    val rows = cards.chunked(layout.mediaGridColumns)
    // Each key joins the given prefix with the row's first card id, so keys stay distinct as long
    // as those ids do.
    items(rows, key = { row -> "$key:row:${row.first().id}" }) { row ->
        MediaGridRow(
            cards = row,
            layout = layout,
            onWork = onWork,
            onAction = onAction,
        )
    }
}
