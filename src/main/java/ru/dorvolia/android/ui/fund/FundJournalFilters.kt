/*
 * Edits a journal filter made of a transaction type and a from/to date range. A horizontal row of
 * type chips and a period button each build a copy of the incoming FundDirectoryFilter and pass it
 * to onFilter. The only state kept here is whether the date dialog is open, so the chips and
 * labels change only after the caller feeds the updated filter back in. The date dialog turns the
 * picked range into ISO date strings through millisToDate before reporting it.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneOffset
import ru.dorvolia.android.data.fund.FundDirectoryFilter

private val allDatesLabel: @Composable RowScope.() -> Unit = {
    Text("Все даты")
}

private val applyLabel: @Composable RowScope.() -> Unit = {
    Text("Применить")
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

@Composable
fun FundJournalFilters(
    filter:   FundDirectoryFilter,
    onFilter: (FundDirectoryFilter) -> Unit,
) {
    // This is a local UI flag held with plain remember, so the dialog closes if the composable
    // leaves composition or the activity is recreated.
    var showDatePicker by remember { mutableStateOf(false) }

    Column {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // A null type means no type restriction. copy changes only type, so choosing this
                // chip keeps any date range.
                FundTextFilter("Все", filter.type == null, Icons.AutoMirrored.Filled.ReceiptLong) {
                    onFilter(filter.copy(type = null))
                }
            }
            item {
                FundTextFilter(
                    title = "Пожертвования",
                    active = filter.type == "income",
                    icon = Icons.Default.Payments
                ) {
                    // Type values are plain strings compared by equality, so a chip shows as
                    // active only when filter.type matches its string exactly.
                    onFilter(filter.copy(type = "income"))
                }
            }
            item {
                FundTextFilter(
                    "Переводы",
                    filter.type == "transfer",
                    Icons.Default.SwapHoriz
                ) {
                    onFilter(filter.copy(type = "transfer"))
                }
            }
            item {
                FundTextFilter(
                    "Расходы",
                    filter.type == "expenses",
                    Icons.Default.Receipt
                ) {
                    onFilter(filter.copy(type = "expenses"))
                }
            }
        }

        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(horizontal = 16.dp)
        ) {
            // The label shows the stored range as "from — to", with nothing after the dash when to
            // is null. When from is null the generic prompt shows even if to is set.
            TextButton(onClick = { showDatePicker = true }) {
                Text(
                    if (filter.from == null) "Выбрать период"
                    else "${filter.from} — ${filter.to ?: ""}"
                )
            }

            // The reset button appears when either bound is set. It clears both bounds at once and
            // leaves type untouched.
            if (filter.from != null || filter.to != null) {
                TextButton(onClick = { onFilter(filter.copy(from = null, to = null)) }, content = allDatesLabel)
            }
        }
    }

    if (showDatePicker) {
        // The state is created inside the if, so each time the dialog opens it starts with no
        // selection rather than the current filter's range. Years outside 2000..2099 cannot be
        // chosen, and the dialog opens in text input mode.
        val state = rememberDateRangePickerState(
            yearRange = 2000..2099,
            initialDisplayMode = DisplayMode.Input
        )
        // Apply stays disabled until both start and end are picked, so this path always sets from
        // and to together. The picker reports each day as UTC-midnight millis, and millisToDate
        // reads them in UTC, so the stored date is the chosen day. Dismissing or cancelling closes
        // the dialog without calling onFilter.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    enabled = state.selectedStartDateMillis != null && state.selectedEndDateMillis != null,
                    onClick = {
                        onFilter(
                            filter.copy(
                                from = millisToDate(state.selectedStartDateMillis),
                                to = millisToDate(state.selectedEndDateMillis)
                            )
                        )
                        showDatePicker = false
                    },
                    content = applyLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }, content = cancelLabel)
            }
        ) {
            // heightIn caps the picker at 500 dp inside the dialog. showModeToggle lets the user
            // switch between text input and the calendar.
            DateRangePicker(
                state = state,
                modifier = Modifier.heightIn(max = 500.dp),
                showModeToggle = true
            )
        }
    }
}

// Formats epoch millis as an ISO local date (UTC), or null when nothing is selected.
private fun millisToDate(millis: Long?) =
    millis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
