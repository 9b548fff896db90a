/*
 * Draws a two-button row for a home-feed card: a bookmark that adds the card's item to the
 * signed-in owner's library favorites or removes it, and a share button. cardFavorite first maps
 * the item to a LibraryItem, and a null result disables the bookmark. One effect listens to the
 * library store's change stream and bumps a counter for this owner. Each bump restarts a second
 * effect, which re-reads whether the item is on its shelf. A toggle runs in the composition's
 * coroutine scope, and a busy flag disables the button until the store call ends.
 */
package ru.dorvolia.android.ui.home

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.ui.theme.DorvoliaColors
import java.util.concurrent.CancellationException

@Composable
fun MediaCardCollectionActions(item: HomeItem) {
    val context = LocalContext.current
    val application = context.applicationContext as? DorvoliaApplication
    val scope = rememberCoroutineScope()
    val auth = application?.auth?.state?.collectAsStateWithLifecycle()?.value
    // Owner key built from the current auth owner id. The favorite and busy state are keyed on it,
    // so switching accounts resets both to false.
    val owner = application?.playbackStore?.ownerKey(auth?.ownerId)
    val favoriteItem = remember(item) { item.cardFavorite() }
    // Stays false until the read effect below has finished.
    val favorite = remember(owner, item.id) { mutableStateOf(false) }
    val busy = remember(owner, item.id) { mutableStateOf(false) }
    // Bumped on every library change for this owner so the favorite flag is re-read.
    val changes = remember { mutableIntStateOf(0) }

    // collect suspends for as long as owner and application are unchanged. A new owner cancels the
    // collection and restarts it, so changes for the previous owner stop counting.
    LaunchedEffect(owner, application) {
        val stores = application ?: return@LaunchedEffect
        stores.libraryStore?.changes?.collect { changedOwner ->
            if (changedOwner == owner) changes.intValue++
        }
    }

    // Re-runs when the owner, the mapped item or the change counter moves. If the application,
    // owner or mappable item is missing, favorite keeps its last value.
    LaunchedEffect(owner, favoriteItem, changes.intValue) {
        val stores = application ?: return@LaunchedEffect
        val active = owner ?: return@LaunchedEffect
        val value = favoriteItem ?: return@LaunchedEffect
        try {
            favorite.value = stores.libraryStore.contains(active, value.shelf, value.id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            stores.errors.report("Не удалось прочитать избранное.")
        }
    }

    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        IconButton(
            enabled = application != null && favoriteItem != null && !busy.value,
            onClick = {
                val stores = application ?: return@IconButton
                val active = owner ?: return@IconButton
                val value = favoriteItem ?: return@IconButton
                scope.launch {
                    busy.value = true
                    try {
                        // The icon is not updated here. It changes only once the store emits a
                        // change for this owner and the read effect runs again.
                        stores.libraryStore.toggle(active, value)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        stores.errors.report("Не удалось изменить избранное.")
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button is
                        // re-enabled in each case.
                        busy.value = false
                    }
                }
            }
        ) {
            Icon(
                if (favorite.value) Icons.Default.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = if (item.fileId != null) {
                    if (favorite.value) "Убрать файл из избранного"
                    else "Добавить файл в избранное"
                } else {
                    if (favorite.value) "Убрать произведение из избранного"
                    else "Добавить произведение в избранное"
                },
                tint = DorvoliaColors.goldInk
            )
        }

        IconButton(
            onClick = {
                AppTelemetry.contentAction(
                    when {
                        // File kind is checked before section, so an audio file in the blog
                        // section is tracked as AUDIO. Anything unmatched counts as WORK.
                        item.fileKind == "audio" -> AnalyticsContent.AUDIO
                        item.fileKind == "video" -> AnalyticsContent.VIDEO
                        item.section in setOf("blog", "bible") -> AnalyticsContent.ARTICLE
                        item.section == "fond" -> AnalyticsContent.CAMPAIGN
                        else -> AnalyticsContent.WORK
                    },
                    AnalyticsAction.SHARE,
                    item.fileId,
                    item.workId
                )
                val details = item.webUrl?.let {
                    // A site-relative webUrl gets a fixed site origin prepended, and absolute ones
                    // pass through. Without webUrl, a work page link is built from workId. With
                    // neither, nothing is shared, but the telemetry event above has already been
                    // sent.
                    if (it.startsWith('/')) "https://library.example$it" else it
                } ?: item.workId?.let { "https://library.example/media/work/$it" }
                if (details != null) {
                    try {
                        // The chooser lets the user pick the target app. A failure to start it is
                        // reported instead of being thrown.
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, details)
                                    putExtra(Intent.EXTRA_SUBJECT, item.title)
                                },
                                "Поделиться материалом"
                            )
                        )
                    } catch (_: Exception) {
                        application?.errors?.report("Не удалось поделиться ссылкой.")
                    }
                }
            }
        ) {
            Icon(
                Icons.Default.Share,
                contentDescription = "Поделиться",
                tint = DorvoliaColors.muted
            )
        }
    }
}

/**
 * Returns null when workId is null or not positive. Example: workId 12, fileId 5 and fileKind
 * "audio" give shelf FAVORITE_FILES and id "audio_5". The same item with any other kind falls back
 * to FAVORITE_WORKS and id "12".
 */
fun HomeItem.cardFavorite(): LibraryItem? {
    val work = workId?.takeIf { it > 0 } ?: return null
    val artifact = fileId?.takeIf { it > 0 && fileKind in setOf("audio", "video") }
    return LibraryItem(
        shelf = if (artifact == null) LibraryShelf.FAVORITE_WORKS else LibraryShelf.FAVORITE_FILES,
        id = if (artifact == null) work.toString() else "${fileKind}_$artifact",
        title = title,
        subtitle = if (artifact != null) workTitle else subtitle,
        imageUrl = (collectionImageUrl ?: imageUrl)?.takeIf {
            // The collection image is preferred over the item image. Only http, https or
            // site-relative URLs are kept, and anything else becomes null.
            it.startsWith("https://") || it.startsWith("http://") || it.startsWith('/')
        },
        workId = work,
        kind = fileKind.takeIf { artifact != null },
        sourceUrl = webUrl,
        syncJson = JSONObject()
            .put("hasAudio", hasAudio)
            .put("hasVideo", hasVideo)
            .put("hasBook", hasBook)
            .put("foreignAgentNotice", foreignAgentNotice)
            .toString()
    )
}
