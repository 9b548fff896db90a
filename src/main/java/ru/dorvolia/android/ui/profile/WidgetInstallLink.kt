/*
 * Renders a tappable widget entry in the profile screen and falls back to manual instructions when
 * the system pin request reports failure. A click calls requestAppWidget, and its boolean result
 * drives a local showDialog flag. The dialog is emitted beside the button and only clears that
 * flag when closed, so it never retries the request.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.widget.AppWidgetKind
import ru.dorvolia.android.widget.requestAppWidget

/**
 * Кнопка-ссылка «Добавить» с иконкой и названием виджета.
 * Просит систему закрепить виджет; если запрос не удался — показывает диалог
 * с инструкцией, как добавить виджет вручную.
 */
@Composable
fun WidgetInstallLink(kind: AppWidgetKind, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on kind, so a different widget kind starts with the dialog hidden instead of
    // inheriting an open one.
    var showDialog by remember(kind) { mutableStateOf(false) }
    // Keyed on context and kind so the click lambda stays the same object across recompositions,
    // while still targeting the current kind.
    val onClick = remember(context, kind) {
        {
            val asked = requestAppWidget(context, kind)
            // Only a false result opens the dialog; a true result leaves the UI unchanged.
            if (!asked) showDialog = true
        }
    }
    TextButton(onClick = onClick, modifier = modifier) {
        // Иконка + две короткие строки (название и «Добавить»).
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // CALENDAR gets the calendar icon and every other kind gets the book icon; the
            // description is null because the title text beside it names the widget.
            Icon(
                if (kind == AppWidgetKind.CALENDAR) Icons.Outlined.CalendarMonth else Icons.Outlined.AutoStories,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = DorvoliaColors.goldInk,
            )
            // Weight lets the text column take the width left after the icon and the 8 dp gap.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    kind.title,
                    color = DorvoliaColors.ink,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
                // Capped at one line, while the title above may wrap.
                Text(
                    "Добавить",
                    color = DorvoliaColors.muted,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text("Понятно") } },
            title = { Text("Добавить виджет «${kind.title}»") },
            text = {
                Text(
                    "Зажмите свободное место на главном экране устройства. Откройте «Виджеты», найдите «Предание» и перетащите «${kind.title}» на экран.",
                )
            },
        )
    }
}
