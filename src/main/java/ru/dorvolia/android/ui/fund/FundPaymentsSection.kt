/*
 * Shows a campaign's payment history. Category chips filter page.payments by type, a growing count
 * limits how many rows appear, and FundPaymentRow draws each row. The chosen category and the
 * count are saved per campaign id, so opening another campaign starts over at donations with four
 * rows. FundPaymentRow is public and has an optional recipient line. Every link inside a row,
 * whether recipient or attached file, is reported to onLink as a URL string.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.data.fund.FundPayment
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

private val earlierPaymentsLabel: @Composable RowScope.() -> Unit = {
    Text("Показать более ранние")
}

private val allPaymentsLabel: @Composable RowScope.() -> Unit = {
    Text("Все пожертвования подопечного")
}

@Composable
fun FundPaymentsSection(page: FundCampaignDetail, onLink: (String) -> Unit) {
    // Keyed on the campaign id, so a different campaign resets the category to "donation". The
    // value survives configuration changes.
    var type by rememberSaveable(page.campaign.id) { mutableStateOf("donation") }
    // Starts with 4 rows; each "earlier" tap reveals 10 more.
    var visibleCount by rememberSaveable(page.campaign.id, type) { mutableIntStateOf(4) }
    // Filtering reruns only when payments or type change, and it keeps list order. Type values
    // must match the strings used by the chips below.
    val visiblePayments = remember(page.payments, type) { page.payments.filter { it.type == type } }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("fund-payment-history"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "Пожертвования и помощь",
            color = DorvoliaColors.ink,
            fontFamily = dorvoliaSerif,
            fontSize = 25.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps a payment.type value to its chip label. Tapping a chip changes type,
            // and because type is a rememberSaveable key, visibleCount resets to 4.
            listOf(
                "donation" to "Пожертвования",
                "transfer" to "Переводы",
                "expense" to "Расходы",
            ).forEach { (value, label) ->
                FilterChip(
                    selected = type == value,
                    onClick = { type = value },
                    label = { Text(label) },
                )
            }
        }
        // An empty category shows only this message. The earlier button also stays hidden, because
        // 4 is not less than 0.
        if (visiblePayments.isEmpty()) {
            Text("В последних операциях нет записей этой категории.", color = DorvoliaColors.muted, fontSize = 13.sp)
        }
        // take clamps to the list size. For example, 15 matching payments show 4 rows, then 14
        // after one tap, then all 15 after a second tap; the button then disappears because 24 is
        // not less than 15. key(payment.id) ties each row's composition to its payment.
        visiblePayments.take(visibleCount).forEach { payment ->
            key(payment.id) { FundPaymentRow(payment, onLink) }
        }
        if (visibleCount < visiblePayments.size) {
            TextButton(
                onClick = { visibleCount += 10 },
                modifier = Modifier.align(Alignment.CenterHorizontally).testTag("fund-earlier-payments"),
            ) { earlierPaymentsLabel() }
        }
        // This button is always shown. It passes onLink the address of the campaign's full
        // donations page, built from the campaign id.
        TextButton(
            onClick = { onLink("https://fund.example/fond/blago/${page.campaign.id}/donations") },
            modifier = Modifier.align(Alignment.CenterHorizontally).testTag("fund-all-payments"),
        ) { allPaymentsLabel() }
    }
}

@Composable
fun FundPaymentRow(payment: FundPayment, onLink: (String) -> Unit, showRecipient: Boolean = false) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DorvoliaColors.surface, RoundedCornerShape(16.dp))
            .padding(14.dp)
            .testTag("fund-payment-${payment.id}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Donation rows show the payer name or "Анонимно"; other rows show the payment caption.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                val payerName = if (payment.type == "donation") {
                    payment.payerName ?: "Анонимно"
                } else {
                    fundPaymentCaption(payment)
                }
                Text(payerName, color = DorvoliaColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp)
                fundDate(payment.date, true)?.let { Text(it, color = DorvoliaColors.muted, fontSize = 11.sp) }
            }
            // Outgoing amounts get a minus sign, incoming ones a plus; the amount never wraps.
            Text(
                "${if (payment.outgoing) "−" else "+"}${fundExactMoney(payment.amount)}",
                color = if (payment.outgoing) DorvoliaColors.ink else DorvoliaColors.fund,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
            )
        }
        if (showRecipient) {
            // Runs only when showRecipient is true. Expenses use the payerRecipient fields; all
            // other types use the recipient fields.
            val recipientId = if (payment.type == "expense") payment.payerRecipientId else payment.recipientId
            val recipientTitle = if (payment.type == "expense") payment.payerRecipientTitle else payment.recipientTitle
            recipientTitle?.let {
                // The button appears whenever a title exists. When the id is null it is disabled,
                // so the title still shows but does nothing on tap.
                TextButton(
                    onClick = { onLink("https://fund.example/fond/blago/$recipientId") },
                    enabled = recipientId != null,
                    contentPadding = PaddingValues(0.dp),
                ) { Text(it, fontSize = 13.sp) }
            }
        }
        // Shared payments add the caption as a muted line. For non-donations this repeats the
        // caption already shown as the row title.
        if (payment.shared) Text(fundPaymentCaption(payment), color = DorvoliaColors.muted, fontSize = 11.sp)
        payment.description?.let { Text(it, color = DorvoliaColors.muted, fontSize = 12.sp, lineHeight = 17.sp) }
        // Each attached file becomes a button. A file without a url is shown disabled, and a url
        // is passed to onLink only when the button is tapped.
        payment.files.forEach { document ->
            TextButton(onClick = { onLink(document.url!!) }, enabled = document.url != null, contentPadding = PaddingValues(0.dp)) {
                Text(document.title, fontSize = 12.sp)
            }
        }
    }
}
