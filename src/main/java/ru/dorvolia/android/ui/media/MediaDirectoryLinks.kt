/*
 * Turns a tree of media directory items into a visible list and shows it as grouped rows of links,
 * with an optional drop-down for moving into nested sections. visibleMediaDirectoryEntries walks
 * the roots and follows only the ids found in expanded, giving each item its chain of parents.
 * MediaDirectoryLinkGroups groups those entries by parent path and draws a breadcrumb and a
 * flowing row of links for each group. Expand buttons report through onToggle, so the caller owns
 * expanded and must pass the new set back for the view to change. When anchorChildren is set, the
 * same toggle opens MediaDirectoryBranchMenu, and dismissing that menu toggles the item again.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Builds the list depth-first, so each item is followed at once by its visible descendants. For
 * example, roots [A, B] where A is expanded with child C give A (no parents), C (parents [A]), B
 * (no parents).
 */
fun <T> visibleMediaDirectoryEntries(
    items: List<T>,
    expanded: Set<Long>,
    id: (T) -> Long,
    children: (T) -> List<T>,
    maxDepth: Int = Int.MAX_VALUE,
): List<MediaDirectoryEntry<T>> {
    val result = mutableListOf<MediaDirectoryEntry<T>>()
    // Each id is listed once; expanded items add their children until maxDepth is reached.
    fun visit(remaining: List<T>, parents: List<T>) {
        remaining.forEach { item ->
            if (result.none { id(it.item) == id(item) }) {
                result += MediaDirectoryEntry(item, parents)
                // parents.size is the depth of item. With maxDepth = 1, the children of an
                // expanded root are listed, but the children of an expanded child are not, because
                // 1 < 1 fails.
                if (id(item) in expanded && parents.size < maxDepth) visit(children(item), parents + item)
            }
        }
    }
    visit(items, emptyList())
    return result
}

