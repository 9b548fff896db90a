/*
 * Wraps six handlers and a context into a one-argument callable that forwards a clicked suggestion
 * to searchResultsOpen. The arity, name and signature given to FunctionReferenceImpl describe it
 * as a reference to open for reflection.
 */
package ru.dorvolia.android.ui.search

import android.content.Context

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

import ru.dorvolia.android.data.search.SearchSuggestion

/**
 * Function reference to `open` in SearchResults, used as the suggestion click handler.
 */
internal class SearchResultsOpenReference(
    private val onOpenResult: () -> Unit,
    private val onFile: (Long, Long, String) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onCategory: (Long, String) -> Unit,
    private val context: Context,
) : FunctionReferenceImpl(
        1,
        Intrinsics.Kotlin::class.java,
        "open",
        "SearchResults\$open(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function3;Lkotlin/jvm/functions/Function1;Lkotlin/jvm/functions/Function2;Lkotlin/jvm/functions/Function2;Landroid/content/Context;Lru/dorvolia/android/data/search/SearchSuggestion;)V",
        0,
    ),
    (SearchSuggestion) -> Any? {
    /**
     * Passes the handlers and context in constructor order, then the suggestion. They are fixed at
     * construction, so every click reuses them.
     */
    override fun invoke(s: SearchSuggestion) {
        searchResultsOpen(
            onOpenResult,
            onFile,
            onWork,
            onAuthor,
            onCategory,
            context,
            s,
        )
    }
}
