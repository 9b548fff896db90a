/*
 * Shows a bookmark button that marks a media author as a favorite for the current account's owner
 * key. MediaAuthorFavorite resolves that key from the application's auth state. While the screen
 * is at least STARTED, it reads whether the author is on the FAVORITE_AUTHORS shelf and reads
 * again whenever the library store reports a change for that owner. A tap toggles the shelf entry
 * and keeps the button disabled until the write ends, while AuthorFavoriteButton only draws the
 * icon and forwards clicks.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.media.MediaAuthor
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun MediaAuthorFavorite(author: MediaAuthor) {
    val context = LocalContext.current
    // Null when the context is not a DorvoliaApplication; every later step checks it, so the
    // button then stays disabled.
    val app = context.applicationContext as? DorvoliaApplication
    val auth = app?.auth?.state?.collectAsStateWithLifecycle()?.value
    val owner = app?.playbackStore?.ownerKey(auth?.ownerId)
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on owner and author id, so switching account or author resets favorite, ready and busy
    // to false.
    val favorite = remember(owner, author.id) { mutableStateOf(false) }
    val ready = remember(owner, author.id) { mutableStateOf(false) }
    val busy = remember(owner, author.id) { mutableStateOf(false) }
    LaunchedEffect(app, owner, author.id, lifecycleOwner.lifecycle, auth?.initialized) {
        // A non-positive author id or uninitialized auth skips loading, leaving ready false and
        // the button disabled.
        if (app == null || owner == null || author.id <= 0 || auth?.initialized != true) return@LaunchedEffect
        // The block is cancelled when the lifecycle drops below STARTED and rerun on return, so
        // each return re-reads the shelf.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            suspend fun refresh() {
                try {
                    favorite.value = app.libraryStore.contains(owner, LibraryShelf.FAVORITE_AUTHORS, author.id.toString())
                    // Ready turns true only after a successful read; a failed read is reported and
                    // keeps the button disabled.
                    ready.value = true
                } catch (error: CancellationException) {
                    // Rethrown so lifecycle or effect cancellation stops the coroutine instead of
                    // being reported as a read error.
                    throw error
                } catch (error: Exception) {
                    app.errors.report("Не удалось прочитать избранное автора.")
                }
            }
            refresh()
            // Suspends for as long as the lifecycle stays STARTED; changes for other owners are
            // ignored.
            app.libraryStore.changes.collect { changedOwner ->
                if (changedOwner == owner) refresh()
            }
        }
    }
    AuthorFavoriteButton(
        favorite = favorite.value,
        enabled = ready.value && auth?.initialized == true && !busy.value,
    ) {
        val application = app ?: return@AuthorFavoriteButton
        val initialOwner = owner ?: return@AuthorFavoriteButton
        // Rechecked here because the click can arrive after the state used for enabled has
        // changed.
        if (!ready.value || busy.value || auth?.initialized != true) return@AuthorFavoriteButton
        // Set before launching so a second tap during the write returns early.
        busy.value = true
        scope.launch {
            try {
                // Reads the live auth state; if the account changed since owner was captured, the
                // toggle is dropped.
                if (application.playbackStore.ownerKey(application.auth.state.value.ownerId) != initialOwner) return@launch
                // The state shown comes from toggle's return value, without waiting for the
                // changes collector to refresh it.
                favorite.value = application.libraryStore.toggle(
                    owner = initialOwner,
                    item = LibraryItem(
                        shelf = LibraryShelf.FAVORITE_AUTHORS,
                        id = author.id.toString(),
                        title = author.name,
                        subtitle = "Автор медиатеки",
                        imageUrl = author.imageUrl,
                        syncJson = JSONObject()
                            .put("foreignAgentNotice", author.foreignAgentNotice)
                            .toString(),
                    ),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                application.errors.report("Не удалось изменить избранное автора.")
            } finally {
                // Cleared on success, failure and cancellation alike, re-enabling the button.
                busy.value = false
            }
        }
    }
}

@Composable
fun AuthorFavoriteButton(
    favorite: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(48.dp),
        enabled = enabled,
    ) {
        Icon(
            imageVector = if (favorite) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
            contentDescription = if (favorite) "Убрать автора из избранного" else "Добавить автора в избранное",
            modifier = Modifier.size(22.dp),
            tint = DorvoliaColors.goldInk,
        )
    }
}
