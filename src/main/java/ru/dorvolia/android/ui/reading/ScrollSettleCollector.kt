/*
 * Turns a stream of (scrolling, settled page, rebasing) states into one cursor report per user
 * scroll. The shared flag, kept between emissions, notes that a scroll started. Emissions made
 * during rebasing neither set nor clear it.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Сообщает курсор страницы, на которой остановилась прокрутка, если её начал пользователь, а не перестройка страниц. */
internal class ScrollSettleCollector(
    private val readerScrolled: Ref.BooleanRef,
    private val pages: MutableState<List<ReaderPage>?>,
    private val onCursor: (ReaderCursor) -> Unit,
) : FlowCollector<Triple<Boolean, Int, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Int, Boolean>) {
        val (scrolling, settledPage, rebasingNow) = value
        if (scrolling && !rebasingNow) readerScrolled.element = true
        // Clearing the flag before reporting means further idle emissions report nothing until the
        // next scroll.
        if (!scrolling && !rebasingNow && readerScrolled.element) {
            readerScrolled.element = false
            // Null pages or an out-of-range settled page report nothing, but the flag is still
            // cleared.
            pages.value?.getOrNull(settledPage)?.let { onCursor(it.cursor) }
        }
    }
}
