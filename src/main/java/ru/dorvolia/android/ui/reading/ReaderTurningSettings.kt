/*
 * Renders the page-turning part of the reader settings: two toggles, tap-zone chips with a note on
 * the chosen layout, and a zoom toggle shown only for PDF. It keeps no state of its own. Each
 * control builds a changed copy of the given ReaderTurningPreferences and passes it to onChange,
 * so the caller must store that copy and recompose with it before the controls show the change.
 * The children are emitted without a wrapping layout, so the caller's container arranges them.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.reading.ReaderTurningPreferences
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The opt-in is needed for FlowRow, which belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReaderTurningSettings(
    value: ReaderTurningPreferences,
    onChange: (ReaderTurningPreferences) -> Unit,
    pdf: Boolean = false
) {
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    Text("Перелистывание", color = DorvoliaColors.ink, style = MaterialTheme.typography.titleMedium)
    // Each switch changes only its own field through copy, so turning swipe on or off keeps
    // tapScheme and the other settings as they were.
    TurningSwitch("Листать свайпом", value.swipe) { onChange(value.copy(swipe = it)) }
    TurningSwitch("Плавный переход при нажатии", value.animated) { onChange(value.copy(animated = it)) }
    Text("Зоны нажатия", color = DorvoliaColors.ink, style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first item of each pair is the stored tapScheme key and the second is the chip
        // label. A chip shows as selected only when its key equals value.tapScheme exactly, so an
        // unrecognised stored key selects no chip.
        listOf("thirds" to "Три части", "edges" to "По краям", "vertical" to "Верх и низ", "leftHanded" to "Для левой руки", "menu" to "Только меню").forEach { (scheme, label) ->
            FilterChip(
                selected = value.tapScheme == scheme,
                onClick = { onChange(value.copy(tapScheme = scheme)) },
                label = { Text(label) }
            )
        }
    }
    // Both "thirds" and any unrecognised key fall to the else branch, so an unknown scheme shows
    // the thirds description even though no chip is selected.
    Text(
        when (value.tapScheme) {
            "leftHanded" -> "Левая треть — вперёд, правая — назад, центр — меню."
            "vertical" -> "Верхняя треть — назад, нижняя — вперёд, центр — меню."
            "edges" -> "Левые 20% — назад, правые — вперёд, середина — меню."
            "menu" -> "Нажатие в любой части экрана открывает или скрывает меню."
            else -> "Левая треть — назад, правая — вперёд, центр — меню."
        },
        color = DorvoliaColors.muted,
        style = MaterialTheme.typography.bodySmall
    )
    // Double-tap zoom is only offered for PDF documents
    if (pdf) TurningSwitch("Масштаб по двойному нажатию", value.doubleTapZoom) { onChange(value.copy(doubleTapZoom = it)) }
}

@Composable
private fun TurningSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the remaining width, which pushes the switch to the right
        // edge of the row.
        Text(label, Modifier.weight(1f), color = DorvoliaColors.ink)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
