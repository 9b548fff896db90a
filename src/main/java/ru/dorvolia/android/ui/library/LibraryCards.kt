/*
 * Draws two Compose pieces for the library screen: a header with a title, a row of action icons
 * and one status line, and a rounded card for an empty list. Neither holds state. The header
 * reports taps only through the callbacks it is given and takes its enabled states from the passed
 * flags, so the caller owns the data and decides what each tap does.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Highlight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Only authenticated and onOrder are required, and every other action defaults to a no-op. With
 * the default hasDownloads of false, the delete button starts disabled. When transferAction is
 * passed, onTransfer and transferEnabled go unused.
 */
@Composable
fun MineHeader(
    authenticated: Boolean,
    onOrder: () -> Unit,
    modifier: Modifier = Modifier,
    onRemoveDownloads: () -> Unit = {},
    onTransfer: () -> Unit = {},
    hasDownloads: Boolean = false,
    transferEnabled: Boolean = true,
    transferAction: (@Composable () -> Unit)? = null,
    onReaderAnnotations: () -> Unit = {}
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1f gives the title all the width the icon buttons leave, which pushes
            // the icons to the row's right edge.
            Text("Моё", color = DorvoliaColors.ink, fontSize = 28.sp, fontFamily = dorvoliaSerif, lineHeight = 34.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = onReaderAnnotations) { Icon(Icons.Outlined.Highlight, "Выделения и заметки", tint = DorvoliaColors.ink, modifier = Modifier.size(22.dp)) }
            // A caller-supplied transfer control replaces the default transfer button
            if (transferAction != null) transferAction() else IconButton(onClick = onTransfer, enabled = transferEnabled) { Icon(Icons.Outlined.CloudUpload, "Перенести на другое устройство", tint = DorvoliaColors.goldInk, modifier = Modifier.size(22.dp)) }
            // The tint is dimmed by hand to 40% muted when nothing is downloaded, matching the
            // disabled state that blocks onRemoveDownloads.
            IconButton(onClick = onRemoveDownloads, enabled = hasDownloads) { Icon(Icons.Outlined.DeleteOutline, "Удалить всё скачанное", tint = if (hasDownloads) DorvoliaColors.goldInk else DorvoliaColors.muted.copy(alpha = .4f)) }
            IconButton(onClick = onOrder, modifier = Modifier.background(DorvoliaColors.softSurface, RoundedCornerShape(14.dp))) { Icon(Icons.Outlined.CardGiftcard, "Заказать библиотеку", tint = DorvoliaColors.muted.copy(alpha = .65f), modifier = Modifier.size(22.dp)) }
        }
        // Switches on authenticated between an account-sync line and a device-only line; maxLines
        // of 1 with an ellipsis keeps the header one line tall on narrow screens.
        Text(if (authenticated) "Ваша библиотека · синхронизация с аккаунтом" else "Личная библиотека на этом устройстве", color = DorvoliaColors.muted, fontSize = 11.sp, lineHeight = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun LibraryEmpty(title: String, description: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(DorvoliaColors.surface)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(
            title,
            color = DorvoliaColors.ink,
            fontSize = 22.sp,
            fontFamily = dorvoliaSerif
        )
        Text(
            description,
            color = DorvoliaColors.muted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )
    }
}
