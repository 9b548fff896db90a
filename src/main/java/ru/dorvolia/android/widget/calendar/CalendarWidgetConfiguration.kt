/*
 * Runs the settings screen a widget host opens when a calendar widget is added or reconfigured.
 * The activity first marks the result as cancelled and checks the widget id against the provider's
 * ids. It then loads that widget's stored options into saveable Compose state and lets the user
 * edit three switches and the appearance. On save it writes the options to the store, redraws the
 * widget, schedules and triggers the worker, and only then returns RESULT_OK with the id. Every
 * edit replaces the whole options object with a copy, so the UI always reads one consistent
 * snapshot.
 */
package ru.dorvolia.android.widget.calendar

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.widget.WidgetAppearance
import ru.dorvolia.android.widget.WidgetAppearanceEditor
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

class CalendarWidgetConfiguration : ComponentActivity() {
    companion object {
        /**
         * Stores the options as the String produced by encode, so edits survive rotation and
         * process recreation; a null value, meaning not yet loaded, is saved as null.
         */
        private val optionsSaver: Saver<CalendarWidgetOptions?, String> = Saver(
            save = { it?.encode() },
            restore = { CalendarWidgetOptions.decode(it) },
        )

        /**
         * The data URI carries the widget id, so each widget gets its own PendingIntent; extras do
         * not count when Android matches intents, so without the URI all widgets would share
         * request code 0 and FLAG_UPDATE_CURRENT would overwrite one widget's id with another's.
         */
        internal fun pendingIntent(context: Context, id: Int): PendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, CalendarWidgetConfiguration::class.java)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setData(
                        Uri.parse(
                            "dorvolia://calendar-widget-settings/$id",
                        ),
                    )
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before anything else, so leaving by back, the arrow button or an early finish
        // reports cancellation to the host.
        setResult(RESULT_CANCELED)
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        )
        // A missing extra yields INVALID_APPWIDGET_ID, which is not among the provider's ids, so
        // the screen closes without touching the store.
        if (appWidgetId !in CalendarWidgetProvider.ids(this)) { finish(); return }
        val store = CalendarWidgetStore(this)
        setContent {
        DorvoliaTheme(darkTheme = isSystemInDarkTheme()) {
            // Null means the options are not loaded yet, and a spinner is shown.
            val options = rememberSaveable(
                stateSaver = optionsSaver,
            ) {
                mutableStateOf<CalendarWidgetOptions?>(null)
            }
            // Plain remember, not saveable: after recreation the flag starts false again, so the
            // controls are enabled.
            val saving = remember { mutableStateOf(false) }
            val error = remember { mutableStateOf<String?>(null) }
            // Keyed on the widget id, so the load runs once per screen and not on every
            // recomposition.
            LaunchedEffect(appWidgetId) {
                // Restored state takes precedence over the stored options
                if (options.value == null) {
                    try {
                        options.value = store.options(appWidgetId)
                    } catch (error: CancellationException) {
                        // Rethrown so that cancelling the effect stops the coroutine instead of
                        // being reported as a read failure.
                        throw error
                    } catch (_: Exception) {
                        // A failed read falls back to default options and an error message, so the
                        // screen stays usable rather than stuck on the spinner.
                        options.value = CalendarWidgetOptions()
                        error.value =
                            "Не удалось прочитать прежние настройки. " +
                                "Выберите оформление заново."
                    }
                }
            }
            Surface(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { finish() }) {
                            Text("←")
                        }
                        Text("Виджет календаря", style = MaterialTheme.typography.titleLarge)
                    }
                    // Each callback below copies from this snapshot; a change made during the same
                    // frame by another control would be overwritten, which the one-change-per-tap
                    // pattern avoids.
                    val current = options.value
                    if (current == null) {
                        CircularProgressIndicator()
                    } else {
                        Text("Что показывать", style = MaterialTheme.typography.titleMedium)
                        // All controls are disabled while a save is running, so the saved snapshot
                        // matches what is on screen.
                        CalendarOption("Чтения дня", current.readings, !saving.value) {
                            options.value = current.copy(readings = it)
                        }
                        CalendarOption(
                            "Материалы дня",
                            current.materials,
                            !saving.value,
                        ) { options.value = current.copy(materials = it) }
                        CalendarOption(
                            "Дата по старому стилю",
                            current.oldStyle,
                            !saving.value,
                        ) { options.value = current.copy(oldStyle = it) }
                        WidgetAppearanceEditor(
                            value = current.appearance,
                            enabled = !saving.value,
                        ) {
                            options.value = current.copy(appearance = it)
                        }
                        // Resets only the appearance; the three content switches keep their
                        // values.
                        TextButton(
                            onClick = {
                                options.value = current.copy(appearance = WidgetAppearance())
                            },
                            enabled = !saving.value,
                        ) { Text("Вернуть оформление по умолчанию") }
                        error.value?.let {
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                        // The saving flag is set before the coroutine starts, so the disabled
                        // button blocks a second save from a double tap.
                        Button(
                            onClick = {
                                saving.value = true
                                lifecycleScope.launch {
                                    try {
                                        // Options are written before the renderer runs, because
                                        // the renderer is given the store to read from and would
                                        // otherwise draw the old settings.
                                        store.configure(appWidgetId, current)
                                        CalendarWidgetRenderer.update(
                                            this@CalendarWidgetConfiguration,
                                            appWidgetId,
                                            store,
                                        )
                                        // The periodic work is scheduled first, then an immediate
                                        // refresh is requested, so fresh content does not wait for
                                        // the first period.
                                        CalendarWidgetWorker.schedule(this@CalendarWidgetConfiguration)
                                        CalendarWidgetWorker.refresh(this@CalendarWidgetConfiguration)
                                        // The host only keeps the new widget when the result is OK
                                        // and the extra carries its id.
                                        setResult(
                                            RESULT_OK,
                                            Intent().putExtra(
                                                AppWidgetManager.EXTRA_APPWIDGET_ID,
                                                appWidgetId,
                                            ),
                                        )
                                        finish()
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (_: Exception) {
                                        // On failure the message is shown and the controls are
                                        // re-enabled so the user can retry with the same options.
                                        error.value =
                                            "Не удалось сохранить настройки. " +
                                                "Повторите попытку."
                                        saving.value = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving.value,
                        ) { Text(if (saving.value) "Сохраняем…" else "Сохранить") }
                    }
                }
            }
        }
        }
    }

}

/**
 * A labelled switch row in which the title takes all the width left beside the switch, via
 * weight(1f), so the switches line up at the right edge.
 */
@Composable
private fun CalendarOption(title:String,checked:Boolean,enabled:Boolean,onChange:(Boolean)->Unit)=Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Text(title,Modifier.weight(1f));Switch(checked,onChange,enabled=enabled)}
