/*
 * Loads and keeps the Bible reader's module data in a shared MutableStateFlow: the list of
 * available modules, the texts shown beside a verse or a whole chapter, the main translation,
 * reading plans, search results and the user's module library. Each kind of work runs in its own
 * coroutine Job with its own revision counter. Starting a request bumps the counter and cancels
 * the previous job. A finished job writes to the state only if its revision, the state's
 * generation and the reader location still match a snapshot taken at launch. Module choices,
 * order, main module and plan start dates for the current owner live in one JSONObject that is
 * written back through the application after every change.
 */
package ru.dorvolia.android.ui.bible.reader

import android.content.Context
import android.net.Uri
import java.time.DateTimeException
import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.BibleLibraryApi
import ru.dorvolia.android.data.bible.BibleModuleChoice
import ru.dorvolia.android.data.bible.BibleModuleText
import ru.dorvolia.android.data.bible.BibleModulesApi
import ru.dorvolia.android.data.bible.BiblePassageCoordinates
import ru.dorvolia.android.data.bible.BibleSearchHit
import ru.dorvolia.android.data.bible.reader.BibleDocument
import ru.dorvolia.android.data.bible.reader.BibleSearchScope
import ru.dorvolia.android.data.bible.reader.searchBibleDocument
import ru.dorvolia.android.data.bible.reader.BibleVerse
import ru.dorvolia.android.data.bible.reader.biblePlanDay
import ru.dorvolia.android.data.bible.reader.biblePlanToday
import ru.dorvolia.android.data.network.ApiResult

/**
 * Owns no UI state of its own: every result is published by copying the BibleReaderState held in
 * mutable, so callers must share that same flow with the rest of the reader.
 */
