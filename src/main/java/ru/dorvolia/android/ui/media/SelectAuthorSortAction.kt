/*
 * Binds MediaCatalogViewModel.selectAuthorSort to a receiver as a one-argument callable reference,
 * so invoke hands the chosen MediaAuthorSort straight to that model.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.dorvolia.android.data.media.MediaAuthorSort

private class SelectAuthorSortAction(
  receiver: Any
) : FunctionReferenceImpl(1, receiver, MediaCatalogViewModel::class.java, "selectAuthorSort", "selectAuthorSort(Lru/dorvolia/android/data/media/MediaAuthorSort;)V", 0), Function1<MediaAuthorSort, Any?> {
  /**
   * The arity of 1 given to the constructor matches this single parameter.
   */
  override fun invoke(p1: MediaAuthorSort) {
    (receiver as MediaCatalogViewModel).selectAuthorSort(p1)
  }
}
