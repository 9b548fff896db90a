/*
 * Shows a year filter as a button that opens a dropdown with an "all years" entry followed by the
 * given years. Only the open/closed flag is held here, in remembered local state. The chosen year
 * belongs to the caller and comes back through onSelect. Every menu choice closes the menu first,
 * then calls onSelect.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.CalendarMonth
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Фильтр по году завершения сборов в архиве: выпадающий список годов.
 *
 * @param years годы для выбора; при пустом списке кнопка недоступна.
 * @param selected выбранный год или `null` = «все годы».
 */
@Composable
fun FundArchiveYearFilter(
    years: List<Int>,
    selected: Int?,
    onSelect: (Int?) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Disabled when years is empty, so a menu holding only the "all years" item can't be
        // opened from this button.
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.testTag("fund-archive-year"),
            enabled = years.isNotEmpty()
        ) {
            Icon(
                imageVector = Icons.Outlined.CalendarMonth,
                contentDescription = null,
                tint = DorvoliaColors.ink
            )
            Spacer(modifier = Modifier.width(8.dp))
            // A non-null selected is shown after the prefix; null shows the same text as the first
            // menu item.
            Text(
                text = if (selected == null) "Все годы"
                else "Год завершения: $selected",
                color = DorvoliaColors.ink
            )
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                tint = DorvoliaColors.ink
            )
        }
        // The Box anchors the menu to the button. Tapping outside calls onDismissRequest, which
        // only closes the menu and leaves the selection unchanged.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            // Ограничиваем высоту меню.
            modifier = Modifier.heightIn(max = 360.dp)
        ) {
            // Passing null clears the year filter; this item is always first, even when years is
            // empty.
            DropdownMenuItem(
                text = { Text("Все годы") },
                onClick = { expanded = false; onSelect(null) }
            )
            // Items keep the order of years as given. Nothing here sorts or removes duplicates, so
            // a repeated year appears twice.
            years.forEach { year ->
                DropdownMenuItem(
                    text = { Text(year.toString()) },
                    onClick = { expanded = false; onSelect(year) }
                )
            }
        }
    }
}
