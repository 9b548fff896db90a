/*
 * Shows a scrollable bottom sheet of PDF reader controls. Each control reads the current
 * PdfOptions and reports a changed copy through onChange. The sheet keeps no state of its own, so
 * a control only moves once the caller passes the new options back in. Page-turning preferences go
 * straight to ReaderTurningSettings with their own callback. PdfToggle and PdfSlider lay out one
 * labelled switch row and one labelled slider.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.ranges.ClosedFloatingPointRange
import ru.dorvolia.android.data.reading.ReaderTurningPreferences
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.reading.ReaderTurningSettings
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun PdfSettingsSheet(options: PdfOptions, onChange: (PdfOptions) -> Unit, turning: ReaderTurningPreferences = ReaderTurningPreferences(), onTurning: (ReaderTurningPreferences) -> Unit = {}, onDismiss: () -> Unit) {
    AppBottomSheet(onDismiss, containerColor = DorvoliaColors.surface) {
        // The 620.dp height cap together with verticalScroll makes any content taller than the cap
        // scroll inside the sheet instead of growing it.
        Column(Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Настройки PDF", style = MaterialTheme.typography.headlineSmall)
            Text("Заполнение экрана", style = MaterialTheme.typography.titleSmall)
            // A chip is selected when options.fit equals its string key, and tapping it stores
            // that key. If fit holds any other string, no chip appears selected.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("width" to "По горизонтали", "height" to "По вертикали", "page" to "Вся страница").forEach { (value, label) -> FilterChip(options.fit == value, { onChange(options.copy(fit = value)) }, label = { Text(label) }) } }
            PdfToggle("Вертикальное листание", options.vertical) { onChange(options.copy(vertical = it)) }
            PdfToggle("Убрать белые поля автоматически", options.autoCrop) { onChange(options.copy(autoCrop = it)) }
            // The label truncates the fraction to a whole percent with toInt, so 0.125 shows as
            // 12%.
            PdfSlider("Боковые поля: ${(options.horizontalCrop * 100).toInt()}%", options.horizontalCrop, 0f..0.20f, "pdf-crop-horizontal") { onChange(options.copy(horizontalCrop = it)) }
            PdfSlider("Поля сверху и снизу: ${(options.verticalCrop * 100).toInt()}%", options.verticalCrop, 0f..0.20f, "pdf-crop-vertical") { onChange(options.copy(verticalCrop = it)) }
            // Stretch runs from 0.60 to 1.60, and 1.0 shows as 100%, which matches the note below.
            PdfSlider("Соотношение сторон: ${(options.stretch * 100).toInt()}%", options.stretch, 0.60f..1.60f, "pdf-stretch") { onChange(options.copy(stretch = it)) }
            Text("100% сохраняет исходные пропорции страницы", color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall)
            // Theme chips use the same key-matching pattern as the fit chips.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("system" to "Авто", "light" to "Светлая", "sepia" to "Сепия", "dark" to "Тёмная", "amoled" to "AMOLED").forEach { (value, label) -> FilterChip(options.theme == value, { onChange(options.copy(theme = value)) }, label = { Text(label) }) } }
            PdfToggle("Негатив страницы в тёмной теме", options.invertPage) { onChange(options.copy(invertPage = it)) }
            Text("Отключите негатив, чтобы сохранить исходные цвета иллюстраций", color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall)
            // Resetting replaces every PDF option with the PdfOptions() defaults, but leaves the
            // turning preferences as they are.
            TextButton({ onChange(PdfOptions()) }, content = ComposableSingletonsPdfSettingsSheet.resetAppearanceLabel)
            ReaderTurningSettings(turning, onTurning, true)
        }
    }
}

/**
 * The weight on the label gives the text all leftover width, which pushes the switch to the row's
 * end.
 */
@Composable private fun PdfToggle(label: String, value: Boolean, onChange: (Boolean) -> Unit) { Row(verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f)); Switch(value, onChange) } }

/**
 * The test tag lets UI tests find each slider, since both crop sliders share the same range.
 */
@Composable private fun PdfSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, tag: String, onChange: (Float) -> Unit) { Text(label); Slider(value, onChange, Modifier.testTag(tag), valueRange = range) }
