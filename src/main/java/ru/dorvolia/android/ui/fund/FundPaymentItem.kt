/*
 * Renders the payment at one index of a fixed list as a lazy-list item, padded 16 dp horizontally,
 * with a click handler that opens a given url through SiteLinks.
 */
package ru.dorvolia.android.ui.fund

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.fund.FundPayment
import ru.dorvolia.android.ui.navigation.SiteLinks

/**
 * Binds the list and the context once, so invoke can then be called for each index.
 */
private class FundPaymentItem(
    private val items: List<FundPayment>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be within items, because an out-of-range index throws.
        val displayed = items[i]

        Box(
            modifier = Modifier.padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Обработчик пересоздаётся только при смене контекста.
            val onClick = remember(context) { fundPaymentAction(context) }
            FundPaymentRow(displayed, onClick, true)
        }
    }
}

/** Opens a payment row's recipient link through the site link router. */
internal fun fundPaymentAction(context: Context): (String) -> Unit = { url -> SiteLinks.open(context, url) }
