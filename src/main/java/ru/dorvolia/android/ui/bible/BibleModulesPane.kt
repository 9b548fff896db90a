/*
 * Shows the Bible modules available to the signed-in owner, lets the user toggle them, and loads
 * the chosen verse's text from every selected module. Three effects share the Compose state
 * declared at the top. The first fetches the module choices and merges them with the saved
 * selection. The second writes the selection back through the application's store. The third
 * fetches the passage for the current coordinates, selection and submitted dictionary word. State
 * keyed on the owner generation resets when the owner changes. Any failure feeds the retry helper,
 * which bumps a shared attempt counter to rerun both fetches.
 */
package ru.dorvolia.android.ui.bible

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.BibleModuleChoice
import ru.dorvolia.android.data.bible.BibleModuleText
import ru.dorvolia.android.data.bible.BibleModulesApi
import ru.dorvolia.android.data.bible.BiblePassageCoordinates
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.ui.bible.reader.bibleTextStyle
import ru.dorvolia.android.ui.bible.reader.knownBibleModuleKeys
import ru.dorvolia.android.ui.bible.reader.readKnownBibleModules
import ru.dorvolia.android.ui.bible.reader.readSelections
import ru.dorvolia.android.ui.bible.reader.rememberBibleSheetPreferences
import ru.dorvolia.android.ui.bible.reader.selectNewBibleModules
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun BibleModulesPane(
    coordinates: BiblePassageCoordinates?,
    modifier: Modifier = Modifier,
    onReference: (String) -> Unit,
    onProfile: () -> Unit,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a DorvoliaApplication.
    val application = context.applicationContext as DorvoliaApplication
    val authState by application.auth.state.collectAsStateWithLifecycle()
    val preferences = rememberBibleSheetPreferences()
    val configuration = LocalConfiguration.current
    val contentTextStyle = bibleTextStyle(
        preferences = preferences,
        tablet = configuration.screenWidthDp >= 600,
        module = true,
        color = DorvoliaColors.ink,
    )
    // Remembered without keys, so the same client instance survives owner changes.
    val api = remember { BibleModulesApi() }
    // Keyed on the owner generation, so a new owner starts with null choices and empty selection
    // and settings, and the settings are read from the store again.
    var choices by remember(authState.ownerGeneration) { mutableStateOf<List<BibleModuleChoice>?>(null) }
    var selected by remember(authState.ownerGeneration) { mutableStateOf<Map<String, Set<String>>>(emptyMap()) }
    var moduleSettings by remember(authState.ownerGeneration) { mutableStateOf(JSONObject()) }
    // Also keyed on the coordinates, so choosing another verse drops the old text, error and
    // failure before the new fetch starts.
    var passage by remember(authState.ownerGeneration, coordinates) {
        mutableStateOf<List<BibleModuleText>?>(null)
    }
    var error by remember(authState.ownerGeneration, coordinates) { mutableStateOf<String?>(null) }
    var query by remember(authState.ownerGeneration) { mutableStateOf("") }
    var submittedWord by remember(authState.ownerGeneration) { mutableStateOf("") }
    // Not keyed, so the counter keeps its value across owner changes; each increment restarts both
    // fetching effects.
    var attempt by remember { mutableIntStateOf(0) }
    var failure by remember(authState.ownerGeneration, coordinates) { mutableStateOf<ApiResult.Failure?>(null) }

    // The retry lambda only increments the attempt counter, which relaunches the choices and
    // passage effects.
    RetryOnConnection(failure = failure, key = authState.ownerGeneration to coordinates) {
        attempt += 1
    }

    LaunchedEffect(authState.initialized, authState.ownerGeneration, attempt) {
        // Does nothing until auth is initialized; the flag is an effect key, so the effect reruns
        // when it flips.
        if (!authState.initialized) return@LaunchedEffect
        failure = null
        when (val value = api.choices(application.auth.tokenForAuthorizedRequest())) {
            is ApiResult.Success -> {
                // Stored settings are read only on the first success for this owner generation;
                // later retries keep the in-memory settings and their edits.
                if (choices == null) {
                    moduleSettings = try {
                        application.bibleStore.modules(application.playbackStore.ownerKey(authState.ownerId))
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (exception: Exception) {
                        JSONObject()
                    }
                }
                // Modules in the "readingPlan" group are never offered here.
                choices = value.value.filter { it.group != "readingPlan" }
                error = null
                // The in-memory selection wins when non-empty; otherwise the saved selection is
                // the starting point. The known-module list from the settings is passed in as
                // well.
                selected = selectNewBibleModules(
                    choices = choices.orEmpty(),
                    previous = selected.ifEmpty { readSelections(moduleSettings) },
                    known = readKnownBibleModules(moduleSettings),
                )
                // The known list is overwritten only after the selection is computed, so the read
                // above still sees the previous list.
                moduleSettings.put(
                    "known",
                    JSONArray(knownBibleModuleKeys(choices.orEmpty())),
                )
            }
            is ApiResult.Failure -> {
                error = value.message
                failure = value
            }
        }
    }
    LaunchedEffect(authState.ownerGeneration, selected, choices) {
        // Saving waits until choices are loaded, so the initial empty selection cannot overwrite
        // the stored one.
        if (choices == null) return@LaunchedEffect
        moduleSettings.put("selection", JSONObject().apply {
            // For example, a selection of bible to {a, b} is written as "selection": {"bible":
            // ["a", "b"]}, replacing the previous value.
            selected.forEach { (group, ids) -> put(group, JSONArray(ids.toList())) }
        })
        application.saveBibleModules(
            application.playbackStore.ownerKey(authState.ownerId),
            moduleSettings,
        )
    }
    LaunchedEffect(authState.ownerGeneration, coordinates, selected, submittedWord, attempt) {
        // Clearing first makes the loading message show while the request runs.
        passage = null
        // No request is made without a verse or when every group is empty; `all` is also true for
        // an empty map, so passage stays null.
        if (coordinates == null || selected.values.all { it.isEmpty() }) return@LaunchedEffect
        // The submitted word is sent even when it is empty, and changing it refetches the passage.
        when (val value = api.passage(
            coords = coordinates,
            selection = selected,
            word = submittedWord,
            token = application.auth.tokenForAuthorizedRequest(),
        )) {
            is ApiResult.Success -> {
                passage = value.value
                error = null
            }
            is ApiResult.Failure -> {
                error = value.message
                failure = value
            }
        }
    }
    LazyColumn(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        item {
            Text("Модули к стиху", color = DorvoliaColors.ink, fontSize = 18.sp)
            TextButton(onClick = onProfile) {
                Text("Профиль")
            }
        }
        item {
            Text(
                if (authState.ownerId == null) {
                    "Публичные модули. Войдите, чтобы читать свои материалы."
                } else {
                    "Ваши переводы, толкования, словари и параллельные места"
                },
                color = DorvoliaColors.muted,
                fontSize = 12.sp,
            )
        }
        if (error != null) {
            item {
                Column {
                    Text(error.orEmpty(), color = DorvoliaColors.error)
                    // Clears the error and bumps the counter, which reruns both the choices and
                    // passage fetches.
                    TextButton(onClick = {
                        error = null
                        attempt += 1
                    }) {
                        Text("Повторить")
                    }
                }
            }
        }
        // The module loading hint shows only while choices are null and no error is shown.
        if (choices == null && error == null) {
            item { Text("Загружаю модули…", color = DorvoliaColors.muted) }
        }
        // Groups appear in the order their first module appears in the choices; any group other
        // than the three named ones gets the last heading.
        choices?.groupBy { it.group }?.forEach { (group, rows) ->
            item {
                Text(
                    text = when (group) {
                        "bible" -> "Переводы"
                        "commentary" -> "Толкования"
                        "dictionary" -> "Словари"
                        else -> "Параллельные места"
                    },
                    color = DorvoliaColors.ink,
                    fontSize = 13.sp,
                )
            }
            // The key joins group and id, so the same id in two groups still gives unique
            // lazy-list keys.
            items(rows, key = { "${group}:${it.id}" }) { choice ->
                ModuleChoiceItem(choice, group, selected) { selected = it }
            }
        }
        if (choices?.isEmpty() == true) {
            item {
                Text(
                    "Модули не найдены. На вкладке «Библия» на сайте можно подключить переводы, толкования, словари и параллельные места.",
                    color = DorvoliaColors.muted,
                    fontSize = 12.sp,
                )
            }
        }
        // The word field appears only while at least one dictionary module is selected.
        val dictionaryOn = selected["dictionary"].orEmpty().isNotEmpty()
        if (dictionaryOn) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Слово для толкового словаря") },
                )
                // Only this button changes the submitted word, trimmed, so typing alone never
                // triggers a fetch.
                TextButton(onClick = { submittedWord = query.trim() }) {
                    Text("Открыть словарную статью", color = DorvoliaColors.ink)
                }
            }
        }
        if (coordinates == null) {
            item {
                Text(
                    "Выберите стих, чтобы прочитать его в подключённых модулях.",
                    color = DorvoliaColors.muted,
                    fontSize = 12.sp,
                )
            }
        } else if (selected.values.any { it.isNotEmpty() } && passage == null && error == null) {
            item { Text("Загружаю текст модулей…", color = DorvoliaColors.muted) }
        }
        // Renders one item for each module text returned for the verse.
        items(passage.orEmpty()) { text ->
            PassageItem(text, contentTextStyle, onReference, context)
        }
        // A successful fetch that returned an empty list gets this message; a null passage means
        // the text is not loaded yet and shows nothing here.
        if (passage?.isEmpty() == true) {
            item {
                Text(
                    "У этих модулей нет текста для выбранного стиха.",
                    color = DorvoliaColors.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
