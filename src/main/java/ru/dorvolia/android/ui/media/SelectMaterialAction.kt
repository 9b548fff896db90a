/*
 * Binds MediaCatalogViewModel.selectMaterial to a receiver as a one-argument callable, and invoke
 * passes the given String through unchanged.
 */
package ru.dorvolia.android.ui.media

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectMaterialAction(
  receiver: Any
) : FunctionReferenceImpl(1, receiver, MediaCatalogViewModel::class.java, "selectMaterial", "selectMaterial(Ljava/lang/String;)V", 0), Function1<String, Any?> {
  override fun invoke(p1: String) {
    (receiver as MediaCatalogViewModel).selectMaterial(p1)
  }
}
