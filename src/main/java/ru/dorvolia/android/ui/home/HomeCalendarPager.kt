/*
 * Shows one day of a calendar as a swipeable set of sections, with date navigation, loading, empty
 * and error states, and a date-picker dialog. CalendarDayPager reads all day data from the view
 * model's state and sends every date or section change back through the model, so the UI keeps no
 * copy of the date itself. Each day is turned into sections by calendarSections, which become the
 * pager's pages. The pager restores the model's selected section once a day finishes loading and
 * then reports each page the user settles on.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import ru.dorvolia.android.data.home.CalendarEntry
import ru.dorvolia.android.data.home.HomeBlock
import ru.dorvolia.android.data.home.HomeCalendar
import ru.dorvolia.android.data.home.HomeCalendarSection
import ru.dorvolia.android.ui.loading.SkeletonGroup
import ru.dorvolia.android.ui.loading.SkeletonLine
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaBrand

/**
 * Uses the day's own sections when it has any; otherwise it builds up to three fallback sections
 * from the title, readings and events, skipping empty ones. Either list is passed through
 * distinctCalendarSections, so a day with none of these yields an empty list.
 */
internal fun calendarSections(day: HomeCalendar): List<HomeCalendarSection> =
    day.sections.ifEmpty {
        buildList {
            day.title?.let { add(HomeCalendarSection("День", listOf(CalendarEntry(it, day.webUrl)))) }
            if (day.readings.isNotEmpty()) add(HomeCalendarSection("Чтения", day.readings))
            if (day.events.isNotEmpty()) add(HomeCalendarSection("События", day.events))
        }
    }.let(::distinctCalendarSections)

/**
 * Wraps the day pager in a rounded card with a heading, and fixes the block argument so the inner
 * pager only needs to pass the opened string.
 */
@Composable
internal fun HomeCalendarPager(
    block: HomeBlock,
    initial: HomeCalendar,
    modifier: Modifier,
    onOpen: (HomeBlock, String) -> Unit,
    model: HomeCalendarViewModel = viewModel(),
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            .background(DorvoliaColors.surface)
            .padding(vertical = 15.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "КАЛЕНДАРЬ",
            modifier = Modifier.padding(horizontal = 15.dp),
            color = DorvoliaColors.goldInk,
            fontSize = 9.sp,
            fontFamily = dorvoliaBrand,
        )
        CalendarDayPager(
            initial = initial,
            modifier = Modifier.fillMaxWidth(),
            onOpen = { onOpen(block, it) },
            model = model,
        )
    }
}

/**
 * When preview is true, the layout is shorter with tighter spacing. When overview is true, every
 * section is stacked and the page indicator is hidden.
 */
