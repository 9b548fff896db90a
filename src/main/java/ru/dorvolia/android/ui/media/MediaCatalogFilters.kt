/*
 * Builds the media catalog's header and its filter bottom sheet in Compose. MediaCatalogToolbar
 * draws the header row and, inside a category, a breadcrumb trail. Its filter button flips a
 * saveable flag, and that flag opens a sheet holding MediaCatalogFilterOptions, links to child
 * categories and a close button. Neither function changes MediaCatalogState. Every choice goes out
 * through a callback, and chip highlighting follows whatever state is passed back in on the next
 * composition.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.media.MediaCategoryPathItem
import ru.dorvolia.android.data.media.MediaSort
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Renders up to three rows of tappable chips from the given state. Each chip passes its own value
 * to its callback, and a chip is highlighted when that value equals the matching state field. The
 * side value sets the horizontal padding of the whole column.
 */
@Composable
fun MediaCatalogFilterOptions(
    state: MediaCatalogState,
    side: Dp,
    onSort: (MediaSort) -> Unit,
    onMaterial: (String) -> Unit,
    onCategoryType: (MediaView) -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = side),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The content-type row appears only inside a category. Without a categoryId, only the sort
        // row and possibly the material row are shown.
        if (state.categoryId != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The four views are listed explicitly in this order. The chip equal to
                // state.categoryType gets the gold background and onGold text.
                listOf(MediaView.ALL, MediaView.AUDIO, MediaView.VIDEO, MediaView.BOOK).forEach { value ->
                    Text(
                        value.title,
                        modifier = Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (value == state.categoryType) DorvoliaColors.gold else DorvoliaColors.surface)
                            .clickable { onCategoryType(value) }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        color = if (value == state.categoryType) DorvoliaColors.onGold else DorvoliaColors.ink,
                        fontSize = 11.sp
                    )
                }
            }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Chips come from MediaSort.entries in declaration order, so adding an enum constant
            // adds a chip with no change here.
            MediaSort.entries.forEach { value ->
                val selected = value == state.sort
                Text(
                    value.title,
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (selected) DorvoliaColors.goldSurface else DorvoliaColors.surface)
                        .clickable { onSort(value) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (selected) DorvoliaColors.goldInk else DorvoliaColors.muted,
                    fontSize = 11.sp
                )
            }
        }
        // The material row shows when the view is AUDIO or any category is open. For example, view
        // VIDEO with no categoryId hides it, while VIDEO inside a category shows it.
        if (state.view == MediaView.AUDIO || state.categoryId != null) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // The first item of each pair is the string passed to onMaterial and compared with
                // state.material. The second is the visible label. If state.material holds a
                // string outside these four keys, no material chip is highlighted.
                listOf("all" to "Всё", "lectures" to "Лекции", "audiobooks" to "Аудиокниги", "music" to "Музыка")
                    .forEach { (value, title) ->
                        Text(
                            title,
                            modifier = Modifier
                                .clip(RoundedCornerShape(9.dp))
                                .background(if (value == state.material) DorvoliaColors.softSurface else DorvoliaColors.surface)
                                .clickable { onMaterial(value) }
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            color = DorvoliaColors.ink,
                            fontSize = 11.sp
                        )
                    }
            }
        }
    }
}

