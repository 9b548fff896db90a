/*
 * Posts system notifications for editorial messages, using one channel per message category, and
 * lets callers check for or remove them. Each message is posted under the tag "editorial:<id>"
 * with numeric id 0. Because cancel and isActive use the same key, posting the same message id
 * again replaces the earlier notification. Tapping a notification opens MainActivity with the
 * message url as its data and the message id under MESSAGE_ID.
 */
package ru.dorvolia.android.data.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.R

object EditorialNotifications {
    const val MESSAGE_ID = "editorial_message_id"

    private fun channel(category: String) = "editorial_$category"

    /**
     * A channel that has not been created yet gives null here, and null differs from
     * IMPORTANCE_NONE, so the category counts as enabled.
     */
    fun channelEnabled(context: Context, category: String): Boolean =
        context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channel(category))?.importance != NotificationManager.IMPORTANCE_NONE

    fun show(context: Context, message: AppNotification, image: Bitmap? = null) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val name = when (message.category) {
            "media" -> "Новые материалы"
            "fund" -> "Кому нужна помощь"
            else -> "Объявления Предания"
        }
        // The channel is created on every show. Repeating the call for an existing channel id
        // keeps the importance the user has chosen.
        manager.createNotificationChannel(NotificationChannel(channel(message.category), name, NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(message.url))
            .putExtra(MESSAGE_ID, message.id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The request code is the id cut to Int; for example, id 5 gives 5. This keeps different
        // messages' PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes the extras when the
        // same message is shown again.
        val tap = PendingIntent.getActivity(
            context,
            message.id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channel(message.category))
            .setSmallIcon(R.drawable.ic_editorial_notification)
            .setContentTitle(message.title)
            .setContentText(message.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setWhen(message.publishedAt)
            .setShowWhen(true)
            .also { builder ->
                if (image != null) builder.setLargeIcon(image)
                    .setStyle(NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message.body))
            }
            .build()
        manager.notify("editorial:${message.id}", 0, notification)
    }

    fun cancel(context: Context, id: Long) =
        context.getSystemService(NotificationManager::class.java).cancel("editorial:$id", 0)

    fun isActive(context: Context, id: Long) =
        context.getSystemService(NotificationManager::class.java).activeNotifications
            .any { it.tag == "editorial:$id" && it.id == 0 }
}
