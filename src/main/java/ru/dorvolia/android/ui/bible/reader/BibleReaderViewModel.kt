/*
 * Keeps the Bible reader's state in one state flow and rebuilds it from the per-owner store each
 * time the signed-in owner's generation changes, then loads the chosen edition's document. Links
 * passed to openUrl are remembered and applied again after each owner reload, setting the
 * location, highlight, edition and, for signed-in users, the main module. Navigation clamps the
 * target to verses the loaded chapter has, clears module data, saves the position and records
 * analytics and history. BibleReaderModules gets the same mutable flow and scope, so its reset,
 * loadChoices, loadMainModule and cancelPassage calls read and write this same state.
 */
package ru.dorvolia.android.ui.bible.reader

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.data.bible.reader.BiblePreferences
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.network.ApiResult

class BibleReaderViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as DorvoliaApplication
    /**
     * The only writable state, changed both here and by modules.
     */
    private val mutable = MutableStateFlow(BibleReaderState())
    val state: StateFlow<BibleReaderState> = mutable.asStateFlow()
    val modules = BibleReaderModules(app, viewModelScope, mutable)
    /**
     * Key for every save; stays "guest" until the first initialized auth state sets it.
     */
    private var owner = "guest"
    /**
     * The running document load. It is cancelled before a new load starts and on an owner change,
     * so an older result cannot overwrite newer state.
     */
    private var documentJob: Job? = null
    /**
     * Last link given to openUrl, applied again after every owner reload.
     */
    private var initialUrl: String? = null
    /**
     * Lets openUrl skip a link it has already applied.
     */
    private var handledUrl: String? = null

    init {
        // Reload the owner's saved reader state whenever the signed-in owner changes.
        viewModelScope.launch {
            // Only initialized states count, and only a new ownerGeneration triggers a reload.
            // collectLatest abandons an unfinished reload when the generation changes again.
            app.auth.state
                .filter { it.initialized }
                .map { it.ownerGeneration }
                .distinctUntilChanged()
                .collectLatest {
                    // Stops a load for the previous owner from writing into the new owner's state.
                    documentJob?.cancel()
                    owner = app.playbackStore.ownerKey(app.auth.state.value.ownerId)
                    modules.reset(owner)
                    val saved = app.bibleStore.modules(owner)
                    val preferences = app.bibleStore.settings(owner)
                    val location = app.bibleStore.location(owner)
                    // The saved "main" module is kept only as 1 to 20 digits with no leading zero:
                    // "42" is kept, while "042" or "" becomes null.
                    mutable.value = BibleReaderState(
                        preferences = preferences,
                        location = location,
                        generation = app.auth.state.value.ownerGeneration,
                        authenticated = app.auth.state.value.authenticated,
                        selections = readSelections(saved),
                        mainModule = saved.optString("main").takeIf { it.matches(Regex("[1-9][0-9]{0,19}")) },
                    )
                    // Building the fresh state dropped any link, so the link is applied again on
                    // top of the stored values.
                    initialUrl?.let { url ->
                        mutable.value = mutable.value.copy(highlightedPassage = BibleLocation.highlightFromUrl(url))
                        BibleLocation.fromUrl(url)?.let { mutable.value = mutable.value.copy(location = it) }
                        BibleLocation.editionFromUrl(url)?.let { mutable.value = mutable.value.copy(preferences = preferences.copy(edition = it)) }
                        // A module named in a link is honoured only for signed-in users.
                        if (mutable.value.authenticated) BibleLocation.moduleFromUrl(url)?.let { mutable.value = mutable.value.copy(mainModule = it) }
                    }
                    // Runs after the state is built, because load reads the edition and location
                    // from it.
                    load()
                }
        }
    }

    fun openUrl(url: String) {
        // Stored before the duplicate check, so even a handled link is applied again after the
        // next owner reload.
        initialUrl = url
        if (handledUrl == url) return
        handledUrl = url
        // Before auth is initialized the link is only remembered, and the init collector applies
        // it.
        if (!app.auth.state.value.initialized) return
        val location = BibleLocation.fromUrl(url)
        val highlight = BibleLocation.highlightFromUrl(url)
        mutable.value = mutable.value.copy(highlightedPassage = highlight)
        val edition = BibleLocation.editionFromUrl(url)
        val module = BibleLocation.moduleFromUrl(url)?.takeIf { mutable.value.authenticated }
        module?.let { mutable.value = mutable.value.copy(mainModule = it, moduleVerses = null) }
        // A different edition needs a new document, so load handles the location. Otherwise the
        // link's location, if any, is navigated to directly.
        if (edition != null && edition != mutable.value.preferences.edition) {
            mutable.value = mutable.value.copy(
                location = location ?: mutable.value.location,
                preferences = mutable.value.preferences.copy(edition = edition),
                // Marked as loading so load keeps the link's location instead of the verse being read.
                loading = mutable.value.loading || location != null,
            )
            load()
        } else location?.let { navigate(it, highlight) }
        // Module choices are fetched for the newly selected module.
        if (module != null) modules.loadChoices()
    }

    fun load(refresh: Boolean = false) {
        documentJob?.cancel()
        documentJob = viewModelScope.launch {
            // A refresh of a shown document keeps the verse being read. This is skipped while
            // loading, so a location set by a link or by the owner reload survives.
            if (mutable.value.document != null && !mutable.value.loading) mutable.value = mutable.value.copy(
                location = mutable.value.location.copy(verse = mutable.value.readingVerse, to = mutable.value.readingVerse),
            )
            mutable.value = mutable.value.copy(loading = true, error = null, failure = null)
            // On failure the previous document stays in state next to the error.
            when (val result = app.bible.load(mutable.value.preferences.edition, refresh)) {
                is ApiResult.Failure -> mutable.value = mutable.value.copy(loading = false, error = result.message, failure = result)
                is ApiResult.Success -> {
                    val document = result.value.document
                    // epoch is bumped to mark new content, and readingVerse restarts at the
                    // location's verse.
                    mutable.value = mutable.value.copy(
                        loading = false,
                        document = document,
                        warning = result.value.warning,
                        epoch = mutable.value.epoch + 1,
                        readingVerse = mutable.value.location.verse,
                    )
                    // Without a main module, an edition that lacks the book or chapter shows an
                    // error. With a main module this check is skipped.
                    if (mutable.value.mainModule == null && document.book(mutable.value.location)?.chapters?.any { it.number == mutable.value.location.chapter } != true) mutable.value = mutable.value.copy(
                        error = "В выбранном переводе нет этой книги или главы. Выберите другую в оглавлении.",
                    )
                    savePosition(mutable.value.location)
                    // Choices are fetched first if none are loaded; otherwise the main module's
                    // text is loaded.
                    if (mutable.value.mainModule != null) if (mutable.value.choices.isEmpty()) modules.loadChoices() else modules.loadMainModule()
                }
            }
        }
    }

    fun navigate(location: BibleLocation) = navigate(location, null)

    private fun navigate(location: BibleLocation, highlighted: BibleLocation?) {
        // The highlight is set even when the navigation below stops early.
        mutable.value = mutable.value.copy(highlightedPassage = highlighted)
        // With no document yet, the location is only stored for the coming load.
        mutable.value.document ?: return run { mutable.value = mutable.value.copy(location = location) }
        // A missing book or chapter only sets a warning and leaves the location unchanged.
        val chapter = mutable.value.availableBooks.firstOrNull { it.slug == location.slug }
            ?.chapters?.firstOrNull { it.number == location.chapter }
            ?: return run { mutable.value = mutable.value.copy(warning = "Эта книга или глава отсутствует в выбранном переводе.") }
        modules.cancelPassage()
        // Clamps to the first verse at or after the request: in verses 1..20, 25 gives 20 and 0
        // gives 1. An empty chapter keeps the requested number.
        val verse = chapter.verses.firstOrNull { it.number >= location.verse }?.number ?: chapter.verses.lastOrNull()?.number ?: location.verse
        // The range end is never before the start: verse 20 with to 5 gives 20, and with to 22 it
        // gives 22.
        val target = location.copy(verse = verse, to = maxOf(verse, location.to))
        mutable.value = mutable.value.copy(
            location = target,
            error = null,
            warning = null,
            epoch = mutable.value.epoch + 1,
            moduleVerses = null,
            choices = emptyList(),
            moduleTexts = emptyList(),
            passageLoading = false,
            readingVerse = target.verse,
        )
        savePosition(target)
        app.analytics.track(
            AnalyticsEvent.BIBLE_CHAPTER,
            AnalyticsProperties(
                content = AnalyticsContent.BIBLE,
                chapter = target.chapter,
            ),
        )
        // The title uses the book's short title, or a generic fallback if there is no book.
        app.rememberHistory(
            HistoryEntry.bible(
                url = "https://library.example${target.path}",
                title = "${(mutable.value.book?.shortTitle ?: "Библия")} ${target.chapter}",
            ),
        )
        if (mutable.value.mainModule != null) modules.loadMainModule()
    }

    fun move(direction: Int) {
        val state = mutable.value
        // Module verses, when loaded, replace the chapter's verses for paging.
        val verses = state.moduleVerses ?: state.chapter?.verses.orEmpty()
        val perView = state.preferences.versesPerView
        // In paged mode step by whole pages of verses, falling back to the adjacent chapter.
        if (perView > 0) {
            // Uses the first verse at or after the current one, or index 0 if there is none.
            val current = verses.indexOfFirst { it.number >= state.location.verse }.coerceAtLeast(0)
            // With perView 5 and current index 3, direction 1 gives 8. If there are only 6 verses,
            // that is out of range and the next chapter opens.
            val index = current + perView * direction
            if (index in verses.indices) {
                navigate(state.location.copy(verse = verses[index].number, to = verses[index].number))
                return
            }
        }
        // Also reached in scroll mode, where perView is 0 or less.
        moveChapter(direction)
    }

    fun moveChapter(direction: Int) {
        // Null at either end of the available books, so nothing happens.
        val target = adjacentBibleChapter(mutable.value.availableBooks, mutable.value.location, direction) ?: return
        navigate(target)
    }

    fun rememberVerse(number: Int, generation: Long) {
        val state = mutable.value
        // Ignored for a stale generation from before an owner switch, while loading, with no
        // chapter, or in paged mode. Only readingVerse and the saved position change, not
        // location.
        if (
            state.generation == generation && number > 0 && !state.loading && state.chapter != null &&
            state.preferences.versesPerView <= 0
        ) {
            mutable.value = state.copy(readingVerse = number)
            savePosition(state.location.copy(verse = number, to = number))
        }
    }

    /**
     * The verse at the top of the screen while scrolling, for the current owner's view.
     */
    fun updateReadingVerse(number: Int) = rememberVerse(number, mutable.value.generation)

    private fun savePosition(location: BibleLocation) = app.saveBibleLocation(owner, location)

    fun settings(value: BiblePreferences) {
        val edition = value.edition != mutable.value.preferences.edition
        val layoutSize = value.versesPerView != mutable.value.preferences.versesPerView
        mutable.value = mutable.value.copy(
            location = if (edition || layoutSize) {
                mutable.value.location.copy(verse = mutable.value.readingVerse, to = mutable.value.readingVerse)
            } else mutable.value.location,
            preferences = value,
            mainModule = mutable.value.mainModule.takeIf { !edition },
        )
        app.saveBiblePreferences(owner, value)
        // A new edition drops the main module and reloads the document.
        if (edition) {
            modules.selectMainModule(null)
            load()
        }
    }
}
