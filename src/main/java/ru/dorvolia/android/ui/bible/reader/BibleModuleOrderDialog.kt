/*
 * Shows a dialog listing the modules selected for one group, in their stored order, with an up and
 * a down button on each row. The dialog only reads state and reports the tapped module through
 * onUp or onDown. The caller must reorder state.selections itself, and the list redraws from the
 * new order. The confirm button and an outside dismissal both call onDismiss.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.bible.BibleModuleChoice

/**
 * Selected ids that match no choice in this group are dropped by mapNotNull, so row positions
 * count only the resolved modules. A group with no entry in selections shows an empty list.
 */
@Composable
fun BibleModuleOrderDialog(
    state: BibleReaderState,
    group: String,
    onUp: (BibleModuleChoice) -> Unit,
    onDown: (BibleModuleChoice) -> Unit,
    onDismiss: () -> Unit,
) {
    // Selected module ids of the group, resolved to choices in selection order
    val ordered = (state.selections[group]?.mapNotNull { id ->
        state.choices.find { it.id == id && it.group == group }
    } ?: emptyList())

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Готово") }
        },
        title = { Text("Порядок модулей") },
        text = {
            Column {
                Text(
                    "Источники будут показаны в этом порядке. Переместите модуль выше или ниже.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Capping the height at 320.dp makes a long list scroll inside the dialog instead
                // of stretching it.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    // Keying rows by module id keeps each row tied to its module when the order
                    // changes.
                    itemsIndexed(ordered, key = { _, item -> item.id }) { index, item ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shows the position counted from 1, so index 0 is displayed as "1.".
                            Text(
                                "${index + 1}. ${item.title}",
                                modifier = Modifier.weight(1f),
                            )
                            // With three modules, index 0 has up disabled, index 2 (lastIndex) has
                            // down disabled, and index 1 has both enabled.
                            IconButton(
                                onClick = { onUp(item) },
                                enabled = index > 0,
                            ) {
                                Icon(
                                    Icons.Default.ArrowUpward,
                                    contentDescription = "Выше: ${item.title}",
                                )
                            }
                            IconButton(
                                onClick = { onDown(item) },
                                enabled = index < ordered.lastIndex,
                            ) {
                                Icon(
                                    Icons.Default.ArrowDownward,
                                    contentDescription = "Ниже: ${item.title}",
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
