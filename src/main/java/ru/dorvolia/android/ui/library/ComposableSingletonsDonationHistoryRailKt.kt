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
 * Each val is built once on first use of this object, so every caller shares one lambda instead of
 * allocating a new one on each recomposition.
 */
internal object ComposableSingletonsDonationHistoryRail {

    // Shown when the donation history is empty
    internal val `lambda$1826730059`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Пожертвований пока нет",
            color = DorvoliaColors.muted,
        )
    }

    // Loading indicator while the history is being fetched
    internal val `lambda$1894228930`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth(),
            color = DorvoliaColors.gold,
        )
    }

    /**
     * Retry label. The RowScope receiver lets it serve as a button's content slot.
     */
    internal val `lambda$639045138`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$_1726426432`: @Composable RowScope.() -> Unit = {
        Text(text = "Ещё пожертвования")
    }

    /**
     * Same text as the retry label above, but a separate instance.
     */
    internal val `lambda$1972319758`: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val `lambda$_61141445`: @Composable RowScope.() -> Unit = {
        Text(text = "Ещё получатели помощи")
    }
}
