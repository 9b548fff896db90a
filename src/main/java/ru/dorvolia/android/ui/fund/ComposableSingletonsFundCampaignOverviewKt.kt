/*
 * Keeps fixed composable lambdas in object fields, so one shared instance serves every caller in
 * the fund campaign overview.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors

object ComposableSingletonsFundCampaignOverview {
    /**
     * Draws nothing, so it can fill a save-actions slot that must be given some content.
     */
    internal val emptySaveActions: @Composable () -> Unit = { }

    internal val fullStoryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Полная история ↓",
            color = DorvoliaColors.article,
            fontSize = 13.sp,
        )
    }
}
