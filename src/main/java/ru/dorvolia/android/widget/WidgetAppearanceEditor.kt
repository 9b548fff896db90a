/*
 * Edits a WidgetAppearance through a Compose settings panel that keeps no state of its own. Each
 * control builds a changed copy of the current value and hands it to onChange, and the screen only
 * updates once the caller passes that copy back in. WidgetChoices draws one titled group of chips
 * per property. WidgetStylePreview draws a sample card with the current settings, which sits above
 * the controls.
 */
package ru.dorvolia.android.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.R
import ru.dorvolia.android.ui.theme.dorvoliaBrand
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Emits its children directly with no container of its own, so the caller's layout arranges them.
 * enabled only affects the chips and the switch; the preview is drawn whether or not editing is
 * enabled.
 */
@Composable
fun WidgetAppearanceEditor(
    value: WidgetAppearance,
    enabled: Boolean,
    onChange: (WidgetAppearance) -> Unit,
) {
    Text("Внешний вид", style = MaterialTheme.typography.titleLarge)
    WidgetStylePreview(value)
    WidgetChoices("Тема", WidgetTheme.entries, value.theme, enabled, { it.label }) {
        onChange(value.copy(theme = it))
    }
    WidgetChoices("Цвет", WidgetAccent.entries, value.accent, enabled, { it.label }) {
        onChange(value.copy(accent = it))
    }
    WidgetChoices("Фон", WidgetSurface.entries, value.surface, enabled, { it.label }) {
        onChange(value.copy(surface = it))
    }
    WidgetChoices("Плотность", WidgetDensity.entries, value.density, enabled, { it.label }) {
        onChange(value.copy(density = it))
    }
    WidgetChoices("Размер текста", WidgetTextSize.entries, value.text, enabled, { it.label }) {
        onChange(value.copy(text = it))
    }
    WidgetChoices("Шрифт текста", WidgetFont.entries, value.font, enabled, { it.label }) {
        onChange(value.copy(font = it))
    }
    // Opacity is offered only as these three percentages, and a chip is highlighted by equality.
    // If value.opacity holds any other number, such as 90, no chip appears selected.
    WidgetChoices("Непрозрачность фона", listOf(100, 85, 70), value.opacity, enabled, { "$it%" }) {
        onChange(value.copy(opacity = it))
    }
    // The label comes from a when over the radius: 12 is "Мягкие", 24 is "Округлые", and every
    // other value, including the offered 32, falls into the else branch.
    WidgetChoices(
        title = "Углы",
        choices = listOf(12, 24, 32),
        selected = value.radius,
        enabled = enabled,
        label = { when (it) { 12 -> "Мягкие"; 24 -> "Округлые"; else -> "Плавные" } },
    ) { onChange(value.copy(radius = it)) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Подписи под заголовками", modifier = Modifier.weight(1f))
        Switch(
            checked = value.metadata,
            onCheckedChange = { onChange(value.copy(metadata = it)) },
            enabled = enabled,
        )
    }
    Text(
        "Чем выше виджет, тем больше строк. Крупный текст и свободная плотность оставляют больше места каждой карточке.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Each chip is marked selected by comparing it to selected with ==, so enum entries and Ints match
 * by value. Clicking the chip that is already selected still calls onSelect with the same value.
 */
@Composable
fun <T> WidgetChoices(
    title: String,
    choices: List<T>,
    selected: T,
    enabled: Boolean,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips appear in list order, and FlowRow wraps them onto further lines when the width
            // runs out.
            choices.forEach { choice ->
                FilterChip(
                    selected = selected == choice,
                    enabled = enabled,
                    onClick = { onSelect(choice) },
                    label = { Text(label(choice)) },
                )
            }
        }
    }
}

@Composable
private fun WidgetStylePreview(value: WidgetAppearance) {
    // isSystemInDarkTheme reads the device setting, so the preview follows the system's light or
    // dark mode rather than any in-app theme choice.
    val palette = value.palette(isSystemInDarkTheme())
    // SERIF and PONOMAR get their own families, and every other font, SANS included, falls back to
    // dorvoliaSans.
    val fontFamily = when (value.font) {
        WidgetFont.SERIF -> dorvoliaSerif
        // This FontFamily is built from the font resource again on each recomposition of the
        // preview.
        WidgetFont.PONOMAR -> FontFamily(Font(R.font.ponomar_regular))
        else -> dorvoliaSans
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.linearGradient(
                    listOf(Color(palette.background), Color(palette.backgroundEnd)),
                ),
                shape = RoundedCornerShape(value.radius.dp),
            )
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.dorvolia_launcher_mark),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Предание.ру",
                color = Color(palette.ink),
                fontFamily = dorvoliaBrand,
                fontSize = 18.sp,
            )
        }
        Surface(
            shape = RoundedCornerShape((value.radius / 2).dp),
            color = Color(palette.card),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = "Пример оформления",
                    color = Color(palette.ink),
                    fontFamily = fontFamily,
                    fontWeight = if (value.font == WidgetFont.SANS) {
                        FontWeight.Bold
                    } else {
                        FontWeight.Normal
                    },
                    fontSize = (18 * value.text.factor).sp,
                )
                // The subtitle line is shown only while the "Подписи под заголовками" switch is
                // on.
                if (value.metadata) {
                    Text(
                        text = "Публикации и календарь",
                        color = Color(
                            if (value.accent == WidgetAccent.GOLD) {
                                palette.muted
                            } else {
                                palette.accent
                            },
                        ),
                        fontFamily = dorvoliaSans,
                        fontSize = (12 * value.text.factor).sp,
                    )
                }
            }
        }
    }
}
