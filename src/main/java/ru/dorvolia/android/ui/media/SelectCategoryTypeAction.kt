/*
 * Binds MediaCatalogViewModel.selectCategoryType to a receiver as a one-argument callable
 * reference that forwards the given MediaView.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.dorvolia.android.data.media.MediaView

private class SelectCategoryTypeAction(
  receiver: Any
) : FunctionReferenceImpl(1, receiver, MediaCatalogViewModel::class.java, "selectCategoryType", "selectCategoryType(Lru/dorvolia/android/data/media/MediaView;)V", 0), Function1<MediaView, Any?> {
  /**
   * It takes the same MediaView type as SelectViewAction but calls selectCategoryType instead.
   */
  override fun invoke(p1: MediaView) {
    (receiver as MediaCatalogViewModel).selectCategoryType(p1)
  }
}
