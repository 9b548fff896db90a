/*
 * Holds the immutable screen state of the Bible reader. This includes the loaded document, the
 * current location and preferences, the chosen main module, and separate loading, error and
 * failure fields for the main text, chapter modules, search and library. The derived members build
 * on each other: availableBooks merges module book lists with the document, book and chapter look
 * up the current location there, and verses picks module or chapter verses and trims them to the
 * view size.
 */
package ru.dorvolia.android.ui.bible.reader

import kotlin.LazyThreadSafetyMode
import ru.dorvolia.android.data.bible.BibleLibraryModule
import ru.dorvolia.android.data.bible.BibleModuleChoice
import ru.dorvolia.android.data.bible.BibleModuleText
import ru.dorvolia.android.data.bible.BiblePlanDay
import ru.dorvolia.android.data.bible.BibleSearchHit
import ru.dorvolia.android.data.bible.reader.BibleBook
import ru.dorvolia.android.data.bible.reader.BibleChapter
import ru.dorvolia.android.data.bible.reader.BibleDocument
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.data.bible.reader.BiblePreferences
import ru.dorvolia.android.data.bible.reader.BibleVerse
import ru.dorvolia.android.data.network.ApiResult

data class BibleReaderState(
    val document: BibleDocument? = null,
    val location: BibleLocation = BibleLocation(),
    val preferences: BiblePreferences = BiblePreferences(),
    val loading: Boolean = true,
    val error: String? = null,
    val warning: String? = null,
    val epoch: Int = 0,
    val choices: List<BibleModuleChoice> = emptyList(),
    val selections: Map<String, Set<String>> = emptyMap(),
    val moduleOrderRevision: Int = 0,
    val mainModule: String? = null,
    val moduleVerses: List<BibleVerse>? = null,
    val moduleTexts: List<BibleModuleText> = emptyList(),
    val moduleError: String? = null,
    val passageLoading: Boolean = false,
    val chapterModuleTexts: List<BibleModuleText> = emptyList(),
    val chapterModulesLoading: Boolean = false,
    val chapterModuleError: String? = null,
    val chapterModuleFailure: ApiResult.Failure? = null,
    val moduleLoading: Boolean = false,
    val plan: BiblePlanDay? = null,
    val search: List<BibleSearchHit> = emptyList(),
    val searchError: String? = null,
    val searching: Boolean = false,
    val authenticated: Boolean = false,
    val readingVerse: Int = 1,
    val library: List<BibleLibraryModule> = emptyList(),
    val libraryBusy: Boolean = false,
    val libraryMessage: String? = null,
    val uploadBytes: Long = 0,
    val generation: Long = 0,
    val failure: ApiResult.Failure? = null,
    val moduleFailure: ApiResult.Failure? = null,
    val libraryFailure: ApiResult.Failure? = null,
    val highlightedPassage: BibleLocation? = null,
) {
    // Books of the main module when it lists any, with chapters taken from the document
    // where present; otherwise the document's own books.
    val availableBooks: List<BibleBook> by lazy(LazyThreadSafetyMode.NONE) {
        // If no choice has the main module's id, or its book list is empty, passageBooks is null
        // and the document's books are used as they are.
        val choice = choices.firstOrNull { it.id == mainModule }
        val passageBooks = choice?.books?.takeIf { it.isNotEmpty() }
        // Every chapter from 1 to chapterCount is produced; one absent from the document becomes
        // empty, so with chapterCount 3 and only chapter 2 loaded, chapters 1 and 3 have no
        // verses.
        passageBooks?.map { book ->
            val chapters = (1..book.chapterCount).map { number ->
                document
                    ?.books
                    ?.firstOrNull { it.slug == book.slug }
                    ?.chapters
                    ?.firstOrNull { it.number == number }
                    ?: BibleChapter(number, emptyList())
            }
            // An order from 40.0 to 66.0 inclusive gives "new", any other order "old": 39.0 is old
            // and 40.0 new.
            BibleBook(
                slug = book.slug,
                title = book.title,
                shortTitle = book.shortTitle,
                testament = if (book.order in 40.0..66.0) "new" else "old",
                moduleBookNumber = book.number,
                chapters = chapters,
            )
        } ?: document?.books.orEmpty()
    }

    fun isHighlighted(number: Int): Boolean {
        val passage = highlightedPassage ?: return false
        // A highlight applies only when its book and chapter match the current location.
        if (passage.slug != location.slug || passage.chapter != location.chapter) {
            return false
        }

        // Inclusive range: verse 3 with to 5 highlights 3, 4 and 5, and a to below verse
        // highlights nothing.
        return number in passage.verse..passage.to
    }

    // Unlike availableBooks, book and chapter are searched again on every access.
    val book: BibleBook?
        get() = availableBooks.firstOrNull { it.slug == location.slug }

    val chapter: BibleChapter?
        get() = book?.chapters?.firstOrNull { it.number == location.chapter }

    val verses: List<BibleVerse>
        get() {
            // With a main module set, moduleVerses is used even when null, giving an empty list,
            // and the document chapter is never consulted.
            val base = if (mainModule != null) {
                moduleVerses.orEmpty()
            } else {
                chapter?.verses.orEmpty()
            }
            // A versesPerView of 0 shows the whole list.
            if (preferences.versesPerView == 0) {
                return base
            }

            // Starting at verse 5 with versesPerView 3 yields verses 5, 6 and 7 where present, in
            // the order of base.
            return base
                .filter { it.number >= location.verse }
                .take(preferences.versesPerView)
        }
}