@Composable
internal fun CalendarDayPager(
    initial: HomeCalendar,
    modifier: Modifier,
    onOpen: (String) -> Unit,
    model: HomeCalendarViewModel = viewModel(),
    preview: Boolean = true,
    overview: Boolean = false,
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed by the current date so a connection-driven retry targets the day being shown; force
    // asks the model to reload even if it already has that day.
    RetryOnConnection(
        failure = state.failure,
        loading = state.loading,
        key = state.date,
        retry = { model.select(state.date, force = true) },
    )
    val scope = rememberCoroutineScope()
    val animateChanges = LocalAppMotionPolicy.current.decorative
    var showDatePicker by remember { mutableStateOf(false) }
    val day = state.day
    // Recomputed only when the day object changes, so the pages and the effect below stay stable
    // across unrelated recompositions.
    val sections = remember(day) {
        day?.let(::calendarSections).orEmpty()
    }
    // At least one page even with no sections, so the pager state stays valid while loading or
    // empty.
    val pager = rememberPagerState(pageCount = { sections.size.coerceAtLeast(1) })

    LaunchedEffect(initial) { model.initialize(initial) }
    // Restore the selected section, then report every page the user settles on.
    LaunchedEffect(day?.date, sections, state.loading) {
        // Waits until loading ends and there are pages; the effect restarts whenever the date, the
        // sections or the loading flag change.
        if (state.loading || sections.isEmpty()) return@LaunchedEffect
        // A selected title that is missing from this day gives -1, which is clamped to the first
        // page.
        pager.scrollToPage(sections.indexOfFirst { it.title == state.selectedSection }.coerceAtLeast(0))
        // drop(1) skips the settled page that is current when collection starts, which is the page
        // just restored, so only later user-settled pages reach the model.
        snapshotFlow { pager.settledPage }
            .distinctUntilChanged()
            .drop(1)
            .collect { page -> sections.getOrNull(page)?.let { model.selectSection(it.title, page) } }
    }

    // Font scale is clamped to 1–1.5: at scale 1.3 a preview is 240 × 1.3 = 312 dp, and at scale
    // 2.0 it stops at 360 dp.
    val height = (if (preview) 240.dp else 420.dp) * LocalDensity.current.fontScale.coerceIn(1f, 1.5f)

    // Updates the model at once and then moves the pager, animated only when the motion policy
    // allows decorative animation.
    val selectSection: (Int) -> Unit = { page: Int ->
        model.selectSection(sections[page].title, page)
        scope.launch {
            if (animateChanges) pager.animateScrollToPage(page) else pager.scrollToPage(page)
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (preview) 12.dp else 18.dp),
    ) {
        CalendarDateCard(
            date = state.date,
            onPrevious = { model.select(state.date.minusDays(1)) },
            onNext = { model.select(state.date.plusDays(1)) },
            onToday = { model.select(LocalDate.now()) },
            onSelectDate = { showDatePicker = true },
            compact = preview && !overview,
        )

        // Only pager mode with more than one section shows the indicator.
        if (sections.size > 1 && !overview) {
            val current = pager.currentPage
            CalendarPageIndicator(sections, current, onSelect = selectSection)
        }

        when {
            // Branch order matters: loading wins over stale sections, and the empty case picks its
            // message from whether an error is set.
            state.loading -> SkeletonGroup(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(20.dp),
            ) { SkeletonLine(widthFraction = 0.52f, height = 22.dp) }
            sections.isEmpty() -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height)
                    .padding(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (state.error != null) "День не удалось загрузить" else "На этот день нет событий",
                    color = DorvoliaColors.muted,
                )
            }
            overview -> sections.forEach { section ->
                key(state.date, section.title) {
                    CalendarSectionContent(section, preview = false, onOpen = onOpen)
                }
            }
            else -> HorizontalPager(
                state = pager,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp),
            ) { page ->
                val section = sections.getOrNull(page) ?: return@HorizontalPager
                key(state.date, section.title) {
                    CalendarSectionContent(section, preview, onOpen = onOpen)
                }
            }
        }

        // Any error is shown below the content with a retry that forces a reload of the same date.
        state.error?.let { error ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(error, modifier = Modifier.weight(1f), color = DorvoliaColors.muted, fontSize = 11.sp)
                TextButton(onClick = { model.select(state.date, force = true) }) { Text("Повторить") }
            }
        }
    }

    if (showDatePicker) {
        // The picker works in UTC epoch milliseconds, so the epoch day times 86,400,000 gives that
        // day's UTC midnight, for example epoch day 2 gives 172,800,000.
        val dateState = rememberDatePickerState(
            initialSelectedDateMillis = state.date.toEpochDay() * 86_400_000L,
            yearRange = 1900..2100,
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    enabled = dateState.selectedDateMillis != null,
                    onClick = {
                        dateState.selectedDateMillis?.let { millis ->
                            model.select(LocalDate.ofEpochDay(millis / 86_400_000))
                        }
                        showDatePicker = false
                    },
                ) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Отмена") } },
            colors = DatePickerDefaults.colors(containerColor = DorvoliaColors.surface),
        ) {
            DatePicker(
                state = dateState,
                colors = DatePickerDefaults.colors(
                    containerColor = DorvoliaColors.surface,
                    titleContentColor = DorvoliaColors.muted,
                    headlineContentColor = DorvoliaColors.ink,
                    weekdayContentColor = DorvoliaColors.muted,
                    dayContentColor = DorvoliaColors.ink,
                    selectedDayContainerColor = DorvoliaColors.gold,
                    selectedDayContentColor = DorvoliaColors.onGold,
                    todayContentColor = DorvoliaColors.ink,
                    todayDateBorderColor = DorvoliaColors.ink,
                    navigationContentColor = DorvoliaColors.ink,
                    yearContentColor = DorvoliaColors.ink,
                    currentYearContentColor = DorvoliaColors.ink,
                    selectedYearContainerColor = DorvoliaColors.gold,
                    selectedYearContentColor = DorvoliaColors.onGold,
                ),
            )
        }
    }
}
