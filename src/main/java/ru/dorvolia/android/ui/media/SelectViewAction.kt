/*
 * Binds MediaCatalogViewModel.selectView to a receiver as a one-argument callable reference, so
 * invoke hands the chosen MediaView straight to that model.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.dorvolia.android.data.media.MediaView

private class SelectViewAction(
  receiver: Any
) : FunctionReferenceImpl(1, receiver, MediaCatalogViewModel::class.java, "selectView", "selectView(Lru/dorvolia/android/data/media/MediaView;)V", 0), Function1<MediaView, Any?> {
  override fun invoke(p1: MediaView) {
    (receiver as MediaCatalogViewModel).selectView(p1)
  }
}
