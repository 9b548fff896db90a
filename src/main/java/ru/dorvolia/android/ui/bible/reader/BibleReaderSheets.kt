/*
 * Renders the Bible reader's settings bottom sheet as a stateless editor over a BiblePreferences
 * value. Every chip, switch and slider builds a copy of the current value with one field changed
 * and passes it to onChange, so the caller must store that copy and recompose with it before any
 * selection visibly updates. The tablet flag routes the serif switch and both size sliders to
 * separate tablet fields, while the other settings are shared. Two private helpers draw a labelled
 * switch row and a labelled percentage slider for the sheet.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.bible.reader.BibleEdition
import ru.dorvolia.android.data.bible.reader.BiblePreferences
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun BibleSettingsSheet(
    value: BiblePreferences,
    tablet: Boolean,
    onDismiss: () -> Unit,
    onChange: (BiblePreferences) -> Unit,
    onLibrary: () -> Unit,
    onRefresh: () -> Unit,
) {
    AppBottomSheet(onDismissRequest = onDismiss, scrimColor = DorvoliaColors.sheetScrim) {
        // The 640dp height cap makes the list scroll inside the sheet once its items grow taller
        // than that.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .padding(horizontal = 24.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text("Настройки", style = MaterialTheme.typography.titleLarge) }
            item {
                Text("Перевод · сохранён на устройстве после первого открытия", style = MaterialTheme.typography.bodyMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // There is one chip per BibleEdition entry, in declaration order, and
                    // selection uses equality, so exactly one chip is marked while value.edition
                    // holds an entry.
                    BibleEdition.entries.forEach { edition ->
                        FilterChip(
                            selected = value.edition == edition,
                            onClick = { onChange(value.copy(edition = edition)) },
                            label = { Text(edition.title) },
                        )
                    }
                }
            }
            item {
                Text("Объём чтения", style = MaterialTheme.typography.titleLarge)
                // Selection is exact equality, so a stored versesPerView outside this list, say 8,
                // leaves every chip unselected, while 5 produces the label "5 стихов".
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // 0 means the whole chapter
                    listOf(0, 3, 5, 7, 10, 15, 20).forEach { volume ->
                        FilterChip(
                            selected = value.versesPerView == volume,
                            onClick = { onChange(value.copy(versesPerView = volume)) },
                            label = { Text(if (volume == 0) "Вся глава" else "$volume стихов") },
                        )
                    }
                }
            }
            item {
                BibleSettingToggle("Номера стихов", value.showNumbers) { onChange(value.copy(showNumbers = it)) }
                BibleSettingToggle("Отметки закладок у стихов", value.showBookmarks) { onChange(value.copy(showBookmarks = it)) }
                BibleSettingToggle("Объединять стихи в абзац", value.joinVerses) { onChange(value.copy(joinVerses = it)) }
                BibleSettingToggle("Все материалы модулей под главой", value.expandAll) { onChange(value.copy(expandAll = it)) }
                BibleSettingToggle("По нажатию на стих сразу открывать модули", value.verseOpensModules) { onChange(value.copy(verseOpensModules = it)) }
                // Tablet and phone keep separate serif flags: with tablet true only tabletSerif is
                // read and written, and serif stays untouched.
                BibleSettingToggle(
                    title = "Шрифт с засечками",
                    checked = if (tablet) value.tabletSerif else value.serif,
                ) { onChange(if (tablet) value.copy(tabletSerif = it) else value.copy(serif = it)) }
                BibleSettingToggle("Режим сосредоточенного чтения", value.hideUi) { onChange(value.copy(hideUi = it)) }
            }
            item {
                // Both sliders follow the same tablet split as the serif switch, using
                // tabletFontScale and tabletModuleScale on tablets and fontScale and moduleScale
                // otherwise.
                BibleSizeSetting(
                    title = "Размер текста",
                    scale = if (tablet) value.tabletFontScale else value.fontScale,
                ) { scale -> onChange(if (tablet) value.copy(tabletFontScale = scale) else value.copy(fontScale = scale)) }
                BibleSizeSetting(
                    title = "Размер текста модулей",
                    scale = if (tablet) value.tabletModuleScale else value.moduleScale,
                ) { scale -> onChange(if (tablet) value.copy(tabletModuleScale = scale) else value.copy(moduleScale = scale)) }
            }
            item {
                Text("Фон", style = MaterialTheme.typography.titleLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first string of each pair is what gets stored in background, and the
                    // second is only displayed, so a stored key outside these five selects no
                    // chip.
                    listOf(
                        "white" to "Белый",
                        "gold" to "Золотой",
                        "rose" to "Розовый",
                        "sky" to "Небо",
                        "forest" to "Лес",
                    ).forEach { (key, label) ->
                        FilterChip(
                            selected = value.background == key,
                            onClick = { onChange(value.copy(background = key)) },
                            label = { Text(label) },
                        )
                    }
                }
            }
            // Both buttons only invoke the caller's callback and do not close the sheet
            // themselves.
            item { TextButton(onClick = onRefresh) { Text("Обновить") } }
            item { TextButton(onClick = onLibrary) { Text("Библиотека") } }
        }
    }
}

/**
 * The switch is controlled: checked comes from the caller, and a toggle only reports the new
 * state, so the switch flips only after the changed value comes back.
 */
@Composable
private fun BibleSettingToggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the title all remaining width, which pushes the switch to the row's end
        // and lets long titles wrap.
        Text(title, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun BibleSizeSetting(title: String, scale: Int, onChange: (Int) -> Unit) {
    // The label shows the integer scale as a percentage, for example "Размер текста · 100%".
    Text("$title · $scale%")
    // Ten steps between 85 and 140 give twelve stops spaced 5 apart (85, 90, up to 140). The
    // handler truncates toward zero, so 92.0 becomes 18.4, then 18, then 90.
    Slider(
        value = scale.toFloat(),
        // Snap to multiples of 5
        onValueChange = { onChange((it / 5f).toInt() * 5) },
        valueRange = 85f..140f,
        steps = 10,
    )
}
