/*
 * Shows the calendar for one chosen day as a full-height screen. A fixed header with a back button
 * and title sits above a scrolling list whose only item is the day pager. The screen builds a
 * placeholder calendar record that holds just the date, and hands it to the pager together with
 * the view model. The caller supplies the back action and the player flag, and links tapped inside
 * the pager open through SiteLinks with the current context.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import ru.dorvolia.android.data.home.HomeCalendar
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaBrand
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/** Экран «Календарь» для выбранного дня — полный [CalendarDayPager]. */
@Composable
fun CalendarDayScreen(
    date: LocalDate,
    onBack: () -> Unit,
    hasPlayer: Boolean,
    model: HomeCalendarViewModel = viewModel(),
) {
    // The context is read here during composition, because the onOpen callback below runs outside
    // composition and cannot read LocalContext itself.
    val context = LocalContext.current
    // Keyed on date, so the placeholder is rebuilt only when the date changes and other
    // recompositions pass the same instance. Its date string is the ISO year-month-day form from
    // LocalDate.toString; title, link, readings and events start empty.
    val seedCalendar = remember(date) {
        HomeCalendar(
            date = date.toString(),
            title = null,
            webUrl = null,
            readings = emptyList(),
            events = emptyList(),
        )
    }
    // statusBarsPadding keeps the header below the system status bar, while the background colour
    // still fills the whole screen.
    Column(
        Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping to a circle before applying the background turns the surface colour into a
            // round disc behind the arrow instead of a square.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(DorvoliaColors.surface),
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Default.KeyboardArrowLeft,
                    contentDescription = "Назад",
                    tint = DorvoliaColors.ink,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "ПРЕДАНИЕ",
                    color = DorvoliaColors.muted,
                    fontSize = 11.sp,
                    fontFamily = dorvoliaBrand,
                )
                Text(
                    text = "Календарь",
                    color = DorvoliaColors.ink,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = dorvoliaSerif,
                )
            }
        }
        // The bottom inset depends on hasPlayer and is computed by miniPlayerContentPadding from a
        // 40.dp base. Start and end padding match the header's 20.dp, so the content lines up
        // under it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 20.dp,
                top = 4.dp,
                end = 20.dp,
                bottom = miniPlayerContentPadding(hasPlayer, 40.dp),
            ),
        ) {
            // The pager is a single list item, so it is composed and scrolled as one block rather
            // than split into lazy rows.
            item {
                // The full day: no preview height, every section stacked.
                CalendarDayPager(
                    initial = seedCalendar,
                    modifier = Modifier.fillMaxWidth(),
                    onOpen = { SiteLinks.open(context, it) },
                    model = model,
                    preview = false,
                    overview = true,
                )
            }
        }
    }
}
