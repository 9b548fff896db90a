/*
 * Two stateless composables let the user manage a library rail: a heading row with optional action
 * buttons, and a confirmation dialog for erasing the rail. The heading shows the rail title and
 * count through SectionHeading, and the caller decides which actions exist by passing or omitting
 * lambdas. The dialog neither clears anything nor tracks progress. The caller runs the clearing,
 * sets busy while it runs, and keeps the dialog on screen only as long as it composes it.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.ui.home.SectionHeading
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Header row for a rail. Each action button appears only when its callback is non-null, in the
 * order add, refresh, clear, up, down.
 */
@Composable
fun MineRailHeading(
    rail: MineRail,
    count: Int,
    modifier: Modifier = Modifier,
    onRefresh: (() -> Unit)? = null,
    onAdd: (() -> Unit)? = null,
    onClear: (() -> Unit)? = null,
    onUp: (() -> Unit)? = null,
    onDown: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f gives the title all the width left after the unweighted icon buttons
        // are measured, so a long title shrinks while the buttons keep their size at the end of
        // the row.
        SectionHeading(
            rail.title,
            Modifier.weight(1f),
            count,
        )
        if (onAdd != null) {
            IconButton(onClick = onAdd) {
                // The add and refresh icons keep the default icon size and tint, while clear, up
                // and down are drawn at 19.dp in the muted colour.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                )
            }
        }
        if (onRefresh != null) {
            IconButton(onClick = onRefresh) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                )
            }
        }
        if (onClear != null) {
            // The tag uses rail.name rather than the displayed title, so tests can find the clear
            // button of one specific rail.
            IconButton(
                onClick = onClear,
                modifier = Modifier.testTag("mine-clear:${rail.name}"),
            ) {
                Icon(
                    imageVector = Icons.Outlined.DeleteOutline,
                    contentDescription = "Очистить ленту «${rail.title}»",
                    modifier = Modifier.size(19.dp),
                    tint = DorvoliaColors.muted,
                )
            }
        }
        // Up and down are independent, so a caller can offer either, both or neither for a given
        // rail.
        if (onUp != null) {
            IconButton(onClick = onUp) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Выше", modifier = Modifier.size(19.dp), tint = DorvoliaColors.muted)
            }
        }
        if (onDown != null) {
            IconButton(onClick = onDown) {
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Ниже", modifier = Modifier.size(19.dp), tint = DorvoliaColors.muted)
            }
        }
    }
}

/**
 * onConfirm should start the clearing and switch busy on; until busy is true, a second tap on the
 * confirm button can call it again.
 */
@Composable
fun MineRailClearDialog(
    rail: MineRail,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The body text depends on rail.shelf. A non-null shelf gets the message that materials leave
    // the rail but downloads stay. A null shelf gets the message that history records are deleted.
    AlertDialog(
        // The dialog cannot be dismissed while the clearing is in progress.
        onDismissRequest = {
            if (!busy) {
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                // While busy, both buttons are disabled and the confirm label changes to a
                // progress text.
                Text(if (busy) "Удаление…" else "Стереть всё")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text("Отмена")
            }
        },
        title = {
            Text("Стереть «${rail.title}»?")
        },
        text = {
            Text(
                if (rail.shelf != null) {
                    "Все материалы будут убраны из этой ленты. Скачанные файлы сохранятся."
                } else {
                    "Записи этой истории будут удалены. Сохранённые материалы и позиции останутся."
                },
            )
        },
    )
}
