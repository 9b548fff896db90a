/*
 * Builds the Bible reader's module settings panel in Compose: the main-text choice, chip rows for
 * each module group, dictionary word search, reading plans and a reorder dialog. Each action goes
 * through model.modules, and the panel redraws from the BibleReaderState it is given. Most chip
 * taps call openPassage(verse) right after the change, so the open passage reloads with the new
 * modules. Local fields are keyed on state.generation, so a new generation resets them all to
 * their defaults.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.bible.reader.biblePlanToday
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun BibleModuleSettings(
    state: BibleReaderState,
    model: BibleReaderViewModel,
    verse: Int,
    tablet: Boolean,
    onReference: (String) -> Unit
) {
    // The search text also clears when the verse changes, so a word typed for one verse is not
    // carried to the next.
    var search by remember(verse, state.generation) { mutableStateOf("") }
    // Holds the group whose order dialog is open; null means no dialog is shown.
    var reorder by remember(state.generation) { mutableStateOf<String?>(null) }
    var plans by remember(state.generation) { mutableStateOf(false) }
    var planId by remember(state.generation) { mutableStateOf<String?>(null) }
    // Read again on every recomposition; with no plan chosen, planId is null.
    val startDate = model.modules.planStartDate(planId)
    // Keyed on startDate as well, so when the model reports a different stored start date the
    // field is filled with it again.
    var planStart by remember(planId, state.generation, startDate) { mutableStateOf(startDate) }
    // Defaults to today's date as text and resets when another plan is picked.
    var planEnd by remember(state.generation, planId) { mutableStateOf(biblePlanToday().toString()) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Общие толкования Лопухина и Феофилакта доступны сразу. Свои переводы, толкования и словари MyBible можно загрузить в профиле.",
            color = DorvoliaColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
        // Disabled while modules load, so a second tap cannot start another load during the first.
        TextButton(onClick = { model.modules.loadChoices() }, enabled = !state.moduleLoading) {
            Text(if (state.choices.isEmpty()) "Загрузить список модулей" else "Обновить список модулей")
        }
        if (state.moduleLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = DorvoliaColors.gold)
        if (state.choices.any { it.group == "bible" }) {
            Text("Основной текст", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A null mainModule means the edition set in preferences, so this chip is labelled
                // with that edition's title.
                FilterChip(selected = state.mainModule == null, onClick = { model.modules.selectMainModule(null); model.modules.openPassage(verse) }, label = { Text(state.preferences.edition.title) })
                state.choices.filter { it.group == "bible" }.forEach {
                    FilterChip(selected = state.mainModule == it.id, onClick = { model.modules.selectMainModule(it.id); model.modules.openPassage(verse) }, label = { Text(it.title) })
                }
            }
        }
        listOf(
            "bible" to "Другие переводы",
            "commentary" to "Толкования",
            "dictionary" to "Словари",
            "crossReference" to "Параллельные места"
        ).forEach { (group, label) ->
            val selected = state.selections[group].orEmpty()
            // Selected modules come first, in their selection order; unselected ones sort at
            // Int.MAX_VALUE and keep their list order because sortedBy is stable. For example,
            // selection [b, a] and choices [a, c, b] give [b, a, c].
            val items = state.choices.filter { it.group == group }
                .sortedBy { selected.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            if (items.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                    // The reorder button appears only when at least two modules in the group are
                    // selected.
                    if (selected.size > 1) IconButton(onClick = { reorder = group }) {
                        Icon(Icons.Default.SwapVert, contentDescription = "Изменить порядок: $label")
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items.forEach { item ->
                        FilterChip(selected = item.id in selected, onClick = { model.modules.toggleModule(item); model.modules.openPassage(verse) }, label = { Text(item.title) })
                    }
                }
            }
        }
        if (state.choices.any { it.group == "dictionary" }) {
            Text("Поиск в словарях", style = MaterialTheme.typography.labelLarge)
            Text(
                "Введите слово или библейское понятие: выбранные словари покажут его значение. Это поиск в словарных статьях, а не в тексте Библии. Сначала выберите словарь выше.",
                color = DorvoliaColors.muted,
                style = MaterialTheme.typography.bodySmall
            )
            // The field and the search button stay off until at least one dictionary is selected.
            val disabled = state.selections["dictionary"].orEmpty().isEmpty()
            OutlinedTextField(
                value = search,
                onValueChange = { search = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !disabled,
                label = { Text("Слово или понятие") },
                singleLine = true
            )
            // Sends the typed word with the verse; disabled while a passage is loading or the text
            // is blank.
            TextButton({ model.modules.passage(verse, word = search) }, enabled = !disabled && search.isNotBlank() && !state.passageLoading) { Text("Искать") }
        }
        if (state.choices.any { it.group == "readingPlan" }) {
            TextButton({ plans = !plans }) {
                Text("Планы чтения")
                Icon(if (plans) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
            }
            if (plans) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a plan stores its id locally and asks the model for that plan with
                    // no start or end date.
                    state.choices.filter { it.group == "readingPlan" }.forEach { item ->
                        FilterChip(selected = planId == item.id, onClick = { planId = item.id; model.modules.plan(item.id) }, label = { Text(item.title) })
                    }
                }
                if (planId != null) {
                    // take(10) limits input to the length of YYYY-MM-DD, but the format itself is
                    // not checked before the text is sent.
                    OutlinedTextField(planStart, { planStart = it.take(10) }, label = { Text("Начало YYYY-MM-DD") }, singleLine = true)
                    // planId is a delegated var, so it is read again through ?.let rather than
                    // smart-cast.
                    TextButton({ planId?.let { model.modules.plan(it, startDate = planStart) } }) { Text("Начать план") }
                    OutlinedTextField(planEnd, { planEnd = it.take(10) }, label = { Text("Завершение YYYY-MM-DD") }, singleLine = true)
                    // Passes both the start and the end date so the model can work out the reading
                    // pace.
                    TextButton({ planId?.let { model.modules.plan(it, startDate = planStart, date = planEnd) } }) { Text("Рассчитать темп") }
                    state.plan?.let { day ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The previous and next values from the current plan day are passed as
                            // the second argument; each arrow is disabled when its value is null.
                            TextButton({ planId?.let { model.modules.plan(it, day.previous) } }, enabled = day.previous != null) { Icon(Icons.Default.ChevronLeft, contentDescription = "Предыдущий день плана") }
                            Text("День ${day.day}")
                            TextButton({ planId?.let { model.modules.plan(it, day.next) } }, enabled = day.next != null) { Icon(Icons.Default.ChevronRight, "Следующий день") }
                        }
                    }
                    // One text style is built here and shared by every plan text below.
                    val style = bibleTextStyle(state.preferences, tablet, true, DorvoliaColors.ink)
                    state.plan?.texts?.forEach { text ->
                        Text(text.title, style = MaterialTheme.typography.labelLarge)
                        SiteLinkText(text.text, style = style)
                        // The open button appears only for texts with an href, which is passed to
                        // onReference.
                        text.href?.let { TextButton({ onReference(it) }) { Text("Открыть") } }
                    }
                }
            }
        }
    }
    // The dialog sits outside the Column and shows while reorder is set; moveModule gets -1 or 1
    // for a one-step move, and dismissing clears reorder.
    reorder?.let { group ->
        BibleModuleOrderDialog(state, group, { model.modules.moveModule(it, -1) }, { model.modules.moveModule(it, 1) }, { reorder = null })
    }
}
