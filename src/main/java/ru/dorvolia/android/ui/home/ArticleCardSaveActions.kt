/*
 * Shows two icon buttons on an article card that add the article to, or remove it from, the
 * favorite-articles and later-articles library shelves. The composable builds one library item per
 * shelf from the home item. Once auth is initialized it reads shelf membership through
 * refreshSaved, and reads it again each time the library store reports a change for the current
 * owner scope. Taps go through toggleSave, which sets a busy flag shared by both buttons, so both
 * stay disabled until the toggle ends. Membership and busy state are remembered per owner scope,
 * owner generation and item id, so a new signed-in owner starts them again at false.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.WatchLater
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.auth.AuthState
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.library.publicationLibraryItem
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun ArticleCardSaveActions(item: HomeItem, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Without a DorvoliaApplication, app, auth and scopeId are all null, and both buttons stay
    // disabled.
    val app = context.applicationContext as? DorvoliaApplication
    // Collected with lifecycle awareness, so a change in auth state recomposes the card and
    // updates scopeId, generation and the effect keys below.
    val auth = app?.auth?.state?.collectAsStateWithLifecycle()?.value
    // The owner key serves as the library scope: it is passed to every store call and compared
    // with each scope emitted by libraryStore.changes.
    val scopeId = app?.playbackStore?.ownerKey(auth?.ownerId)
    val generation = auth?.ownerGeneration
    // The item can be null, which both the effect and the enabled check test for; when it is null
    // this button stays disabled and no membership is read.
    val favoriteItem = remember(item) { publicationLibraryItem(item, LibraryShelf.FAVORITE_ARTICLES) }
    val laterItem = remember(item) { publicationLibraryItem(item, LibraryShelf.LATER_ARTICLES) }
    // Keyed on scope, generation and id, so switching owner or article drops the old flags instead
    // of showing another owner's saved state.
    val inFavorite = remember(scopeId, generation, item.id) { mutableStateOf(false) }
    val inLater = remember(scopeId, generation, item.id) { mutableStateOf(false) }
    val busy = remember(scopeId, generation, item.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever a key changes. Keying on auth?.initialized makes it run again
    // once auth finishes initializing, since the guard below returns early until then. Only the
    // favorite item's id is used for the lookups on both shelves.
    LaunchedEffect(app, scopeId, generation, favoriteItem, auth?.initialized) {
        val container = app ?: return@LaunchedEffect
        val id = scopeId ?: return@LaunchedEffect
        val autoItem = favoriteItem ?: return@LaunchedEffect
        if (auth?.initialized != true) return@LaunchedEffect
        container.refreshSaved(id, autoItem, inFavorite, inLater)
        // collect suspends for as long as the effect lives, and it reloads only when the emitted
        // scope matches this owner.
        container.libraryStore.changes.collect { changedScope ->
            if (changedScope == id) container.refreshSaved(id, autoItem, inFavorite, inLater)
        }
    }

    Row(modifier.testTag("article-save-actions:${item.id}")) {
        // Both buttons read the same busy flag, so a tap on either one disables the pair until its
        // toggle completes.
        IconButton(
            onClick = {
                app.toggleSave(
                    favoriteItem,
                    laterItem,
                    scopeId,
                    auth,
                    scope,
                    busy,
                    generation,
                    inFavorite,
                    inLater,
                    LibraryShelf.FAVORITE_ARTICLES
                )
            },
            enabled = app != null && auth?.initialized == true && favoriteItem != null && !busy.value
        ) {
            ArticleSaveIcon(
                vector = if (inFavorite.value) Icons.Default.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = if (inFavorite.value) "Убрать статью из избранного" else "Добавить статью в избранное",
                tint = if (inFavorite.value) DorvoliaColors.gold else Color.White
            )
        }
        IconButton(
            onClick = {
                app.toggleSave(
                    favoriteItem,
                    laterItem,
                    scopeId,
                    auth,
                    scope,
                    busy,
                    generation,
                    inFavorite,
                    inLater,
                    LibraryShelf.LATER_ARTICLES
                )
            },
            enabled = app != null && auth?.initialized == true && laterItem != null && !busy.value
        ) {
            ArticleSaveIcon(
                vector = if (inLater.value) Icons.Default.WatchLater else Icons.Outlined.WatchLater,
                contentDescription = if (inLater.value) "Убрать статью из «Позже»" else "Добавить статью в «Позже»",
                tint = if (inLater.value) DorvoliaColors.gold else Color.White
            )
        }
    }
}

/**
 * Reads the two shelves one after the other. Cancellation is rethrown so that a restarted or
 * disposed effect stops normally. Any other failure is reported and leaves the previous flag
 * values in place.
 */
private suspend fun DorvoliaApplication.refreshSaved(
    ownerId: String,
    item: LibraryItem,
    inFavorite: MutableState<Boolean>,
    inLater: MutableState<Boolean>
) {
    try {
        inFavorite.value = libraryStore.contains(ownerId, LibraryShelf.FAVORITE_ARTICLES, item.id)
        inLater.value = libraryStore.contains(ownerId, LibraryShelf.LATER_ARTICLES, item.id)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        errors.report("Не удалось прочитать сохранённые статьи.")
    }
}

/**
 * Returns without doing anything when the app, owner, item or initialized auth is missing, or when
 * a toggle is already running.
 */
private fun DorvoliaApplication?.toggleSave(
    favoriteItem: LibraryItem?,
    laterItem: LibraryItem?,
    ownerId: String?,
    auth: AuthState?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    generation: Long?,
    inFavorite: MutableState<Boolean>,
    inLater: MutableState<Boolean>,
    shelf: LibraryShelf
) {
    val app = this ?: return
    val id = ownerId ?: return
    val item = if (shelf == LibraryShelf.FAVORITE_ARTICLES) favoriteItem else laterItem
    if (item == null || auth?.initialized != true || busy.value) return
    // The flag is set before launching, so a second tap that arrives before the coroutine starts
    // fails the busy check above.
    busy.value = true
    scope.launch {
        try {
            // Skip when the signed-in owner changed since this card was composed.
            app.auth.state.value.takeIf { it.ownerGeneration == generation }
                ?.takeIf { app.playbackStore.ownerKey(it.ownerId) == id }
                ?: return@launch
            // The toggle's result is used as the new membership of this shelf.
            val saved = app.libraryStore.toggle(id, item)
            // The toggle suspended, so generation is checked again, and a result that belongs to a
            // previous owner is discarded.
            if (app.auth.state.value.ownerGeneration != generation) return@launch
            if (shelf == LibraryShelf.FAVORITE_ARTICLES) inFavorite.value = saved else inLater.value = saved
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            app.errors.report("Не удалось сохранить статью. Попробуйте ещё раз.")
        } finally {
            // This runs on every path, including the early returns and cancellation, so the
            // buttons never stay disabled after a toggle.
            busy.value = false
        }
    }
}

@Composable
private fun ArticleSaveIcon(vector: ImageVector, contentDescription: String?, tint: Color) {
    // Both icons fill this 19 dp box; the shadow copy is shifted 1 dp down and blurred past the
    // box edges.
    Box(Modifier.size(19.dp)) {
        // Blurred dark copy underneath acts as a drop shadow for the icon.
        Icon(
            vector,
            null,
            Modifier
                .matchParentSize()
                .offset(y = 1.dp)
                .blur(1.dp, BlurredEdgeTreatment.Unbounded),
            Color.Black.copy(alpha = 0.65f)
        )
        // Only the top icon has a content description, so accessibility services announce the
        // button once and not the shadow copy.
        Icon(vector, contentDescription, Modifier.matchParentSize(), tint)
    }
}
