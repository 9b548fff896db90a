/*
 * Draws a tappable filter chip for fund lists and supplies an icon for each FundKind and FundSort
 * value. The chip keeps no state of its own: it reads active on each recomposition and only calls
 * onClick when tapped, so the caller must flip active itself. When active, the chip swaps its icon
 * for a check mark and changes colours and font weight.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.fund.FundKind
import ru.dorvolia.android.data.fund.FundSort
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun FundTextFilter(
    title: String,
    active: Boolean,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // heightIn keeps the row at least 48dp tall however short the title is, so the touch target
    // keeps its full size.
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(
                role = Role.Tab,
                onClick = onClick,
            )
            .semantics {
                // Together with Role.Tab, this selected flag lets accessibility services announce
                // which option is current.
                selected = active
            }.padding(horizontal = 6.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the Text beside the icon already carries the label.
        Icon(
            imageVector = if (active) Icons.Default.Check else icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (active) DorvoliaColors.goldInk else DorvoliaColors.muted,
        )
        Text(
            text = title,
            color = if (active) DorvoliaColors.ink else DorvoliaColors.muted,
            fontSize = 13.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        )
    }
}

/**
 * The when has no else branch, so adding a FundKind value stops compilation until it gets an icon
 * here.
 */
internal fun FundKind.filterIcon(): ImageVector =
    when (this) {
        FundKind.ALL -> Icons.Default.Apps
        FundKind.PERSON -> Icons.Default.Person
        FundKind.PROGRAM -> Icons.Default.Groups
        FundKind.URGENT -> Icons.Default.Bolt
        FundKind.FUND -> Icons.Default.VolunteerActivism
        FundKind.EXPENSES -> Icons.Default.ReceiptLong
    }

/**
 * REMAINING and CLOSEST share the Flag icon, and SLOWEST and OLDEST share Schedule, so each pair
 * differs on screen only by its title.
 */
internal fun FundSort.filterIcon(): ImageVector =
    when (this) {
        FundSort.DEFAULT -> Icons.Default.FavoriteBorder
        FundSort.NEWEST -> Icons.Default.NewReleases
        FundSort.REMAINING -> Icons.Default.Flag
        FundSort.SLOWEST -> Icons.Default.Schedule
        FundSort.CLOSEST -> Icons.Default.Flag
        FundSort.OLDEST -> Icons.Default.Schedule
        FundSort.RECURRENT -> Icons.Default.Repeat
    }
