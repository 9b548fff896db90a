/*
 * Binds MediaCatalogViewModel.retry to a receiver as a no-argument callable, and each invoke calls
 * retry once.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

private class RetryLoadAction(
  receiver: Any
) : FunctionReferenceImpl(0, receiver, MediaCatalogViewModel::class.java, "retry", "retry()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as MediaCatalogViewModel).retry()
  }
}
