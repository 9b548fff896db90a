/*
 * Shows description text through SiteLinkText, clamped to a set number of lines, with a toggle
 * that lifts the clamp. A saved expanded flag and an unsaved overflow flag, filled in from
 * collapsed text layouts, work together. The toggle is drawn when either flag is true, and each
 * tap flips expanded and reports the change to telemetry.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Expandable plain-text description.
 *
 * While collapsed the text is limited to [collapsedLines]. The expand/collapse affordance appears only
 * when the collapsed layout was truncated, or while the text is expanded.
 */
@Composable
fun ExpandableDescription(
    text: String,
    modifier: Modifier = Modifier,
    collapsedLines: Int = 4,
    style: TextStyle? = null,
    expandLabel: String = "Читать полностью",
    compactActions: Boolean = false,
) {
    // This flag is saved across recreation and keyed on text, so new text starts collapsed again.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    // This flag is not saved; it is rebuilt from the next collapsed layout and also resets when
    // text changes.
    var hasOverflow by remember(text) { mutableStateOf(false) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        // Layouts are recorded only while collapsed, because an expanded layout with unlimited
        // lines never overflows and would clear the flag; the last collapsed measurement is kept
        // instead.
        SiteLinkText(
            text = text,
            style = style ?: MaterialTheme.typography.bodyLarge.copy(color = DorvoliaColors.ink, lineHeight = 25.sp),
            maxLines = if (expanded) Int.MAX_VALUE else collapsedLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { layout -> if (!expanded) hasOverflow = layout.hasVisualOverflow },
        )
        fun toggleExpanded() {
            expanded = !expanded
            // The action is picked after the flip, so going from collapsed to expanded logs
            // EXPAND.
            AppTelemetry.contentAction(AnalyticsContent.OTHER, if (expanded) AnalyticsAction.EXPAND else AnalyticsAction.COLLAPSE)
        }
        // Expanded also counts here because hasOverflow may be false right after restoration. For
        // example, six wrapped lines with collapsedLines 4 overflow and show the toggle, while
        // three lines do not.
        if (hasOverflow || expanded) {
            val label = if (expanded) "Свернуть" else expandLabel
            // Compact mode uses a clickable Text with a 32 dp minimum height instead of a
            // TextButton.
            if (compactActions) Text(
                text = label,
                color = DorvoliaColors.article,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                modifier = Modifier
                    .heightIn(min = 32.dp)
                    .clickable(
                        role = Role.Button,
                        onClick = { toggleExpanded() },
                    )
                    .padding(horizontal = 0.dp, vertical = 6.dp),
            ) else TextButton(onClick = { toggleExpanded() }, contentPadding = PaddingValues(0.dp)) {
                Text(label, color = DorvoliaColors.article, fontSize = 13.sp)
            }
        }
    }
}
