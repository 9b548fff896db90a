/*
 * Holds the donate button label as one shared composable lambda whose RowScope receiver matches a
 * Material button's content slot.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsFundCampaignSections {
    internal val donateLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Помочь",
            fontSize = 17.sp,
        )
    }
}
