/*
 * Renders the bookmark at a given list index as a card, with open, edit and delete callbacks that
 * are remembered and rebuilt only when their inputs change. Opening loads the site page for the
 * bookmark path and then calls onDismiss. Editing puts the bookmark into the shared editing state.
 * Deleting removes it by owner and id in a coroutine on the given scope.
 */
package ru.dorvolia.android.ui.bible.reader

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.ui.navigation.SiteLinks

class BibleBookmarkItemContent(
    val items: List<BibleBookmark>,
    val context: Context,
    val onDismiss: () -> Unit,
    val editing: MutableState<BibleBookmark?>,
    val scope: CoroutineScope,
    val app: DorvoliaApplication,
    val owner: String,
) {
    @Composable
    operator fun invoke(
        index: Int,
    ) {
        // Throws if index lies outside items.
        val bookmark = items[index]
        val open = remember(context, bookmark, onDismiss) {
            {
                SiteLinks.open(context, "https://library.example" + bookmark.path)
                onDismiss()
            }
        }
        val edit = remember(editing, bookmark) {
            { editing.value = bookmark }
        }
        val delete = remember(scope, app, owner, bookmark) {
            {
                scope.launch {
                    try {
                        app.bibleBookmarks.remove(owner, bookmark.id)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        app.errors.report("Не удалось удалить закладку Библии.")
                    }
                }
                // Makes the lambda yield Unit rather than the launched Job.
                Unit
            }
        }
        BibleBookmarkCard(
            entry = bookmark,
            onOpen = open,
            onEdit = edit,
            onDelete = delete,
        )
    }
}
