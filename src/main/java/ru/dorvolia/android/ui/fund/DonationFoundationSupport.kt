/*
 * Formats kopek amounts as ruble labels and draws an opt-in row that lets the user add 10% to a
 * donation for the foundation's work. The caller owns the checked state: the checkbox and the
 * tappable caption both report the new value through onChange and never keep it themselves. The
 * large flag switches the sizes, padding and test tags together, so the same row can be shown as a
 * compact form field or as a larger consent step.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors

const val FOUNDATION_WORK_URL = "https://foundation.example/video/foundation-work/"

fun donationChargeLabel(kopeks: Long): String {
    val formatter = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU"))
    // Whole rubles drop the fraction, so 150000 kopeks reads "1 500 ₽". Any other amount always
    // shows two digits, so 1050 kopeks reads "10,50 ₽" and not "10,5 ₽".
    formatter.minimumFractionDigits = if (kopeks % 100 == 0L) 0 else 2
    formatter.maximumFractionDigits = 2
    // valueOf(kopeks, 2) moves the decimal point exactly (12345 becomes 123.45) with no
    // floating-point rounding, and the ru-RU locale supplies the comma separator and space
    // grouping.
    return "${formatter.format(BigDecimal.valueOf(kopeks, 2))} ₽"
}

@Composable
fun DonationFoundationSupport(
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
    large: Boolean = false,
    onDocument: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // With no handler from the caller, the URL opens externally. Keying remember on the context
    // keeps one lambda across recompositions.
    val openDocument = onDocument ?: remember(context) {
        { url: String -> SiteLinks.openExternal(context, url) }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (large) 12.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The large variant enlarges and scales the box and uses its own test tag, so tests can
        // tell the two screens apart.
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            modifier = Modifier
                .size(if (large) 56.dp else 48.dp)
                .scale(if (large) 1.25f else 1f)
                .testTag(
                    if (large) "donation-consent-foundation-support"
                    else "donation-foundation-support",
                ),
        )
        Column(Modifier.weight(1f)) {
            // Tapping the caption toggles the box by sending !checked. It is disabled together
            // with the checkbox.
            FlowRow(
                modifier = Modifier.fillMaxWidth().clickable(enabled = enabled) { onChange(!checked) },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The caption is split into three Text pieces so that FlowRow wraps between
                // phrases and not inside them.
                Text(
                    "+10% — добавить к пожертвованию на",
                    color = DorvoliaColors.ink,
                    fontSize = if (large) 16.sp else 13.sp,
                    lineHeight = if (large) 23.sp else 19.sp,
                )
                Text(
                    "работу фонда Предание",
                    color = DorvoliaColors.ink,
                    fontSize = if (large) 16.sp else 13.sp,
                    lineHeight = if (large) 23.sp else 19.sp,
                )
                Text(
                    "(необязательно)",
                    color = DorvoliaColors.ink,
                    fontSize = if (large) 16.sp else 13.sp,
                    lineHeight = if (large) 23.sp else 19.sp,
                )
            }
            // This link's clickable ignores enabled, so it still opens when the checkbox is
            // disabled.
            Text(
                text = "О работе фонда ↗",
                modifier = Modifier
                    .clickable { openDocument(FOUNDATION_WORK_URL) }
                    .padding(vertical = 6.dp)
                    .testTag(
                        if (large) "donation-consent-foundation-link"
                        else "donation-foundation-link",
                    ),
                color = DorvoliaColors.goldInk,
                fontSize = if (large) 13.sp else 12.sp,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}
