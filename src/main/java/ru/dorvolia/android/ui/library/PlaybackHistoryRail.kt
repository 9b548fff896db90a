/*
 * Shows playback-history groups as a card rail, opens a files sheet for one chosen group at a
 * time, and offers a confirmation dialog for removing a group. The rail keeps the chosen group's
 * key in saveable state scoped to railKey. Tapping a card or its footer button sets that key, and
 * the sheet is shown only while the key matches a group in the current list. Closing the sheet,
 * opening the group or picking a file clears the key before the caller's callback runs. The caller
 * drives the removal dialog through busy and its two callbacks.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
internal fun PlaybackHistoryRail(
    groups: List<PlaybackHistoryGroup>,
    inset: Dp,
    cardWidth: Dp,
    railKey: String,
    onOpen: (PlaybackHistoryGroup) -> Unit,
    onFile: (HistoryEntry) -> Unit,
    onRemove: (PlaybackHistoryGroup) -> Unit,
    onRemoveFile: (HistoryEntry) -> Unit,
    artwork: Map<Long, String> = emptyMap(),
    onNeedArtwork: (Long) -> Unit = {},
) {
    // Only the key is stored, not the group, so each recomposition resolves it against the latest
    // groups. Keying on railKey gives another rail a fresh empty selection.
    var selectedKey by rememberSaveable(railKey) { mutableStateOf<String?>(null) }
    // This is null when no key is set or when the stored key no longer matches any group, for
    // example after that group was removed.
    val selected = groups.firstOrNull { it.key == selectedKey }
    // Drop the selection once its group is no longer in the list.
    LaunchedEffect(selectedKey, selected == null) {
        if (selectedKey != null && selected == null) selectedKey = null
    }

    // A card tap selects the group instead of calling the caller's onOpen. The card action plays
    // the group's latest entry through onFile.
    MineCardRail(
        entries = groups,
        inset = inset,
        cardWidth = cardWidth,
        railKey = railKey,
        key = { it.key },
        model = { it.item.withArtwork(artwork) },
        onOpen = { selectedKey = it.key },
        onAction = { group, _ -> onFile(group.latest) },
        onNeedArtwork = onNeedArtwork,
        footer = { group ->
            Button(
                onClick = { selectedKey = group.key },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp).heightIn(min = 48.dp)
                    .testTag("playback-history-toggle:${group.kind}:${group.key}").semantics {
                        // For a group with three entries, the description ends in ": 3", matching
                        // the visible count.
                        contentDescription = "${group.filesTitle} «${group.item.title}»: ${group.entries.size}"
                    },
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DorvoliaColors.gold,
                    contentColor = DorvoliaColors.onGold,
                ),
                contentPadding = PaddingValues(8.dp, 8.dp),
            ) {
                // weight(1f) in the button's row lets the text take all width left beside the 28
                // dp icon.
                Text("Файлы: ${group.entries.size}", modifier = Modifier.weight(1f), fontSize = 11.sp)
                Icon(Icons.Outlined.ExpandMore, null, Modifier.size(28.dp))
            }
        },
        onRemove = onRemove,
    )
    // key restarts the sheet's composition when the rail or group changes, so sheet state is not
    // carried from one group to another.
    selected?.let { group ->
        key(railKey, group.key) {
            // onRemoveFile passes through without clearing the selection, so the sheet stays open
            // after a file is removed. If the whole group disappears, the effect above drops the
            // selection.
            PlaybackHistoryFilesSheet(
                group = group,
                onDismiss = { selectedKey = null },
                onOpen = {
                    selectedKey = null
                    onOpen(group)
                },
                onFile = {
                    selectedKey = null
                    onFile(it)
                },
                onRemoveFile = onRemoveFile,
            )
        }
    }
}

@Composable
internal fun PlaybackHistoryRemovalDialog(
    group: PlaybackHistoryGroup,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // AUDIO groups use the listening wording, and every other kind uses the viewing wording.
    val noun = if (group.kind == HistoryKind.AUDIO) "прослушивания" else "просмотры"
    // While busy, outside dismissal is ignored and both buttons are disabled, so the dialog cannot
    // close or confirm twice mid-removal.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Убрать из «${group.railTitle}»?") },
        text = {
            Text(
                "Все $noun «${group.item.title}» будут убраны из ленты. " +
                    "Позиции воспроизведения и скачанные файлы сохранятся.",
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                // The confirm label shows a progress word while busy and the action word
                // otherwise.
                Text(if (busy) "Удаление…" else "Убрать")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") }
        },
    )
}
