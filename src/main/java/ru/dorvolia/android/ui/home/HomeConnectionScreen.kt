/*
 * Shows the home screen's fallback for when content can't be reached. While the connection is
 * still being checked it shows only a loading skeleton. Otherwise it shows a centered message, a
 * retry button and three buttons for things that work without the network. It keeps no state of
 * its own: each button just calls the lambda the caller passed in, so retry and navigation are
 * handled outside.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun HomeConnectionScreen(
    connection: HomeConnection,
    onRetry: () -> Unit,
    onDownloads: () -> Unit,
    onBible: () -> Unit,
    onSettings: () -> Unit,
) {
    // The CHECKING state hands off to the skeleton, which receives only onDownloads; the return
    // stops the error layout from being drawn as well.
    if (connection == HomeConnection.CHECKING) {
        HomeLoadingSkeleton(onDownloads)
        return
    }

    // safeDrawingPadding is applied before the 24dp padding, so the 24dp margin sits inside the
    // system bars and cutouts instead of overlapping them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background)
            .safeDrawingPadding()
            .padding(horizontal = 24.dp, vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the column before fillMaxWidth, so it fills narrow screens but stops at
        // 420dp. For example, a 600dp-wide box minus 48dp of padding leaves 552dp, and the column
        // is 420dp, centered. Scrolling keeps every button reachable on short screens.
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = when (connection) {
                    // Only OFFLINE gets the no-network heading; any other non-CHECKING value falls
                    // to the temporarily-unavailable heading.
                    HomeConnection.OFFLINE -> "Нет подключения к сети"
                    else -> "Предание временно недоступно"
                },
                color = DorvoliaColors.ink,
                fontSize = 25.sp,
                fontFamily = dorvoliaSerif,
                textAlign = TextAlign.Center,
            )
            // This hint is the same in every error state and points the user to downloads and
            // saved Bible translations.
            Text(
                text = "Можно открыть скачанные материалы и сохранённые переводы Библии",
                color = DorvoliaColors.muted,
                textAlign = TextAlign.Center,
            )
            // Retry is the only filled, gold button, which sets it apart from the outlined buttons
            // below it.
            Button(
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DorvoliaColors.gold,
                    contentColor = DorvoliaColors.onGold,
                ),
            ) { Text(text = "Повторить попытку") }
            // The outlined buttons share the 56dp full-width sizing of retry, so the whole stack
            // lines up.
            OutlinedButton(
                onClick = onDownloads,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
            ) { Text(text = "Мои загрузки") }
            OutlinedButton(
                onClick = onBible,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
            ) { Text(text = "Библия оффлайн") }
            OutlinedButton(
                onClick = onSettings,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
            ) { Text(text = "Настройки качества и хранилища") }
        }
    }
}
