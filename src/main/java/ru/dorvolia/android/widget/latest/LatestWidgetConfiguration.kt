/*
 * Lets the user set up one publications widget on the home screen: which sections it shows,
 * whether cards have covers, and its appearance. The activity reads the widget id from the
 * launching intent and rejects ids the provider does not report. It loads stored options once and
 * keeps edits in saveable state. Saving writes the options to the store, redraws the widget,
 * starts its background work and returns the id to the host. The companion builds the intent that
 * reopens this screen for a given widget.
 */
package ru.dorvolia.android.widget.latest

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.widget.WidgetAppearance
import ru.dorvolia.android.widget.WidgetAppearanceEditor

/** Экран настройки виджета публикаций. */
class LatestWidgetConfiguration : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The result is set to cancelled before anything else, so backing out or finishing early tells
    // the host the widget was not configured.
    setResult(Activity.RESULT_CANCELED)
    val id = intent.getIntExtra(
      AppWidgetManager.EXTRA_APPWIDGET_ID,
      AppWidgetManager.INVALID_APPWIDGET_ID
    )
    // A missing extra yields INVALID_APPWIDGET_ID, which fails this check like any id absent from
    // LatestWidgetProvider.ids, and the screen closes with the cancelled result.
    if (id !in LatestWidgetProvider.ids(this)) return finish()
    val store = LatestWidgetStore(this)
    setContent {
      DorvoliaTheme(isSystemInDarkTheme()) {
        // Null means the options are not loaded yet; optionsSaver keeps the user's edits across
        // activity recreation.
        var options by rememberSaveable(stateSaver = optionsSaver) { mutableStateOf<LatestWidgetOptions?>(null) }
        var saving by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
        // Loading runs only while options are null, so restored edits are not overwritten.
        // Cancellation is rethrown so the effect stops with the composition; any other failure
        // falls back to default options and shows a message.
        LaunchedEffect(id) { if (options == null) try { options = store.options(id) } catch (e: CancellationException) { throw e } catch (_: Exception) { options = LatestWidgetOptions(); error = "Не удалось прочитать прежние настройки. Выберите оформление заново." } }
        Surface(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically) { IconButton({ finish() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = MaterialTheme.colorScheme.onSurface) }; Text("Виджет публикаций", style = MaterialTheme.typography.titleLarge) }
          Text("Выберите, что будет появляться на рабочем столе.", style = MaterialTheme.typography.bodyMedium)
          options?.let { current ->
            Text("Разделы", style = MaterialTheme.typography.titleMedium)
            // Each row toggles one section in or out of the set; all controls are disabled while
            // saving is in progress.
            HomePublicationSection.entries.forEach { s -> Row(Modifier.fillMaxWidth().toggleable(s in current.sources, !saving, Role.Checkbox) { v -> options = current.copy(sources = if (v) current.sources + s else current.sources - s) }, verticalAlignment = Alignment.CenterVertically) { Checkbox(s in current.sources, null); Text(s.widgetLabel(), Modifier.padding(start = 8.dp)) } }
            Text("Карточки", style = MaterialTheme.typography.titleMedium)
            // The two rows act as a radio group over the single covers flag, true for cards with
            // covers and false for the dense list.
            listOf(true to "С обложками", false to "Плотный список").forEach { (v, t) -> Row(Modifier.fillMaxWidth().selectable(current.covers == v, !saving, Role.RadioButton) { options = current.copy(covers = v) }, verticalAlignment = Alignment.CenterVertically) { RadioButton(current.covers == v, null); Text(t, Modifier.padding(start = 8.dp)) } }
            WidgetAppearanceEditor(current.appearance, !saving) { options = current.copy(appearance = it) }
            // Resets only the appearance; the chosen sections and card style are kept.
            TextButton({ options = current.copy(appearance = WidgetAppearance()) }, enabled = !saving) { Text("По умолчанию") }
            if (current.sources.isEmpty()) Text("Выберите хотя бы один раздел.", color = MaterialTheme.colorScheme.error)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button({ 
              // Setting saving before launching the coroutine disables every control and the
              // button, so a second tap cannot start a parallel save.
              saving = true
              lifecycleScope.launch {
                try {
                  // The options are stored with offset forced to 0, whatever offset the current
                  // options carry.
                  store.configure(id, current.copy(offset = 0))
                  // The store is written first because the renderer is handed the store to draw
                  // from; only after that is the worker scheduled and refreshed.
                  LatestWidgetRenderer.update(this@LatestWidgetConfiguration, id, store); LatestWidgetWorker.schedule(this@LatestWidgetConfiguration); LatestWidgetWorker.refresh(this@LatestWidgetConfiguration)
                  // RESULT_OK with the widget id confirms placement to the host. If any step
                  // throws, the error is shown and saving is cleared so the user can retry, while
                  // the result stays cancelled.
                  setResult(Activity.RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)); finish()
                } catch (e: CancellationException) { throw e } catch (_: Exception) { error = "Не удалось сохранить настройки. Повторите попытку."; saving = false }
              }
            }, Modifier.fillMaxWidth(), enabled = current.sources.isNotEmpty() && !saving) { Text(if (saving) "Сохраняем…" else "Сохранить") }
          } ?: CircularProgressIndicator()
        } }
      }
    }
  }

  /**
   * Example: covers on, with the first and third of three sections chosen, saves as "1", the
   * encoded appearance, "1", "0", "1". On restore, a missing or non-"1" entry means covers off or
   * section not chosen.
   */
  companion object {
    // Порядок: обложки, оформление, затем по флагу на каждый раздел.
    private val optionsSaver = Saver<LatestWidgetOptions?, ArrayList<String>>(
      save = { options -> options?.let { arrayListOf(if (it.covers) "1" else "0", it.appearance.encode()).apply { HomePublicationSection.entries.forEach { s -> add(if (s in it.sources) "1" else "0") } } } },
      restore = { values -> LatestWidgetOptions(HomePublicationSection.entries.filterIndexed { i, _ -> values.getOrNull(i + 2) == "1" }.toSet(), values.firstOrNull() == "1", appearance = WidgetAppearance.decode(values.getOrNull(1))) }
    )
    /**
     * Every widget uses request code 0. The per-id data URI makes each intent distinct, so
     * FLAG_UPDATE_CURRENT does not overwrite the id extra held by another widget's PendingIntent.
     */
    internal fun pendingIntent(context: Context, id: Int): PendingIntent = PendingIntent.getActivity(context, 0, Intent(context, LatestWidgetConfiguration::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setData(Uri.parse("dorvolia://widget-settings/$id")).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
}
