/*
 * Renders parts of a donation flow in Compose: a block of the foundation's bank details with a
 * copy button, a consent checkbox row with document links, and a consent dialog shown before
 * payment. DonationAgreement combines DonationOption with DonationDocumentLinks. The dialog reuses
 * the same links and passes document taps, confirm and dismiss to caller callbacks. None of these
 * functions keep their own state. Checked flags, enabled flags and the amount label come from the
 * caller, and changes go back only through callbacks, so the caller must store the new value for a
 * checkbox to change.
 */
package ru.dorvolia.android.ui.fund

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Turns a provider key into a display label by exact, case-sensitive match, so any other key is
 * returned as given: "sbp" gets its label, but "SBP" stays "SBP".
 */
internal fun providerName(value: String): String = when (value) {
    "paypal" -> "PayPal"
    "stripe" -> "Stripe"
    "yookassa" -> "ЮKassa"
    "uniteller" -> "Карта"
    "sbp" -> "СБП"
    else -> value
}
@Composable
internal fun FundBankDetails(
    details: List<Pair<String, String>>,
    onFeedback: (String) -> Unit,
    showTitle: Boolean = true,
) {
    // The context is read during composition so that the click lambda below can reach the
    // clipboard service.
    val context = LocalContext.current
    Column {
        // With showTitle false the caller can supply its own heading, and the spacer below still
        // renders.
        if (showTitle) {
            Text(
                "Реквизиты фонда",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(7.dp))
        // Each pair is shown as a small muted label above its value, in list order. An empty list
        // shows only the notice and the button.
        details.forEach { (label, value) ->
            Text(label, color = DorvoliaColors.muted, fontSize = 11.sp)
            Text(value, color = DorvoliaColors.ink, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
        }
        Text(
            "Банковский перевод выполняется в вашем банке. Онлайн-платёж для него не создаётся. Назначение перевода уточните у фонда.",
            color = DorvoliaColors.muted,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Copying writes one "label: value" line per pair, joined by newlines, so
        // [("ИНН","1"),("БИК","2")] becomes "ИНН: 1\nБИК: 2". If the service is not a
        // ClipboardManager, the safe cast gives null and no clip is set.
        Button(
            onClick = {
                val text = details.joinToString("\n") { "${it.first}: ${it.second}" }
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("Реквизиты фонда", text))
                onFeedback("Реквизиты скопированы. Проверьте назначение платежа перед переводом.")
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = DorvoliaColors.gold,
                contentColor = DorvoliaColors.onGold,
            ),
        ) {
            Text("Скопировать реквизиты", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The enabled flag reaches only the checkbox, so the document links stay tappable. A null
 * onDocument makes the links use the external opener.
 */
@Composable
internal fun DonationAgreement(
    accepted: Boolean,
    onAcceptedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    onDocument: ((String) -> Unit)? = null,
) {
    DonationOption(
        title = "Согласен с офертой и обработкой данных",
        checked = accepted,
        enabled = enabled,
        onChange = onAcceptedChange,
    )
    DonationDocumentLinks(onDocument)
}

@Composable
internal fun DonationOption(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is toggleable, so a tap on the text also flips the value. onChange receives
    // the negated value, and a disabled row ignores taps.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange makes the Checkbox display-only, so the row's toggleable is the
        // only click target and a tap is not handled twice.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = DonationPalette.accent,
                uncheckedColor = DorvoliaColors.muted,
                checkmarkColor = DorvoliaColors.onGold,
            ),
        )
        // weight(1f) lets a long title wrap within the width left after the checkbox.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
            color = DorvoliaColors.ink,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

@Composable
private fun DonationDocumentLinks(onDocument: ((String) -> Unit)?) {
    val context = LocalContext.current
    // Without a handler, documents open in an external browser.
    val openDocument = onDocument ?: { url -> SiteLinks.openExternal(context, url) }
    Row(verticalAlignment = Alignment.Top) {
        TextButton(onClick = { openDocument("https://donations.example/oferta.pdf") }) {
            Text("Оферта", fontSize = 12.sp, color = DorvoliaColors.ink)
        }
        TextButton(onClick = { openDocument("https://donations.example/fond/confidencial") }) {
            Text("Политика персональных данных", fontSize = 12.sp, color = DorvoliaColors.ink)
        }
    }
}

/**
 * The caller owns all dialog state. The enabled flag gates only the confirm button, which has a
 * test tag so tests can find it. Dismissal is always possible.
 */
@Composable
internal fun DonationConsentDialog(
    enabled: Boolean,
    onDocument: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    foundationSupport: Boolean = false,
    onFoundationSupportChange: (Boolean) -> Unit = {},
    amountLabel: String? = null,
) {
    // onDismissRequest fires on back press or on a tap outside the dialog, and it calls the same
    // callback as the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Перед оплатой", color = DorvoliaColors.ink, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Чтобы продолжить, подтвердите согласие с договором пожертвования (офертой) и обработкой персональных данных.",
                    color = DorvoliaColors.ink,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                DonationDocumentLinks(onDocument)
                // The support option is always enabled, whatever the dialog's enabled flag is. Its
                // changes go to onFoundationSupportChange, whose default ignores them.
                DonationFoundationSupport(
                    checked = foundationSupport,
                    enabled = true,
                    onChange = onFoundationSupportChange,
                    onDocument = onDocument,
                )
                // A null amountLabel shows a placeholder saying the amount is being checked. A
                // label of "500 ₽" renders as "К оплате: 500 ₽".
                Text(
                    amountLabel?.let { "К оплате: $it" } ?: "Проверяем сумму оплаты…",
                    color = DorvoliaColors.ink,
                    fontSize = 14.sp,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = enabled,
                onClick = onConfirm,
                modifier = Modifier.testTag("donation-consent-confirm"),
            ) { Text("Согласен") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Не сейчас") }
        },
        containerColor = DorvoliaColors.surface,
    )
}
