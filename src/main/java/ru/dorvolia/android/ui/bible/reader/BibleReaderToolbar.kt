/*
 * Draws the Bible reader's top bar from one BibleReaderState snapshot and sends taps either to the
 * caller's callbacks or straight to BibleReaderViewModel. Contents, search, settings, bookmarks,
 * share and verse-materials taps only invoke callbacks. Chapter stepping and preference changes go
 * to the model, and each preference change passes a copy of the current preferences with one flag
 * altered. When hideUi is set, the two control rows are replaced by a single restore button, while
 * any warning still shows below either layout.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.components.subtleFloatingShadow
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun BibleReaderToolbar(
    state: BibleReaderState,
    model: BibleReaderViewModel,
    onVerse: (Int) -> Unit,
    onContents: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onBookmarks: () -> Unit,
    onShare: () -> Unit,
) {
    // Status-bar padding comes before the shadow and background, so both are drawn only in the
    // area below the status bar inset.
    Column(
        Modifier
            .statusBarsPadding()
            .subtleFloatingShadow(RectangleShape)
            .background(bibleBackground(state.preferences, DorvoliaColors.palette))
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        if (!state.preferences.hideUi) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The contents button stays disabled until a document is loaded. Its label falls
                // back to "Библия" when no book is known but always shows the chapter number.
                TextButton(onClick = onContents, modifier = Modifier.weight(1f), enabled = state.document != null) {
                    Icon(Icons.AutoMirrored.Filled.MenuBook, null, Modifier.size(19.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("${state.book?.shortTitle ?: "Библия"} · ${state.location.chapter}")
                }
                IconButton(onClick = onSearch, content = searchIconLambda)
                IconButton(onClick = onSettings, content = settingsIconLambda)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The previous and next buttons pass -1 and 1 to model.move, and both are disabled
                // while the document is null.
                IconButton(onClick = { model.move(-1) }, enabled = state.document != null, content = previousChapterIconLambda)
                // A set mainModule is looked up by id among the choices. For example, id "x" with
                // no matching choice shows "Модуль". Without a mainModule, the edition title is
                // shown instead.
                Text(
                    if (state.mainModule != null) state.choices.firstOrNull { it.id == state.mainModule }?.title ?: "Модуль" else state.preferences.edition.title,
                    modifier = Modifier.weight(1f),
                    color = DorvoliaColors.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelMedium,
                )
                // Hands the current readingVerse to the caller rather than opening anything here.
                IconButton(onClick = { onVerse(state.readingVerse) }, content = materialsIconLambda)
                IconButton(onClick = onShare, content = shareIconLambda)
                IconButton(onClick = onBookmarks, content = allBookmarksIconLambda)
                // Flips expandAll in a copied preferences object. The icon, content description
                // and tint all read the same flag, so they switch together on the next state.
                IconButton(onClick = { model.settings(state.preferences.copy(expandAll = !state.preferences.expandAll)) }) {
                    Icon(
                        if (state.preferences.expandAll) Icons.Default.UnfoldLess else Icons.Default.UnfoldMore,
                        if (state.preferences.expandAll) "Скрыть модули под стихами" else "Показать выбранные модули под каждым стихом",
                        tint = if (state.preferences.expandAll) DorvoliaColors.goldInk else DorvoliaColors.ink,
                    )
                }
                IconButton(onClick = { model.move(1) }, enabled = state.document != null, content = nextChapterIconLambda)
            }
        } else {
            // Brings the hidden reader controls back.
            TextButton(onClick = { model.settings(state.preferences.copy(hideUi = false)) }, content = showControlsButtonLambda)
        }
        // Shown whenever a warning is present, including when hideUi has collapsed the controls.
        state.warning?.let { Text(it.orEmpty(), color = DorvoliaColors.muted, style = MaterialTheme.typography.bodyMedium) }
    }
}