class BibleReaderModules(
    private val app: DorvoliaApplication,
    private val viewModelScope: CoroutineScope,
    private val mutable: MutableStateFlow<BibleReaderState>,
    private val modules: BibleModulesApi = BibleModulesApi(),
    private val library: BibleLibraryApi = BibleLibraryApi(),
) {
    /**
     * Each Job slot holds the single in-flight request of one kind, and each revision counter next
     * to it marks which launch is the latest; an older coroutine compares its captured revision
     * and stays silent once it no longer matches.
     */
    private var choicesJob: Job? = null
    private var chapterJob: Job? = null
    private var chapterRevision = 0
    private var passageJob: Job? = null
    private var passageRevision = 0
    private var moduleJob: Job? = null
    private var moduleRevision = 0
    private var libraryJob: Job? = null
    private var searchJob: Job? = null
    private var searchRevision = 0
    /**
     * Key under which module settings are read and saved; it changes only in reset, and plan
     * compares against it to notice an owner switch.
     */
    private var owner = "guest"
    /**
     * In-memory copy of the owner's stored module settings, with keys "main", "selection", "known"
     * and "start:<plan id>"; persistModules writes the whole object at once.
     */
    private var moduleSettings = JSONObject()
    /**
     * Last retry closure set by readFailed; cleared whenever passages are cancelled or the owner
     * changes so an old retry cannot run against a new context.
     */
    private var failedReadRetry: (() -> Unit)? = null

    /**
     * Switches to another owner: invalidates and cancels every running job, then loads that
     * owner's stored module settings.
     */
    suspend fun reset(value: String) {
        // Revisions are bumped before the jobs are cancelled, so a job that is already finishing
        // sees a stale revision and skips its writes.
        searchRevision++; chapterRevision++; chapterJob?.cancel()
        passageRevision++; moduleRevision++
        failedReadRetry = null
        passageJob?.cancel(); moduleJob?.cancel(); choicesJob?.cancel(); libraryJob?.cancel(); searchJob?.cancel()
        owner = value; moduleSettings = JSONObject(); moduleSettings = app.bibleStore.modules(owner)
    }

    /**
     * Stops search, chapter, passage and module loading and clears their results and loading
     * flags; choice and library jobs keep running.
     */
    fun cancelPassage() {
        searchRevision++; searchJob?.cancel()
        chapterRevision++; chapterJob?.cancel()
        passageRevision++; moduleRevision++
        failedReadRetry = null
        passageJob?.cancel(); moduleJob?.cancel()
        mutable.value = mutable.value.copy(
            passageLoading = false, moduleLoading = false,
            chapterModuleTexts = emptyList(), chapterModulesLoading = false, chapterModuleError = null, chapterModuleFailure = null,
            searching = false,
            failure = null,
        )
    }

    /**
     * Loads the module texts for every verse of the current chapter in batches and shows them as
     * they arrive.
     */
    fun openChapter() {
        val revision = ++chapterRevision; chapterJob?.cancel()
        // Snapshot used by chapterCurrent to drop results once the generation, book slug or
        // chapter has moved on.
        val expected = mutable.value
        mutable.value = mutable.value.copy(
            chapterModuleTexts = emptyList(), chapterModulesLoading = true, chapterModuleError = null, chapterModuleFailure = null,
        )
        chapterJob = viewModelScope.launch {
            try {
                // Список модулей должен быть загружен до запроса текстов главы.
                if (mutable.value.choices.isEmpty()) {
                    // Starts a choices request only when none is active, then waits for it, so
                    // chapter texts are requested with the loaded selections.
                    if (choicesJob?.isActive != true) loadChoices()
                    choicesJob?.join()
                }
                // Checked again after the suspension, because the reader may have changed chapter
                // or closed expand-all mode while choices loaded.
                if (!chapterCurrent(revision, expected)) return@launch
                val state = mutable.value
                val book = state.book?.moduleBookNumber
                if (book != null) {
                    // The main module's own verses take precedence over the base chapter, so the
                    // batch ranges follow the verse numbering of the translation being read.
                    val canonical = state.moduleVerses ?: state.chapter?.verses.orEmpty()
                    val maxVerse = canonical.maxOfOrNull { it.number }
                    if (maxVerse != null) {
                        val result = mutableListOf<BibleModuleText>()
                        // Requests go in ranges of at most 80 verses; for a chapter whose highest
                        // verse is 176 the ranges are 1–80, 81–160 and 161–176.
                        for (start in 1..maxVerse step 80) {
                            val coordinates = BiblePassageCoordinates(book, state.location.chapter, start, minOf(start + 79, maxVerse))
                            val part = modules.passage(coordinates, state.selections, "", app.auth.tokenForAuthorizedRequest(), state.mainModule)
                            // Each network call is a suspension point, so currency is rechecked
                            // before any part of the reply is used.
                            if (!chapterCurrent(revision, expected)) return@launch
                            // A failed batch records the error and stops the loop, leaving the
                            // texts from earlier batches on screen.
                            when (part) {
                                is ApiResult.Failure -> { mutable.value = mutable.value.copy(chapterModuleError = part.message, chapterModuleFailure = part); break }
                                is ApiResult.Success -> {
                                    // Results accumulate across batches and are republished after
                                    // each one, deduplicated and sorted in the user's module
                                    // order.
                                    result += part.value
                                    mutable.value = mutable.value.copy(
                                        chapterModuleTexts = orderedBibleModuleTexts(result.distinct(), mutable.value.selections),
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                if (chapterCurrent(revision, expected)) {
                    mutable.value = mutable.value.copy(chapterModuleError = "Не удалось загрузить материалы главы.")
                }
            } finally {
                // Only the newest chapter request may clear the loading flag; an older one that
                // was cancelled leaves it to its successor.
                if (revision == chapterRevision) mutable.value = mutable.value.copy(chapterModulesLoading = false)
            }
        }
    }

    /**
     * Unlike the passage check, this also requires the expand-all preference, because chapter
     * texts are shown only in that mode.
     */
    private fun chapterCurrent(revision: Int, expected: BibleReaderState) =
        revision == chapterRevision && mutable.value.generation == expected.generation &&
            mutable.value.location.slug == expected.location.slug &&
            mutable.value.location.chapter == expected.location.chapter &&
            mutable.value.preferences.expandAll

    /**
     * Drops chapter texts and marks any chapter job stale.
     */
    fun closeChapter() {
        chapterRevision++; chapterJob?.cancel()
        mutable.value = mutable.value.copy(
            chapterModuleTexts = emptyList(), chapterModulesLoading = false, chapterModuleError = null, chapterModuleFailure = null,
        )
    }

    /**
     * Fetches the available modules, checks the main module against them, updates the selections
     * and persists the result; a failure installs a retry through readFailed.
     */
    fun loadChoices() {
        choicesJob?.cancel()
        choicesJob = viewModelScope.launch {
            try {
                mutable.value = mutable.value.copy(moduleError = null, failure = null)
                when (val result = modules.choices(app.auth.tokenForAuthorizedRequest())) {
                    is ApiResult.Failure -> readFailed(result) { loadChoices() }
                    is ApiResult.Success -> {
                        // Главный модуль остаётся, только если он есть среди библейских модулей.
                        val main = mutable.value.mainModule?.takeIf { id -> result.value.any { it.group == "bible" && it.id == id } }
                        mutable.value = mutable.value.copy(choices = result.value, mainModule = main, moduleError = null, failure = null)
                        // The main module is saved after validation, so an id no longer offered as
                        // a Bible module is stored as null.
                        moduleSettings.put("main", mutable.value.mainModule)
                        // Merges newly offered modules into the saved selection, using the "known"
                        // list read before it is replaced on the next line.
                        mutable.value = mutable.value.copy(selections =
                            selectNewBibleModules(result.value, mutable.value.selections, readKnownBibleModules(moduleSettings))
                        )
                        // Records every module now offered, so next time only modules that
                        // appeared since then count as new.
                        moduleSettings.put("known", JSONArray(knownBibleModuleKeys(result.value)))
                        persistSelections()
                        // The main translation is fetched here only if no verses for it are loaded
                        // yet.
                        if (mutable.value.mainModule != null && mutable.value.moduleVerses == null) loadMainModule()
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutable.value = mutable.value.copy(moduleError = "Не удалось получить список модулей.")
            }
        }
    }

    /**
     * Adds or removes one module id in its group; a group holds at most 8 ids, so with 8 already
     * selected a further id is ignored while removal still works.
     */
    fun toggleModule(choice: BibleModuleChoice) {
        val selected = mutable.value.selections[choice.group].orEmpty()
        val updated = when {
            choice.id in selected -> selected - choice.id
            selected.size >= 8 -> selected
            else -> selected + choice.id
        }
        // Passage texts are cleared because they were fetched for the previous selection.
        mutable.value = mutable.value.copy(
            selections = mutable.value.selections + (choice.group to updated),
            moduleTexts = emptyList(),
        )
        persistSelections()
    }

    /**
     * Moves a selected module one place up (direction -1) or down (+1) within its group.
     */
    fun moveModule(choice: BibleModuleChoice, direction: Int) {
        val group = mutable.value.selections[choice.group].orEmpty().toMutableList()
        val from = group.indexOf(choice.id); val to = from + direction
        // Ids not in the group, moves past either end and steps other than ±1 are ignored without
        // changing state.
        if (from < 0 || to !in group.indices || direction !in setOf(-1, 1)) return
        Collections.swap(group, from, to)
        // LinkedHashSet keeps the swapped order, which is what orderedBibleModuleTexts and the
        // saved selection rely on.
        val selections = mutable.value.selections + (choice.group to group.toCollection(LinkedHashSet()))
        mutable.value = mutable.value.copy(
            selections = selections,
            moduleOrderRevision = mutable.value.moduleOrderRevision + 1,
            moduleTexts = orderedBibleModuleTexts(mutable.value.moduleTexts, selections),
            chapterModuleTexts = orderedBibleModuleTexts(mutable.value.chapterModuleTexts, selections),
        )
        persistSelections()
    }

    /**
     * Changing the main module first stops all passage work, because those requests were built
     * with the old main module.
     */
    fun selectMainModule(id: String?) {
        cancelPassage()
        mutable.value = mutable.value.copy(mainModule = id, moduleVerses = null)
        moduleSettings.put("main", id); persistModules()
        if (id != null) loadMainModule()
    }

    /**
     * Loads the main module's verses for the current chapter; runs under guardedModules, so a
     * newer module request cancels this one.
     */
    fun loadMainModule() {
        guardedModules {
            val state = mutable.value
            val main = state.mainModule ?: return@guardedModules
            val book = state.book?.moduleBookNumber ?: run {
                mutable.value = mutable.value.copy(moduleError = "В этом модуле нет выбранной книги. Выберите другую в оглавлении.")
                return@guardedModules
            }
            val token = app.auth.tokenForAuthorizedRequest()
            val result = mutableListOf<BibleVerse>()
            // Without a token the verses are fetched as a translation of the base chapter in
            // ranges of up to 80 verses; with a token the whole chapter is requested at once.
            if (token == null) {
                // A chapter of 100 verses becomes two requests, for verses 1–80 and 81–100, each
                // bounded by the first and last verse numbers of its chunk.
                for (verses in (state.chapter?.verses ?: emptyList()).chunked(80)) {
                    val coordinates = BiblePassageCoordinates(book, state.location.chapter, verses.first().number, verses.last().number)
                    when (val part = modules.mainTranslation(coordinates, main, app.auth.tokenForAuthorizedRequest())) {
                        is ApiResult.Failure -> { readFailed(part) { loadMainModule() }; return@guardedModules }
                        is ApiResult.Success -> result += part.value
                    }
                }
                // Verses repeated across ranges keep their first copy, and the list is ordered by
                // verse number.
                val ordered = result.distinctBy { it.number }.sortedBy { it.number }
                // Epoch is increased together with the new verses, so the change is visible even
                // when the verse list compares equal.
                mutable.value = mutable.value.copy(epoch = mutable.value.epoch + 1, moduleVerses = ordered)
                return@guardedModules
            }
            when (val chapter = modules.chapter(main, book, state.location.chapter, token)) {
                is ApiResult.Failure -> readFailed(chapter) { loadMainModule() }
                is ApiResult.Success -> mutable.value = mutable.value.copy(
                    epoch = mutable.value.epoch + 1, moduleVerses = chapter.value,
                )
            }
        }
    }

    /**
     * Opening a verse also starts loading the module list when it is empty; passage does not, and
     * it can carry a word and a verse range.
     */
    fun openPassage(verse: Int) = requestPassage(verse, verse, word = "", ensureChoices = true)
    fun passage(verse: Int, to: Int = verse, word: String = "") =
        requestPassage(verse, to, word, ensureChoices = false)

    /**
     * Tracks an open event, then fetches module texts for verses verse..to of the chapter captured
     * at call time.
     */
    private fun requestPassage(verse: Int, to: Int, word: String, ensureChoices: Boolean) {
        app.analytics.track(
            AnalyticsEvent.BIBLE_MODULES,
            AnalyticsProperties(
                action = AnalyticsAction.OPEN,
                authenticated = app.auth.state.value.authenticated,
            ),
        )
        // Taking the revision and snapshot before launching means a later call makes this one's
        // results stale even before its coroutine starts.
        val revision = ++passageRevision; passageJob?.cancel()
        val expected = mutable.value
        mutable.value = mutable.value.copy(
            moduleTexts = emptyList(), moduleError = null, passageLoading = true, failure = null,
        )
        passageJob = viewModelScope.launch {
            try {
                // Starts loading the module list without waiting for it; the request below uses
                // the selections from the snapshot.
                if (ensureChoices && mutable.value.choices.isEmpty()) loadChoices()
                // Book, chapter, selections and main module all come from the snapshot, not from
                // the live state.
                val bookNumber = expected.book?.moduleBookNumber ?: run {
                    if (requestPassageCurrent(revision, expected)) {
                        mutable.value = mutable.value.copy(
                            moduleError = "В этом модуле нет выбранной книги. Выберите другую в оглавлении.",
                            passageLoading = false,
                        )
                    }
                    return@launch
                }
                val coordinates = BiblePassageCoordinates(bookNumber, expected.location.chapter, verse, to)
                when (
                    val result = modules.passage(
                        coordinates, expected.selections, word, app.auth.tokenForAuthorizedRequest(),
                        expected.mainModule,
                    )
                ) {
                    is ApiResult.Failure -> if (requestPassageCurrent(revision, expected)) {
                        mutable.value = mutable.value.copy(
                            moduleError = result.message, passageLoading = false,
                        )
                    }
                    is ApiResult.Success -> if (requestPassageCurrent(revision, expected)) {
                        mutable.value = mutable.value.copy(
                            moduleTexts = orderedBibleModuleTexts(result.value, expected.selections),
                            passageLoading = false,
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                if (requestPassageCurrent(revision, expected)) mutable.value = mutable.value.copy(
                    moduleError = "Не удалось загрузить модуль стиха.",
                    passageLoading = false,
                )
            }
        }
    }

    /**
     * Currency test for passage requests: same revision, generation, book slug and chapter; unlike
     * chapterCurrent, expand-all mode is not required.
     */
    private fun requestPassageCurrent(revision: Int, expected: BibleReaderState) =
        revision == passageRevision && mutable.value.generation == expected.generation &&
            mutable.value.location.slug == expected.location.slug &&
            mutable.value.location.chapter == expected.location.chapter

    /**
     * Works out which day of reading plan id to show and fetches it; errors in either date string
     * are shown as a module error.
     */
    fun plan(
        id: String, day: Int? = null, startDate: String? = null, date: String? = null,
    ) {
        guardedModules {
            // The owner key at launch; used to store the start date and to stop if reset changes
            // the owner meanwhile.
            val generation = owner
            val today = biblePlanToday()
            val previousStart = app.bibleStore.modules(generation).optString("start:$id")
            val start = try {
                // The start date comes from the startDate argument, else the stored start for this
                // plan, else today; all of them must be ISO dates such as 2024-03-01.
                LocalDate.parse(startDate ?: previousStart.ifBlank { today.toString() })
            } catch (e: DateTimeException) {
                mutable.value = mutable.value.copy(moduleError = "Введите дату начала в формате ГГГГ-ММ-ДД."); return@guardedModules
            }
            val current = try {
                // The reading date defaults to today when no date is passed.
                date?.let(LocalDate::parse) ?: today
            } catch (e: DateTimeException) {
                mutable.value = mutable.value.copy(moduleError = "Введите дату чтения в формате ГГГГ-ММ-ДД."); return@guardedModules
            }
            // The start is saved only when none was stored before or the caller supplied one
            // explicitly, so an existing start is never replaced by today.
            if (previousStart.isBlank() || startDate != null) app.bibleStore.savePlanStart(generation, id, start.toString())
            // Saving suspends, so a reset in the meantime ends the work before the new owner's
            // settings are touched.
            if (owner != generation) return@guardedModules
            moduleSettings.put("start:$id", start.toString())
            val choice = mutable.value.choices.firstOrNull { it.id == id }
            // An explicit day wins; otherwise biblePlanDay derives it from the plan choice, the
            // start date and the reading date.
            val targetDay = day ?: biblePlanDay(choice, start, current)
            when (
                val result = modules.plan(
                    id, targetDay, mutable.value.preferences.edition.code, app.auth.tokenForAuthorizedRequest(),
                    mutable.value.mainModule,
                )
            ) {
                is ApiResult.Failure -> readFailed(result) { plan(id, targetDay, date = date) }
                is ApiResult.Success -> mutable.value = mutable.value.copy(plan = result.value)
            }
        }
    }

    /**
     * Stored start date of a plan, or today's date when the id is null or nothing is stored.
     */
    fun planStartDate(id: String?) = id?.let { moduleSettings.optString("start:$it") }?.takeIf { it.isNotBlank() }
        ?: biblePlanToday().toString()

    /**
     * Refreshes the user's library list; a failure keeps the failure so the screen can offer a
     * retry.
     */
    fun loadLibrary() = libraryAction {
        when (val result = library.list(it)) {
            is ApiResult.Failure -> mutable.value = mutable.value.copy(libraryMessage = result.message, libraryFailure = result)
            is ApiResult.Success -> mutable.value = mutable.value.copy(library = result.value)
        }
    }

    /**
     * Deletes a module from the library and then removes it from every place the reader still uses
     * it.
     */
    fun removeModule(id: String) = libraryAction {
        when (val result = library.remove(id, it)) {
            is ApiResult.Failure -> mutable.value = mutable.value.copy(libraryMessage = result.message)
            is ApiResult.Success -> {
                // Clearing the main module and deselecting in each group go through the usual
                // paths, so the changes are persisted.
                if (mutable.value.mainModule == id) selectMainModule(null)
                mutable.value.choices.filter { choice -> choice.id == id }
                    .forEach { choice -> if (id in mutable.value.selections[choice.group].orEmpty()) toggleModule(choice) }
                val updatedLibrary = mutable.value.library.filterNot { value -> value.id == id }
                val updatedChoices = mutable.value.choices.filterNot { choice -> choice.id == id }
                mutable.value = mutable.value.copy(
                    library = updatedLibrary, choices = updatedChoices,
                    moduleTexts = emptyList(), plan = null,
                )
            }
        }
    }

    /**
     * Uploads a module file, then reloads the library and module list.
     */
    fun importModule(context: Context, uri: Uri) = libraryAction { token ->
        // Поколение владельца запоминается для обратных вызовов прогресса загрузки.
        val generation = app.auth.state.value.ownerGeneration
        // Progress callbacks start their own coroutines and write the byte count only while the
        // owner generation captured before the upload is still current.
        val upload = library.upload(context, uri, token) { progress ->
            viewModelScope.launch {
                if (app.auth.state.value.ownerGeneration == generation) {
                    mutable.value = mutable.value.copy(uploadBytes = progress)
                }
            }
        }
        // On upload failure the message is shown and no refresh happens.
        if (upload is ApiResult.Failure) { mutable.value = mutable.value.copy(libraryMessage = upload.message); return@libraryAction }
        mutable.value = mutable.value.copy(libraryMessage = "Файл принят сервером. После обработки нажмите «Обновить».")
        val result = library.list(token)
        if (result is ApiResult.Success) mutable.value = mutable.value.copy(library = result.value)
        // The module list is reloaded so a processed module can show up among the choices.
        loadChoices()
    }

    /**
     * Runs one library operation at a time with an authorised token, sets the busy flag and clears
     * the previous message and progress.
     */
    private fun libraryAction(block: suspend (String) -> Unit) {
        // A call made while an operation is busy is dropped, not queued.
        if (mutable.value.libraryBusy) return
        libraryJob?.cancel()
        libraryJob = viewModelScope.launch {
            val token = app.auth.tokenForAuthorizedRequest()
            if (token == null) {
                mutable.value = mutable.value.copy(libraryMessage = "Войдите в аккаунт для управления модулями.")
                return@launch
            }
            // The generation is captured before the block so finally can tell whether the owner
            // changed during the operation.
            val generation = mutable.value.generation
            mutable.value = mutable.value.copy(
                libraryBusy = true, libraryMessage = null, uploadBytes = 0L, libraryFailure = null,
            )
            try {
                block(token)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutable.value = mutable.value.copy(libraryMessage = "Не удалось выполнить действие с модулем.")
            } finally {
                // Задача прежнего владельца не должна снять загрузку нового.
                if (mutable.value.generation == generation) mutable.value = mutable.value.copy(libraryBusy = false)
            }
        }
    }

    /**
     * Searches the loaded document locally and, for the modules scope, on the server, replacing
     * earlier results.
     */
    fun search(query: String, searchScope: BibleSearchScope, exact: Boolean) {
        val revision = ++searchRevision
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val expected = mutable.value
            try {
                mutable.value = mutable.value.copy(search = emptyList(), searchError = null, searching = true)
                // The query is trimmed and cut to 120 characters; fewer than 2 characters ends the
                // search without results.
                val trimmed = query.trim().take(120)
                if (trimmed.length >= 2) {
                    // The modules scope skips the local search; otherwise the document search runs
                    // on the Default dispatcher, away from the main thread.
                    val local = if (searchScope.modules) emptyList() else withContext(Dispatchers.Default) {
                        searchLocal(expected.document, trimmed, searchScope, expected, exact)
                    }
                    if (!searchCurrent(revision, expected)) return@launch
                    mutable.value = mutable.value.copy(search = local)
                    if (searchScope.modules) {
                        // Online search needs the module selections, so an empty module list is
                        // loaded and awaited first.
                        if (mutable.value.choices.isEmpty()) { loadChoices(); choicesJob?.join() }
                        if (!searchCurrent(revision, expected)) return@launch
                        // The book slug is sent only when the scope is the current book, narrowing
                        // the server search to it.
                        val online = modules.search(
                            trimmed, expected.preferences.edition.code, mutable.value.selections,
                            app.auth.tokenForAuthorizedRequest(), expected.mainModule,
                            expected.location.slug.takeIf { searchScope.currentBook }, exact,
                        )
                        if (!searchCurrent(revision, expected)) return@launch
                        when (online) {
                            is ApiResult.Failure -> mutable.value = mutable.value.copy(searchError = online.message)
                            is ApiResult.Success -> {
                                // Результаты с одинаковыми путём и типом не повторяются.
                                val merged = (online.value + local).distinctBy { it.path to it.type }
                                mutable.value = mutable.value.copy(search = merged)
                            }
                        }
                    }
                } else {
                    mutable.value = mutable.value.copy(searching = false)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                if (searchCurrent(revision, expected)) {
                    mutable.value = mutable.value.copy(searchError = "Не удалось выполнить поиск. Попробуйте ещё раз.")
                }
            } finally {
                // Only a search that is still current clears the searching flag.
                if (searchCurrent(revision, expected)) mutable.value = mutable.value.copy(searching = false)
            }
        }
    }

    /**
     * Stricter than the other checks: the auth owner generation must match too, and the whole
     * location must be equal, not only slug and chapter.
     */
    private fun searchCurrent(revision: Int, expected: BibleReaderState) =
        revision == searchRevision && mutable.value.generation == expected.generation &&
            app.auth.state.value.ownerGeneration == expected.generation &&
            mutable.value.location == expected.location

    /**
     * Offline stemmed search in the loaded translation; the current book is the state's location.
     */
    private fun searchLocal(
        document: BibleDocument?, query: String, scope: BibleSearchScope, state: BibleReaderState, exact: Boolean,
    ): List<BibleSearchHit> = document?.let { searchBibleDocument(it, query, scope, state.location.slug, exact) }.orEmpty()

    /**
     * Runs one module-loading block at a time: a new call cancels the previous one, and the
     * loading flag is set on launch and cleared in finally.
     */
    private fun guardedModules(block: suspend () -> Unit) {
        val revision = ++moduleRevision
        val generation = mutable.value.generation
        moduleJob?.cancel()
        moduleJob = viewModelScope.launch {
            mutable.value = mutable.value.copy(moduleLoading = true, moduleError = null, failure = null)
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                mutable.value = mutable.value.copy(moduleError = "Не удалось загрузить модуль. Попробуйте ещё раз.")
            } finally {
                // При смене владельца отменённая задача не должна снять загрузку следующей.
                if (revision == moduleRevision && mutable.value.generation == generation) mutable.value = mutable.value.copy(moduleLoading = false)
            }
        }
    }

    /**
     * Shows a read failure and keeps a retry that runs only while generation, auth owner and
     * location are still those of the failed read.
     */
    internal fun readFailed(failure: ApiResult.Failure, retry: () -> Unit) {
        val state = mutable.value
        val generation = state.generation
        val location = state.location
        failedReadRetry = {
            if (mutable.value.generation == generation && app.auth.state.value.ownerGeneration == generation &&
                mutable.value.location == location
            ) retry()
        }
        mutable.value = state.copy(moduleError = failure.message, failure = failure)
    }

    /**
     * Does nothing when no failed read is recorded.
     */
    fun retryFailedRead() { failedReadRetry?.invoke() }

    /**
     * Stores selections as "selection": {group: [ids...]}, keeping each group's order, then saves
     * all settings.
     */
    private fun persistSelections() {
        moduleSettings.put("selection", JSONObject().apply {
            mutable.value.selections.forEach { (group, ids) -> put(group, JSONArray(ids.toList())) }
        }); persistModules()
    }

    /**
     * Writes the whole settings object for the current owner; every setting change goes through
     * here.
     */
    private fun persistModules() {
        app.saveBibleModules(owner, moduleSettings)
    }
}

/**
 * Reads saved selections for the five known groups only; other keys in the JSON are ignored.
 */
internal fun readSelections(root: JSONObject): Map<String, Set<String>> {
    val selection = root.optJSONObject("selection") ?: return emptyMap()
    return buildMap {
        for (group in listOf("bible", "commentary", "dictionary", "crossReference", "readingPlan")) {
            // Missing groups are left out of the map, not stored as empty sets.
            val array = selection.optJSONArray(group) ?: continue
            put(group, buildList {
                // Only the first 8 entries are examined, and an invalid entry still takes one of
                // those places; ids must be 1 to 20 digits without a leading zero.
                for (index in 0 until minOf(array.length(), 8)) {
                    val value = array.optString(index).takeIf { it.matches(Regex("[1-9][0-9]{0,19}")) }
                    if (value != null) add(value)
                }
            }.toCollection(linkedSetOf()))
        }
    }
}

/**
 * Returns null when no "known" array was ever saved, which selectNewBibleModules treats
 * differently from an empty set.
 */
internal fun readKnownBibleModules(root: JSONObject): Set<String>? {
    val array = root.optJSONArray("known") ?: return null
    return buildList {
        // At most 512 entries are read, and strings longer than 48 characters are skipped.
        for (index in 0 until minOf(array.length(), 512)) {
            val value = array.optString(index)
            if (value.length <= 48) add(value)
        }
    }.toSet()
}

/**
 * Builds "default:group:id" keys for default modules followed by "group:id" keys for every module,
 * deduplicated and capped at 512; a default bible module 7 gives "default:bible:7" and "bible:7".
 */
internal fun knownBibleModuleKeys(choices: List<BibleModuleChoice>): List<String> =
    (choices.filter(BibleModuleChoice::isDefault).map { "default:${it.group}:${it.id}" } +
        choices.map { "${it.group}:${it.id}" })
        .distinct()
        .take(512)

/**
 * Picks each group's selection: newly offered modules first, then previously selected ones still
 * offered, at most 8 per group.
 */
internal fun selectNewBibleModules(
    choices: List<BibleModuleChoice>,
    previous: Map<String, Set<String>>,
    known: Set<String>?
): Map<String, Set<String>> {
    // Reading plans are never auto-selected; groups with no offered modules are absent from the
    // result, so their old selections are dropped.
    val groups = choices.filterNot { it.group == "readingPlan" }
        .groupBy(BibleModuleChoice::group)
    return groups.mapValues { (group, groupChoices) ->
        val currentIds = groupChoices.map(BibleModuleChoice::id).toSet()
        // Apart from the default case, a module counts as new when a known list exists and lacks
        // its key; when no list exists yet, its group counts as new only if that group had no
        // saved selection.
        val newIds = groupChoices
            .filterNot { choice ->
                val stableKey = "${choice.group}:${choice.id}"
                // A default module not yet recorded as a known default always counts as new
                if (choice.isDefault && "default:$stableKey" !in known.orEmpty()) false
                else if (known != null) stableKey in known
                else group in previous
            }
            .sortedByDescending(BibleModuleChoice::isDefault)
            .map(BibleModuleChoice::id)
        // Example: previous bible {5, 9}, offered 3 (default, unknown), 5 and 9 with 5 and 9 known
        // gives new [3], kept [5, 9], so the result is {3, 5, 9}.
        val retained = previous[group].orEmpty().filter(currentIds::contains)
        (newIds + retained).distinct().take(8).toCollection(linkedSetOf())
    }
}
