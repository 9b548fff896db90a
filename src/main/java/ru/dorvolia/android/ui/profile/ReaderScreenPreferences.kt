/*
 * Renders a settings section where the user picks separate screen-timeout values for FB2 book
 * reading and for Bible reading. ReaderScreenPreferences holds no state of its own. It shows the
 * values it is given and passes each pick out through onBook or onBible, so the caller must store
 * the choice and recompose with it. Each row comes from ReaderTimeoutChoice and keeps only a local
 * flag that opens a dialog listing the ReaderScreenTimeout entries as radio options. Picking one
 * calls the callback and closes the dialog.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.settings.ReaderScreenTimeout
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun ReaderScreenPreferences(
    book: ReaderScreenTimeout,
    bible: ReaderScreenTimeout,
    onBook: (ReaderScreenTimeout) -> Unit,
    onBible: (ReaderScreenTimeout) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Экран во время чтения",
            style = MaterialTheme.typography.titleMedium,
            color = DorvoliaColors.ink,
        )
        Text(
            "Время без касаний. При выходе из книги или Библии действуют настройки телефона.",
            color = DorvoliaColors.muted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        // Both rows share one helper, and each call remembers its own dialog flag, so opening one
        // row's dialog leaves the other closed.
        ReaderTimeoutChoice("Книги FB2", book, onBook)
        ReaderTimeoutChoice("Библия", bible, onBible)
    }
}

@Composable
private fun ReaderTimeoutChoice(
    title: String,
    timeout: ReaderScreenTimeout,
    onChange: (ReaderScreenTimeout) -> Unit,
) {
    // The flag lives through recompositions but, held by plain remember, it resets to closed once
    // this composable leaves composition.
    val dialogOpen = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { dialogOpen.value = true },
        shape = RoundedCornerShape(14.dp),
        color = DorvoliaColors.softSurface,
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(title, style = MaterialTheme.typography.bodyMedium, color = DorvoliaColors.ink)
                // The row's subtitle is the current value's label, so it changes only after the
                // caller feeds back a new timeout.
                Text(timeout.label, color = DorvoliaColors.goldInk, fontSize = 12.sp)
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = DorvoliaColors.muted,
            )
        }
    }
    // The dialog exists only while the flag is true. Tapping outside it and pressing the close
    // button both clear the flag without calling onChange.
    if (dialogOpen.value) {
        AlertDialog(
            onDismissRequest = { dialogOpen.value = false },
            confirmButton = { TextButton({ dialogOpen.value = false }) { Text("Закрыть") } },
            title = { Text("Экран · $title") },
            text = {
                LazyColumn {
                    // Indexes run from 0 to entries.size - 1, so the options follow the enum's
                    // declaration order.
                    items(ReaderScreenTimeout.entries.size) { index ->
                        val item = ReaderScreenTimeout.entries[index]
                        // The whole row is the tap target, at least 48dp tall. Because timeout is
                        // always an enum entry, exactly one row compares equal and shows as
                        // selected.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = item == timeout,
                                    role = Role.RadioButton,
                                    onClick = {
                                        onChange(item)
                                        dialogOpen.value = false
                                    },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Passing null for onClick leaves the row's selectable as the only
                            // click handler, so a tap anywhere on the row selects it just once.
                            RadioButton(selected = item == timeout, onClick = null)
                            Text(item.label, Modifier.weight(1f), fontSize = 14.sp)
                        }
                    }
                }
            },
        )
    }
}
