/*
 * Renders the donations section of a profile cabinet in Jetpack Compose: a summary row with the
 * total amount and the count, then either an empty-state prompt or a bounded list of donation
 * cards. Each card is wrapped by CabinetItem and shows money and dates formatted by cabinetMoney
 * and cabinetDate. Recipient taps and paging requests go back to the caller through onOpen and
 * onMore. The loading flag only disables the paging button and changes its label.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.dorvolia.android.data.profile.CabinetDonations
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Emits its children straight into the caller's layout with no wrapper of its own, so how they
 * stack depends on the parent container.
 */
@Composable
fun CabinetDonationsPane(
    data: CabinetDonations,
    loading: Boolean,
    onMore: () -> Unit,
    onOpen: (String) -> Unit,
    onFund: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) { Text(cabinetMoney(data.totalAmount), style = MaterialTheme.typography.titleLarge); Text("Ваша помощь", color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall) }
        Column { Text(data.count.toString(), style = MaterialTheme.typography.titleLarge); Text("Пожертвований", color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall) }
    }
    // Returning early skips the list and the paging button, so hasMore has no effect while items
    // is empty.
    if (data.items.isEmpty()) {
        Text("Здесь появится ваша помощь после оплаты.", style = MaterialTheme.typography.bodyMedium)
        TextButton(onFund) { Text("Пожертвовать") }
        return
    }
    // Caps the list at 500dp; any rows beyond that scroll inside it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 500.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        // Keying by id keeps each card's identity as more pages are appended; duplicate ids make
        // the lazy list throw.
        items(data.items, key = { it.id }) { donation ->
            CabinetItem {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(cabinetMoney(donation.amount), style = MaterialTheme.typography.titleMedium)
                    Text(cabinetDate(donation.date), color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall)
                }
                CabinetRecipient(donation.recipientId, donation.recipientTitle, onOpen)
                // Matches only the exact lowercase value "transfer".
                if (donation.kind == "transfer") Text("Трансфер", style = MaterialTheme.typography.labelSmall)
                donation.description?.let { Text(it, color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // Disabled while loading so repeated taps do not fire onMore again before the current load
        // ends.
        if (data.hasMore) item(key = "more") { TextButton(onMore, enabled = !loading) { Text(if (loading) "Загружаем…" else "Ещё пожертвования") } }
    }
}

@Composable
fun CabinetItem(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().background(DorvoliaColors.softSurface, RoundedCornerShape(16.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp), content = content)
}

// Recipients with an id are links to their fund page.
@Composable
fun CabinetRecipient(id: Long?, title: String, onOpen: (String) -> Unit) {
    // A null id gives plain ink-colored text with no click handler, while a non-null id turns the
    // title fund-colored and tappable, so id 42 opens a URL ending in "/blago/42".
    Text(title, modifier = if (id == null) Modifier else Modifier.clickable { onOpen("https://charity.example/fond/blago/$id") }, color = if (id == null) DorvoliaColors.ink else DorvoliaColors.fund, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Uses Russian grouping and at most two fraction digits, so 1234.5 becomes "1 234,5 ₽". A new
 * formatter is built on each call.
 */
fun cabinetMoney(amount: Double) = NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply { maximumFractionDigits = 2 }.format(amount) + " ₽"
/**
 * Null gives an empty string. A parseable offset timestamp shows day, short Russian month and
 * year, using the timestamp's own offset. Anything else falls back to its first ten characters.
 */
fun cabinetDate(value: String?): String = if (value == null) "" else try { OffsetDateTime.parse(value).toLocalDate().format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("ru-RU"))) } catch (e: Exception) { value.take(10) }
