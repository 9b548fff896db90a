/*
 * Builds the media directory's navigation controls: category link groups, subcategory link rails,
 * a dropdown for choosing author order, and an icon for each media view. The category composables
 * wrap MediaCategory lists and hand them to shared directory and rail components, with ids as
 * identifiers and titles as labels. The sort menu keeps only its open or closed flag locally and
 * reports the chosen MediaAuthorSort to the caller, who holds the selection.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.media.MediaAuthorSort
import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.media.MediaView
import ru.dorvolia.android.ui.components.TextLinkRail
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Passes the id and children accessors to the shared visibleMediaDirectoryEntries, so the expanded
 * set is matched against MediaCategory.id values; which rows are visible is decided there.
 */
fun visibleCategoryRows(
    categories: List<MediaCategory>,
    expanded: Set<Long>
): List<MediaDirectoryEntry<MediaCategory>> =
    visibleMediaDirectoryEntries(categories, expanded, MediaCategory::id, MediaCategory::children)

@Composable
fun MediaCategoryLinks(
    categories: List<MediaCategory>,
    expanded: Set<Long>,
    side: Dp,
    onOpen: (MediaCategory) -> Unit,
    onToggle: (MediaCategory) -> Unit
) {
    // Keyed on categories, so the wrapper list is rebuilt only when a different list arrives, not
    // on every recomposition; each top-level category becomes one entry with an empty second
    // argument.
    val rows = remember(categories) { categories.map { MediaDirectoryEntry(it, emptyList()) } }
    // The expanded set, the children accessor and anchorChildren = true are passed through, so
    // nesting and expansion are handled by MediaDirectoryLinkGroups.
    MediaDirectoryLinkGroups(rows, side, expanded, MediaCategory::id, MediaCategory::title, MediaCategory::children, onOpen, onToggle, anchorChildren = true)
}

@Composable
fun MediaSubcategoryLinks(
    categories: List<MediaCategory>,
    side: Dp,
    onOpen: (MediaCategory) -> Unit
) {
    // Each link gets the category id converted to a string alongside its title, drawn at a fixed
    // 18 sp.
    TextLinkRail(categories, { it.id.toString() }, MediaCategory::title, side, onOpen, fontSize = 18.sp)
}

@Composable
fun MediaAuthorSortMenu(
    selected: MediaAuthorSort,
    side: Dp,
    onChange: (MediaAuthorSort) -> Unit
) {
    // Only the open state lives here; the selected sort comes from the caller, so the label
    // changes only once onChange leads to a new selected value.
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = side)) {
        TextButton(
            onClick = { expanded = true },
            contentPadding = PaddingValues(0.dp)
        ) {
            Icon(
                Icons.Default.Sort,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = DorvoliaColors.goldInk
            )
            Spacer(Modifier.width(8.dp))
            Text(selected.title, color = DorvoliaColors.ink)
            // Only the dropdown arrow carries a content description; the sort icon beside the
            // label has none.
            Icon(
                Icons.Default.ArrowDropDown,
                contentDescription = "Порядок авторов",
                tint = DorvoliaColors.muted
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = DorvoliaColors.menuSurface
        ) {
            // Iterates every MediaAuthorSort entry, so a new constant gets a menu item without
            // edits here; a click closes the menu before reporting the choice, and the check mark
            // appears only on the entry equal to selected.
            MediaAuthorSort.entries.forEach { sort ->
                DropdownMenuItem(
                    text = { Text(sort.title, color = DorvoliaColors.ink) },
                    onClick = {
                        expanded = false
                        onChange(sort)
                    },
                    trailingIcon = {
                        if (sort == selected) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = DorvoliaColors.goldInk)
                        }
                    }
                )
            }
        }
    }
}

/**
 * The when covers MediaView with no else branch, so adding a view breaks compilation until it is
 * mapped here.
 */
fun mediaViewIcon(view: MediaView): ImageVector {
    return when (view) {
        MediaView.OVERVIEW -> Icons.Default.Home
        MediaView.CATEGORIES -> Icons.Default.AccountTree
        MediaView.ALL -> Icons.Default.Apps
        MediaView.AUDIO -> Icons.Default.Headphones
        MediaView.VIDEO -> Icons.Default.PlayCircle
        MediaView.BOOK -> Icons.Default.MenuBook
        MediaView.AUTHORS -> Icons.Default.People
        MediaView.TOPICS -> Icons.Default.Tag
        // CONTINUE reuses the PlayCircle icon of VIDEO, so those two views show the same icon.
        MediaView.CONTINUE -> Icons.Default.PlayCircle
    }
}
