/*
 * Binds MediaCatalogViewModel.openTopic to a receiver as a one-argument callable reference, so a
 * MediaTopic passed to invoke goes straight to that model.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.dorvolia.android.data.media.MediaTopic

private class OpenTopicAction(
  receiver: Any
) : FunctionReferenceImpl(1, receiver, MediaCatalogViewModel::class.java, "openTopic", "openTopic(Lru/dorvolia/android/data/media/MediaTopic;)V", 0), Function1<MediaTopic, Any?> {
  /**
   * The receiver must be a MediaCatalogViewModel, or the cast throws.
   */
  override fun invoke(p1: MediaTopic) {
    (receiver as MediaCatalogViewModel).openTopic(p1)
  }
}
