/*
 * Binds MediaCatalogViewModel.closeAuthor to a receiver as a no-argument callable reference, and
 * each invoke forwards one call to that model.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

private class CloseAuthorAction(
  receiver: Any
) : FunctionReferenceImpl(0, receiver, MediaCatalogViewModel::class.java, "closeAuthor", "closeAuthor()V", 0), Function0<Any?> {
  override fun invoke() {
    (receiver as MediaCatalogViewModel).closeAuthor()
  }
}
