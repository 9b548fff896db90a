/*
 * Binds MediaCatalogViewModel.clearContinue to a receiver as a no-argument callable reference, and
 * each invoke forwards one call to that model.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearContinuePanelAction(
  receiver: Any
) : FunctionReferenceImpl(0, receiver, MediaCatalogViewModel::class.java, "clearContinue", "clearContinue()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as MediaCatalogViewModel).clearContinue()
  }
}
