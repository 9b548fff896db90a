/*
 * Shows a full-screen settings page with a back button above the profile preferences for the given
 * settings. The preferences sit in a centered, scrollable column. Its bottom padding comes from
 * miniPlayerContentPadding, given hasQueuedPlayback and a 24dp base. Pressing the back button only
 * calls onBack; the screen keeps no navigation state of its own.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.settings.AppSettings
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun ProfileSettingsScreen(
    settings: AppSettings,
    onBack: () -> Unit,
    hasQueuedPlayback: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background)
    ) {
        // Modifier order matters here. widthIn(max = 760.dp) comes before fillMaxWidth, so on a
        // 1000dp-wide screen the column is 760dp wide and centered by TopCenter. The system-bar
        // insets are applied before verticalScroll, which keeps the scroll viewport clear of the
        // bars. The paddings after it belong to the scrolled content, so the bottom gap appears
        // only when scrolled to the end.
        Column(
            modifier = Modifier
                .widthIn(max = 760.dp)
                .fillMaxHeight()
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = miniPlayerContentPadding(hasQueuedPlayback, 24.dp)),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TextButton(onClick = onBack) { Text("Назад") }
            ProfilePreferences(settings)
        }
    }
}
