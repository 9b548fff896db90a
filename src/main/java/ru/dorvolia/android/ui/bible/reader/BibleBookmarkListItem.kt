package ru.dorvolia.android.ui.bible.reader

import android.content.Context
import androidx.compose.runtime.Composable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.ui.navigation.SiteLinks

/**
 * Removes one Bible bookmark of the owner; a failure is reported, not thrown.
 */
internal suspend fun DorvoliaApplication.deleteBibleBookmark(owner: String, bookmark: BibleBookmark) {
    try {
        bibleBookmarks.remove(owner, bookmark.id)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        errors.report("Не удалось удалить закладку Библии.")
    }
}

/**
 * One row of a book's bookmarks: opening goes to the verse and closes the sheet, edit hands the
 * bookmark to the editor, delete removes it.
 */
@Composable
internal fun BibleBookmarkListItem(
    visible: List<BibleBookmark>,
    index: Int,
    context: Context,
    onDismiss: () -> Unit,
    edited: BibleBookmark?,
    setEdited: (BibleBookmark?) -> Unit,
    scope: CoroutineScope,
    app: DorvoliaApplication,
    owner: String,
) {
    val bookmark = visible[index]
    BibleBookmarkCard(
        entry = bookmark,
        onOpen = {
            SiteLinks.open(context, "https://library.example" + bookmark.path)
            onDismiss()
        },
        onEdit = { setEdited(bookmark) },
        onDelete = { scope.launch { app.deleteBibleBookmark(owner, bookmark) } },
    )
}