@Composable
fun <T> MediaDirectoryLinkGroups(entries: List<MediaDirectoryEntry<T>>, side: Dp, expanded: Set<Long>, id: (T) -> Long, title: (T) -> String, children: (T) -> List<T>, onOpen: (T) -> Unit, onToggle: ((T) -> Unit)? = null, icon: (T) -> ImageVector? = { null }, maxDepth: Int = Int.MAX_VALUE, anchorChildren: Boolean = false) {
    // groupBy keeps the order in which each parent-id path first appears. The pre-order list A, C,
    // B therefore becomes the group [A, B] followed by the group [C]. The result is recomputed
    // only when entries changes, not when id changes.
    val groups = remember(entries) { entries.groupBy { entry -> entry.parents.map { id(it) } }.values.toList() }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = side)) {
        groups.forEach { group ->
            val parents = group.first().parents
            // Root-level groups get no heading. Nested groups get a breadcrumb of parent titles
            // joined with " › ".
            if (parents.isNotEmpty()) Text(parents.joinToString(" › ") { title(it) }, modifier = Modifier.padding(top = 10.dp), fontSize = 12.sp, color = DorvoliaColors.muted)
            FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                group.forEach { entry ->
                    key(id(entry.item)) {
                        val item = entry.item
                        val hasChildren = children(item).isNotEmpty()
                        // Without onToggle, no expand control is shown at all. The depth check
                        // uses entry.depth against the same maxDepth passed to the flattening
                        // function.
                        val canExpand = onToggle != null && hasChildren && entry.depth < maxDepth
                        val isExpanded = id(item) in expanded
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // fill = false lets a long title shrink inside the row so the toggle
                            // button stays visible. heightIn(min = 48.dp) keeps a usable touch
                            // target.
                            Row(modifier = Modifier.weight(1f, fill = false).heightIn(min = 48.dp).clickable(role = Role.Button) { onOpen(item) }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                icon(item)?.let { directoryIcon -> Icon(directoryIcon, contentDescription = null, tint = DorvoliaColors.goldInk, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)) }
                                Text(title(item), modifier = Modifier.weight(1f, fill = false), color = DorvoliaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            }
                            if (canExpand) {
                                Box(contentAlignment = Alignment.TopStart) {
                                    // The state description lets accessibility services announce
                                    // whether this item is currently expanded or collapsed.
                                    IconButton(onClick = { onToggle?.invoke(item) }, modifier = Modifier.semantics { stateDescription = if (isExpanded) "Развёрнуто" else "Свёрнуто" }) {
                                        Icon(if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = (if (isExpanded) "Свернуть: " else "Подразделы: ") + title(item), tint = DorvoliaColors.muted)
                                    }
                                    // The menu is placed in the same TopStart box as the button,
                                    // so the drop-down is anchored at the toggle.
                                    if (anchorChildren) {
                                        // The menu is open exactly while the item's id is in
                                        // expanded. Dismissing calls onToggle only when the item
                                        // is expanded, which removes it through the caller and
                                        // closes the menu.
                                        MediaDirectoryBranchMenu(item, isExpanded, id, title, children, maxDepth, onDismiss = { if (isExpanded) onToggle?.invoke(item) }, onOpen = onOpen)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a single level of root's subtree at a time. branch is a stack of the items entered so far,
 * and the last item on the stack, or root when the stack is empty, is the level whose children are
 * listed.
 */
@Composable
private fun <T> MediaDirectoryBranchMenu(
    root: T,
    opened: Boolean,
    id: (T) -> Long,
    title: (T) -> String,
    children: (T) -> List<T>,
    maxDepth: Int,
    onDismiss: () -> Unit,
    onOpen: (T) -> Unit,
) {
    // Because opened is part of the remember key, every close or reopen clears the stack, so the
    // menu always starts again at root.
    val branch = remember(id(root), opened) { mutableStateOf(emptyList<T>()) }
    val current = branch.value.lastOrNull() ?: root
    DropdownMenu(
        expanded = opened,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 260.dp, max = 340.dp).heightIn(max = 480.dp),
        containerColor = DorvoliaColors.menuSurface,
    ) {
        // Back pops one level and is shown only after the user has moved below root.
        if (branch.value.isNotEmpty()) {
            TextButton(
                onClick = { branch.value = branch.value.dropLast(1) },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) { Text("← Назад") }
        }
        Text(title(current), modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = DorvoliaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
        HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp), color = DorvoliaColors.muted.copy(alpha = 0.18f))
        children(current).forEach { child ->
            key(id(child)) {
                // Drilling in is allowed only while the stack size plus one stays below maxDepth.
                // With maxDepth = 2, root's children can be entered (0 + 1 < 2), but one level
                // down that check fails (1 + 1 < 2). Skipping root and ids already on the stack
                // keeps a cyclic tree from being entered again.
                val canExpand = children(child).isNotEmpty() && branch.value.size + 1 < maxDepth && id(child) != id(root) && branch.value.none { id(it) == id(child) }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(DorvoliaColors.softSurface, RoundedCornerShape(12.dp))
                        .border(1.dp, DorvoliaColors.muted.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f).heightIn(min = 64.dp)
                            .clickable(onClickLabel = "Открыть: ${title(child)}", role = Role.Button) {
                                // Dismissing comes first so the menu collapses the item through
                                // onToggle before the selected child is opened.
                                onDismiss()
                                onOpen(child)
                            }.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(title(child), color = DorvoliaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
                        Text(
                            if (canExpand) "Вложенных разделов: ${children(child).size}" else "Открыть раздел",
                            color = DorvoliaColors.muted,
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                        )
                    }
                    if (canExpand) {
                        VerticalDivider(
                            modifier = Modifier.height(32.dp),
                            color = DorvoliaColors.muted.copy(alpha = 0.18f),
                        )
                        // Pushing the child makes it the current level. Its subtitle shows its
                        // child count only when it can be entered.
                        IconButton(onClick = { branch.value = branch.value + child }) {
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Подразделы: ${title(child)}", tint = DorvoliaColors.goldInk)
                        }
                    }
                }
            }
        }
    }
}
