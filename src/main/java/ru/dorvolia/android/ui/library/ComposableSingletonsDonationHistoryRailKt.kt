/*
 * Holds fixed composable content for donation and recipient history lists. The empty-state text
 * and the full-width gold progress bar are typed as lazy-list item content. The retry and
 * load-more labels are typed as row content for button slots.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Each value is built once, on first access to the object, so callers get the same lambda instance
 * every time.
 */
internal object ComposableSingletonsDonationHistoryRail {

    // Shown when the donation history is empty
    internal val emptyDonationsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Пожертвований пока нет",
            color = DorvoliaColors.muted,
        )
    }

    // Loading indicator while the history is being fetched
    internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth(),
            color = DorvoliaColors.gold,
        )
    }

    internal val retryDonationsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val moreDonationsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ещё пожертвования")
    }

    /**
     * Shows the same text as retryDonationsLabel, but is kept as a separate value for the
     * recipients list.
     */
    internal val retryRecipientsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val moreRecipientsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ещё получатели помощи")
    }
}