/**
 * Draws the catalog header and owns the open or closed flag of the filter sheet. All filter and
 * navigation choices are forwarded to the caller. The navigation callbacks default to doing
 * nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaCatalogToolbar(
    state: MediaCatalogState,
    side: Dp,
    onBack: () -> Unit,
    onSort: (MediaSort) -> Unit,
    onMaterial: (String) -> Unit,
    onCategoryType: (MediaView) -> Unit,
    onCategory: (MediaCategory) -> Unit = {},
    onMedia: () -> Unit = {},
    onCatalog: () -> Unit = {}
) {
    // The flag is keyed on categoryId, authorId and view. When any of them changes, the flag is
    // recreated as false, so the sheet closes on navigation. With no change, rememberSaveable
    // keeps the sheet open across configuration changes.
    val showFilters = rememberSaveable(state.categoryId, state.authorId, state.view) { mutableStateOf(false) }
    Column(modifier = Modifier.padding(horizontal = side)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title is chosen in this order: a fixed label in author mode, then the category
            // title, then the view title. For example, with no authorId, no category and view
            // AUDIO, it shows AUDIO's title.
            Text(
                if (state.authorId != null) "Произведения"
                else state.category?.title ?: state.view.title,
                modifier = Modifier
                    .weight(1f)
                    .testTag("catalog-title"),
                color = DorvoliaColors.ink,
                fontFamily = dorvoliaSerif,
                fontSize = 24.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The total count is drawn only when it is not null. A zero total still shows "0".
            state.total?.let { Text(it.toString(), color = DorvoliaColors.muted, fontSize = 12.sp) }
            // In author mode the filter button is omitted, so the sheet cannot be opened there.
            if (state.authorId == null) {
                IconButton(
                    onClick = { showFilters.value = true },
                    modifier = Modifier.testTag("catalog-filters")
                ) {
                    Icon(Icons.Default.Tune, contentDescription = "Фильтры", tint = DorvoliaColors.goldInk)
                }
            }
        }
        if (state.categoryId != null && state.authorId == null) {
            // Без пути категории показывает только текущую категорию.
            val path = state.categoryPath.ifEmpty {
                // If both the path and the category are missing, an empty list is passed to the
                // breadcrumbs.
                state.category?.let { listOf(MediaCategoryPathItem(it.id, it.title)) }.orEmpty()
            }
            // Tapping a breadcrumb builds a MediaCategory from only the item's id and title. Its
            // other fields are null and its child list is empty.
            MediaCatalogBreadcrumbs(
                path = path,
                onMedia = onMedia,
                onCatalog = onCatalog,
                onCategory = { item ->
                    onCategory(MediaCategory(item.id, item.title, null, null, emptyList()))
                }
            )
        }
    }
    // The sheet is in the composition only while the flag is true. The dismiss handler and both
    // buttons below clear the flag to remove it.
    if (showFilters.value) {
        // Показывает фильтры каталога в общем bottom sheet приложения.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        AppBottomSheet(
            onDismissRequest = { showFilters.value = false },
            sheetState = sheetState,
            scrimColor = DorvoliaColors.sheetScrim,
            containerColor = DorvoliaColors.surface
        ) {
            // Content is capped at 620dp tall and scrolls beyond that. The 28dp bottom padding
            // keeps the last button clear of the sheet edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 620.dp)
                    .testTag("catalog-filter-options"),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Text(
                        "Фильтры",
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = DorvoliaColors.ink,
                        fontFamily = dorvoliaSerif,
                        fontSize = 22.sp
                    )
                }
                item {
                    // The 20dp side padding lines the chip rows up with the 20dp-padded headings
                    // in this sheet.
                    MediaCatalogFilterOptions(
                        state = state,
                        side = 20.dp,
                        onSort = onSort,
                        onMaterial = onMaterial,
                        onCategoryType = onCategoryType
                    )
                }
                // The "Каталог" heading and the child links are emitted only when there are child
                // categories, so an empty list leaves no stray heading.
                if (state.childCategories.isNotEmpty()) {
                    item {
                        Text(
                            "Каталог",
                            modifier = Modifier.padding(horizontal = 20.dp),
                            color = DorvoliaColors.muted,
                            fontSize = 12.sp
                        )
                    }
                    // Items are keyed by category id. LazyColumn rejects duplicate keys, so ids in
                    // childCategories must be unique.
                    items(state.childCategories, key = { it.id }) { category ->
                        // Выбор дочерней категории закрывает фильтры.
                        TextButton(
                            onClick = {
                                showFilters.value = false
                                onCategory(category)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp)
                        ) {
                            Text(category.title, modifier = Modifier.fillMaxWidth(), color = DorvoliaColors.ink)
                        }
                    }
                }
                item {
                    // This button only closes the sheet. Each chip tap has already gone out
                    // through its callback, so there are no pending changes to apply.
                    TextButton(
                        onClick = { showFilters.value = false },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Готово", color = DorvoliaColors.goldInk, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
