/*
 * Shows two toggle buttons in the player that add the current work or file to, or remove it from,
 * a favorites shelf and a "later" shelf. playerSaveTarget turns a PlaybackTrack into a LibraryItem
 * plus its matching later shelf. PlayerFavorites waits until auth is initialized, then reads
 * whether the item is on each shelf, and reads again whenever the library store reports a change
 * for the current owner. Each toggle runs in a coroutine guarded by a busy flag. PlayerSaveButtons
 * holds no state and only draws icons, descriptions and tints from the flags and callbacks it is
 * given; failures other than cancellation go to app.errors instead of being thrown.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.WatchLater
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Renders nothing when the track has no positive numeric work id, or when file is true and fileId
 * is not positive, because playerSaveTarget then returns null.
 */
@Composable
fun PlayerFavorites(
    track: PlaybackTrack,
    file: Boolean = false,
    dark: Boolean = false
) {
    // Outside a DorvoliaApplication context nothing is rendered.
    val app = LocalContext.current.applicationContext as? DorvoliaApplication ?: return
    val authState by app.auth.state.collectAsStateWithLifecycle()
    val owner =
        app.playbackStore.ownerKey(authState.ownerId)
    val scope = rememberCoroutineScope()
    val target = playerSaveTarget(track, file) ?: return
    val item = target.item
    val shelf = item.shelf
    val later = target.laterShelf
    // The only use of refresh is as a key of the reading effect below, so each change event
    // re-runs that read.
    var refresh by remember { mutableIntStateOf(0) }
    // These flags are reset to false when owner, item id or file mode changes, so a previous
    // track's or account's state is not shown while the new read is pending.
    var saved by remember(owner, item.id, file) { mutableStateOf(false) }
    var queued by remember(owner, item.id, file) { mutableStateOf(false) }
    var busy by remember(owner, item.id, file) { mutableStateOf(false) }

    // Starts collecting changes only after auth is initialized; a new owner restarts the
    // collection, so events for the old owner no longer count.
    LaunchedEffect(owner, authState.initialized) {
        if (!authState.initialized) return@LaunchedEffect
        app.libraryStore.changes.collect { changedOwner ->
            if (changedOwner == owner) refresh += 1
        }
    }
    // Before auth is initialized, both flags stay false and the buttons are disabled.
    LaunchedEffect(owner, item.id, file, refresh, authState.initialized) {
        if (!authState.initialized) return@LaunchedEffect
        try {
            saved = app.libraryStore.contains(owner, shelf, item.id)
            queued = app.libraryStore.contains(owner, later, item.id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            app.errors.report(
                "Не удалось прочитать избранное."
            )
        }
    }

    // The busy check turns repeated taps into no-ops until the running toggle ends; the finally
    // block clears busy even when the store call fails.
    fun toggle(targetShelf: ru.dorvolia.android.data.library.LibraryShelf) {
        if (!authState.initialized || busy) return
        busy = true
        scope.launch {
            try {
                // The same item is sent with only its shelf swapped, so the favorite and later
                // entries share id and metadata; the returned value is the new membership.
                val active = app.libraryStore.toggle(
                    owner,
                    item.copy(shelf = targetShelf)
                )
                // Any shelf other than the favorite shelf is treated as the later shelf.
                if (targetShelf == shelf) saved = active else queued = active
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                app.errors.report(
                    "Не удалось изменить избранное."
                )
            } finally {
                busy = false
            }
        }
    }

    PlayerSaveButtons(
        favorite = saved,
        later = queued,
        target = if (file) "файл" else "произведение",
        dark = dark,
        enabled = authState.initialized && !busy,
        onFavorite = { toggle(shelf) },
        onLater = { toggle(later) }
    )
}

/**
 * Example: workId "42" with file false gives id "42" on FAVORITE_WORKS, titled workTitle with
 * artist as subtitle; file true with kind K and fileId 7 gives id "K_7" on FAVORITE_FILES, titled
 * with the track title.
 */
fun playerSaveTarget(
    track: PlaybackTrack,
    file: Boolean
): PlayerSaveTarget? {
    // A non-numeric, zero or negative workId makes the result null.
    val workId = track.workId.toLongOrNull()
        ?.takeIf { it > 0 }
        ?: return null
    if (file && track.fileId <= 0) return null
    return PlayerSaveTarget(
        item = LibraryItem(
            shelf = if (file) {
                LibraryShelf.FAVORITE_FILES
            } else {
                LibraryShelf.FAVORITE_WORKS
            },
            id = if (file) "${track.kind}_${track.fileId}" else workId.toString(),
            title = if (file) track.title else track.workTitle,
            subtitle = if (file) track.workTitle else track.artist,
            imageUrl = track.cover,
            workId = workId,
            kind = if (file) track.kind else null,
            syncJson = JSONObject()
                .put("foreignAgentNotice", track.foreignAgentNotice)
                .toString()
        ),
        laterShelf = if (file) {
            LibraryShelf.LATER_FILES
        } else {
            LibraryShelf.LATER_WORKS
        }
    )
}

@Composable
fun PlayerSaveButtons(
    favorite: Boolean,
    later: Boolean,
    target: String,
    dark: Boolean = false,
    enabled: Boolean = true,
    onFavorite: () -> Unit,
    onLater: () -> Unit
) {
    // This is the colour for an unchecked button; a checked button is gold whether or not dark is
    // set.
    val tint = if (dark) Color.White else DorvoliaColors.ink
    Row {
        IconToggleButton(
            checked = favorite,
            onCheckedChange = { onFavorite() },
            enabled = enabled
        ) {
            // The target noun passed in by the caller is inserted into the accessibility text for
            // both states.
            Icon(
                imageVector = if (favorite) {
                    Icons.Filled.Bookmark
                } else {
                    Icons.Filled.BookmarkBorder
                },
                contentDescription = if (favorite) {
                    "Убрать $target из избранного"
                } else {
                    "Добавить $target в избранное"
                },
                tint = if (favorite) {
                    DorvoliaColors.gold
                } else {
                    tint
                }
            )
        }
        IconToggleButton(
            checked = later,
            onCheckedChange = { onLater() },
            enabled = enabled
        ) {
            Icon(
                imageVector = if (later) {
                    Icons.Filled.WatchLater
                } else {
                    Icons.Outlined.WatchLater
                },
                contentDescription = if (later) {
                    "Убрать $target из отложенного"
                } else {
                    "Отложить $target"
                },
                tint = if (later) {
                    DorvoliaColors.gold
                } else {
                    tint
                }
            )
        }
    }
}
