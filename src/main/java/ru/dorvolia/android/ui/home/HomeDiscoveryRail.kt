/*
 * Renders a home-screen section from a list of HomeBlock values: a heading, up to two service
 * cards side by side, and a pager for the first block that carries calendar data.
 * HomeDiscoveryRail splits the list and lays out a HomeServiceCard for each grid entry. It hands
 * its onOpen callback both to the cards and to HomeCalendarPager. The inset is applied as
 * horizontal padding on each child, not on the column, so the heading, the row and the pager all
 * line up.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeBlock
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaBrand

// First 2 non-calendar blocks form a 2-column grid; the calendar block (if any)
// is rendered as the paged HomeCalendarPager.
@Composable
fun HomeDiscoveryRail(
    blocks: List<HomeBlock>,
    inset: Dp,
    onOpen: (HomeBlock, String) -> Unit,
) {
    // An empty list renders nothing, not even the heading. Any non-empty list yields a grid card,
    // a calendar, or both.
    if (blocks.isEmpty()) return
    // List order is kept and extras are dropped. For example, [A, Cal, B, C] gives the grid [A,
    // B], and C is never shown.
    val grid = blocks.filter { it.calendar == null }.take(2)
    // Only the first block with a calendar is used. Any later calendar blocks are ignored.
    val calendarBlock = blocks.firstOrNull { it.calendar != null }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionHeading(title = "Сегодня и рядом", modifier = Modifier.padding(horizontal = inset))

        if (grid.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = inset),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // On tap, the first action's url takes priority over webUrl. If both are null, the
                // card still reacts to the tap but onOpen is not called.
                grid.forEach { block ->
                    HomeServiceCard(
                        block = block,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            val target = block.actions.firstOrNull()?.url ?: block.webUrl
                            target?.let { onOpen(block, it) }
                        },
                    )
                }
                // A single card keeps half the width.
                if (grid.size == 1) {
                    // Each card and the spacer get weight 1, and the 10dp gap still sits between
                    // them. So a lone card takes half of the row width minus 5dp.
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // The calendar is read again through the safe call so that a non-null value is passed as
        // the initial state, alongside the whole block.
        calendarBlock?.calendar?.let { calendar ->
            HomeCalendarPager(
                block = calendarBlock,
                initial = calendar,
                modifier = Modifier.fillMaxWidth().padding(horizontal = inset),
                onOpen = onOpen,
            )
        }
    }
}

// 21dp-radius card, 158dp tall, 15dp padding. Label overline gold-ink,
// headline 15sp semibold 3 lines, detail text muted.
@Composable
private fun HomeServiceCard(
    block: HomeBlock,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so the fill and the touch ripple follow the
    // rounded shape. Padding comes last, so the whole card stays tappable. SpaceBetween pins the
    // label row to the top and the detail text to the bottom.
    Column(
        modifier = modifier
            .height(158.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(DorvoliaColors.surface)
            .clickable(onClick = onClick)
            .padding(15.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight lets the title take whatever width the 17dp icon leaves. A long title then
            // wraps to two lines and ellipsizes instead of pushing the icon out.
            Text(
                text = block.title.uppercase(),
                modifier = Modifier.weight(1f),
                color = DorvoliaColors.goldInk,
                fontFamily = dorvoliaBrand,
                fontSize = 9.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                tint = DorvoliaColors.goldInk,
                modifier = Modifier.size(17.dp),
            )
        }

        // Mailing block: own headline and subscribe label.
        val isMailings = block.id == "mailings"
        // The fallback chain is headline, then description, then title, so a headline is shown
        // even when the optional fields are null.
        Text(
            text = if (isMailings) "Макс: новые материалы и новости Предания." else (block.headline ?: block.description ?: block.title),
            color = DorvoliaColors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        // The label comes from the same first action whose url the tap opens. For the mailings
        // block, only the label text is replaced; the tap target is unchanged.
        Text(
            text = if (isMailings) "Настроить подписку" else (block.actions.firstOrNull()?.title ?: "Открыть"),
            color = DorvoliaColors.muted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
