/*
 * Draws one notification card at a given index in a lazy grid. The card's click first reports the
 * notification as opened to the view model and then opens its URL through SiteLinks. The card
 * stacks an optional cropped image above a padded column with an unread marker and local publish
 * time, the title, and the body.
 */
package ru.dorvolia.android.ui.notifications

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.dorvolia.android.data.notifications.AppNotification
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

internal class NotificationGridItem(
    private val items: List<AppNotification>,
    private val model: NotificationsViewModel,
    private val context: Context,
    private val formatter: DateTimeFormatter,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must fall within items, which is the same list used to build this renderer.
        val notification = items[index]
        // The remember keys are model, notification and context, so the click lambda is rebuilt
        // only when one of them changes. Marking the item opened runs before leaving for the link.
        val onOpen = remember<() -> Unit>(model, notification, context) {
            {
                model.opened(notification.id)
                SiteLinks.open(context, notification.url)
            }
        }
        // Clip comes before background and clickable, so both the fill and the click area follow
        // the 22dp rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(DorvoliaColors.surface)
                .clickable(onClick = onOpen),
        ) {
            // With no image URL, no image slot is reserved, so cards without images are shorter.
            if (notification.imageUrl != null) {
                // The 16:9 ratio sets the height from the card width; for example, a 320dp-wide
                // card gets a 180dp image. Crop fills that box even when the source has a
                // different shape.
                AsyncImage(
                    model = notification.imageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(DorvoliaColors.softSurface),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null readAt means unread, and only then are the gold dot and its 8dp gap
                    // drawn before the time.
                    if (notification.readAt == null) {
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .background(DorvoliaColors.gold, RoundedCornerShape(4.dp)),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // publishedAt is read as epoch milliseconds and shown in the device's current
                    // default time zone, using the formatter passed in.
                    Text(
                        text = formatter.format(
                            Instant.ofEpochMilli(notification.publishedAt).atZone(ZoneId.systemDefault()),
                        ),
                        color = DorvoliaColors.muted,
                        fontSize = 11.sp,
                    )
                }
                Text(
                    text = notification.title,
                    color = DorvoliaColors.ink,
                    fontFamily = dorvoliaSerif,
                    fontSize = 21.sp,
                    lineHeight = 26.sp,
                )
                Text(
                    text = notification.body,
                    color = DorvoliaColors.muted,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                )
            }
        }
    }
}
