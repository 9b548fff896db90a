/*
 * Binds MediaCatalogViewModel.selectSort to a receiver as a one-argument callable reference, so
 * invoke hands the chosen MediaSort straight to that model.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.dorvolia.android.data.media.MediaSort

private class SelectSortAction(
  receiver: Any
) : FunctionReferenceImpl(1, receiver, MediaCatalogViewModel::class.java, "selectSort", "selectSort(Lru/dorvolia/android/data/media/MediaSort;)V", 0), Function1<MediaSort, Any?> {
  override fun invoke(p1: MediaSort) {
    (receiver as MediaCatalogViewModel).selectSort(p1)
  }
}
