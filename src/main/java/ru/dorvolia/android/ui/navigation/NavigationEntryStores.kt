package ru.dorvolia.android.ui.navigation

import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Хранит ViewModelStore для записей стека навигации и ключи их сохранённого
 * состояния. Владелец записи выдаётся через [owner], а хранилища и состояние
 * записей, ушедших из стека, освобождаются в [retain].
 */
internal class NavigationEntryStores : ViewModel() {
    private val stores = mutableMapOf<Long, ViewModelStore>()
    private val knownKeys = mutableSetOf<String>()

    fun owner(id: Long, parent: ViewModelStoreOwner): ViewModelStoreOwner =
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
            // Looked up once; owners made with the same id share this store until retain drops it.
            override val viewModelStore: ViewModelStore =
                stores.getOrPut(id) { ViewModelStore() }

            // Фабрика и CreationExtras берутся у родителя, если он их предоставляет.
            override val defaultViewModelProviderFactory: ViewModelProvider.Factory =
                (parent as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
                    ?: ViewModelProvider.NewInstanceFactory()

            override val defaultViewModelCreationExtras =
                (parent as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                    ?: CreationExtras.Empty
        }

    fun retain(
        entries: List<AppNavigationEntry>,
        saved: SaveableStateHolder,
        currentId: Long? = entries.lastOrNull()?.id,
        contentId: Long? = null,
    ) {
        // Of "work:" entries only the last two count: with work pages A, B, C in stack order, B
        // and C stay.
        val recentWorkIds = entries.filter { it.page.startsWith("work:") }
            .takeLast(2)
            .map { it.id }
            .toSet()
        // The current and content entries always keep their stores, whatever their page type.
        val liveIds = entries.filter { entry ->
            entry.id == currentId || entry.id == contentId ||
                when {
                    // Страницы чтения сохраняются, только пока они текущие.
                    entry.page.startsWith("reader:") || entry.page.startsWith("pdf-reader:") -> false
                    // Из страниц произведений сохраняются только две последние.
                    entry.page.startsWith("work:") -> entry.id in recentWorkIds
                    else -> true
                }
        }.map { it.id }.toSet()
        // Clearing a dropped store runs onCleared on its ViewModels.
        stores.keys.filterNot { it in liveIds }.forEach { stores.remove(it)?.clear() }
        // Сохранённое состояние удаляется для ключей, которых больше нет в стеке.
        val liveKeys = entries.map { it.stateKey }.toSet()
        (knownKeys - liveKeys).forEach(saved::removeState)
        // Saved state follows every entry in the stack, even one whose store was just dropped, so
        // a reader page keeps its state but loses its ViewModels.
        knownKeys.clear()
        knownKeys += liveKeys
    }

    override fun onCleared() {
        stores.values.forEach(ViewModelStore::clear)
        stores.clear()
    }
}
