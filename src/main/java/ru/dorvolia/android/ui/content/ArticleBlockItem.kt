/*
 * Renders the article block at `index` and routes its reference and footnote taps into the
 * caller's two MutableState holders.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.dorvolia.android.data.content.ContentBlock
import ru.dorvolia.android.data.content.ContentPage

@Composable
internal fun LazyItemScope.ArticleBlockItem(blocks: List<ContentBlock>, index: Int, openLink: (String) -> Unit, bibleReference: MutableState<String?>, footnoteId: MutableState<String?>, content: ContentPage) {
                // `blocks[index]` throws if `index` is out of range. Each lambda is remembered per
                // state object, so it keeps its identity across recompositions. The footnote map's
                // keys tell the block which footnote ids exist.
                ArticleBlock(
                    blocks[index],
                    openLink,
                    remember(bibleReference) { { reference: String -> bibleReference.value = reference } },
                    remember(footnoteId) { { id: String -> footnoteId.value = id } },
                    content.footnotes.keys,
                )
            }
