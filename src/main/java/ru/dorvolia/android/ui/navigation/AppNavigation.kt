/*
 * Keeps a Compose-observable screen stack whose first entry is a tab root, plus the tab roots that
 * are reused when a tab is selected again. open pushes onto the stack, selectTab replaces the
 * stack with one root, and back pops or falls back to home. Each stack change bumps revision.
 * StateSaver flattens nextId, the root count and the entries into strings for rememberSaveable,
 * and rebuilds them.
 */
@file:JvmName("AppNavigationKt")

package ru.dorvolia.android.ui.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * Навигация приложения: корневые экраны вкладок и стек открытых экранов.
 */
class AppNavigation private constructor(
    initial: List<AppNavigationEntry>,
    roots: List<AppNavigationEntry>,
    next: Long,
) {
    constructor() : this(
        initial = listOf(AppNavigationEntry(0, "home")),
        roots = listOf(AppNavigationEntry(0, "home")),
        next = 1,
    )

    /**
     * Entry ids come from this counter and only increase. Restore sets it above every saved id, so
     * the stateKeys stay distinct.
     */
    private var nextId = next

    private var tabRoots by mutableStateOf(roots)
        private set

    var entries by mutableStateOf(initial)
        private set

    var revision = 0L
        private set

    /**
     * Roots and stack entries are combined without duplicates. For example, root id 0 that is also
     * on the stack appears once.
     */
    val retainedEntries: List<AppNavigationEntry>
        get() = (tabRoots + entries).distinctBy { it.id }

    val current: AppNavigationEntry get() = entries.last()

    /** Последний экран, не являющийся страницей "site:"; если такого нет, первый экран стека. */
    val contentEntry: AppNavigationEntry
        get() = entries.lastOrNull { !it.page.startsWith("site:") } ?: entries.first()
    /**
     * A single non-home root still counts as able to go back, because back switches it to the home
     * tab.
     */
    val canGoBack: Boolean get() = entries.size > 1 || current.page != "home"

    fun open(page: String, argument: String = "") {
        // Reopening the current page is ignored when the argument is empty or equal.
        if (current.page == page && (argument.isEmpty() || current.argument == argument)) return
        // The first entry is always kept and the rest is trimmed to the last 11, so the stack
        // holds at most 12 (MAX_DEPTH). With 12 entries, a push drops the entry at index 1.
        entries = listOf(entries.first()) + (entries.drop(1) + AppNavigationEntry(nextId++, page, argument)).takeLast(11)
        revision++
    }

    fun selectTab(page: String) {
        if (entries.size == 1 && current.page == page) return
        // Reusing a stored root keeps its id, and so keeps its screen state.
        val root = tabRoots.firstOrNull { it.page == page } ?: AppNavigationEntry(nextId++, page).also {
            tabRoots = tabRoots + it
        }
        entries = listOf(root)
        revision++
    }

    fun back() {
        if (entries.size > 1) { entries = entries.dropLast(1); revision++ }
        else if (current.page != "home") selectTab("home")
    }

    companion object {
        const val MAX_DEPTH = 12
        val StateSaver: Saver<AppNavigation, ArrayList<String>> = Saver(
            save = { navigation ->
                arrayListOf(navigation.nextId.toString(), navigation.tabRoots.size.toString()).apply {
                    navigation.tabRoots.forEach { add(it.id.toString()); add(it.page); add(it.argument) }
                    navigation.entries.forEach { add(it.id.toString()); add(it.page); add(it.argument) }
                }
            },
            restore = { saved ->
                runCatching {
                    val parsed = saved.drop(2).chunked(3).map {
                        require(it.size == 3)
                        AppNavigationEntry(it[0].toLong(), it[1], it[2])
                    }
                    // The saved layout is nextId, rootCount, then id/page/argument triples with
                    // the roots first. rootCount must leave at least one stack entry, or getOrElse
                    // returns a fresh navigation.
                    val rootCount = saved[1].toInt().also { require(it in 1 until parsed.size) }
                    // The first root for each page is kept, then at most the last 6.
                    val roots = parsed.take(rootCount).distinctBy { it.page }.takeLast(6)
                    val stack = parsed.drop(rootCount).let { listOf(it.first()) + it.drop(1).takeLast(MAX_DEPTH - 1) }
                    require(stack.map { it.id }.distinct().size == stack.size)
                    AppNavigation(stack, roots, maxOf(saved.first().toLong(), parsed.maxOf { it.id } + 1))
                }.getOrElse { AppNavigation() }
            },
        )
    }
}

@Composable
fun rememberAppNavigation(): AppNavigation =
    rememberSaveable(saver = AppNavigation.StateSaver) { AppNavigation() }
