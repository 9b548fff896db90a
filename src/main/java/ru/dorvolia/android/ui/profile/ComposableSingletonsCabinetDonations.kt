/*
 * Holds one composable text label, created once with the object and shared by every caller that
 * references it.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCabinetDonations {
    internal val chooseHelpHistoryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Выбрать историю помощи")
    }
}
