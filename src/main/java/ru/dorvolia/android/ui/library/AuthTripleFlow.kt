/*
 * Adapts an auth-state stream into (initialized, owner id, owner generation) triples for
 * collectors that expect that shape.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.auth.AuthState

internal class AuthTripleFlow(
  private val source: Flow<AuthState>,
) : Flow<Triple<Boolean, String?, Long>> {
  override suspend fun collect(collector: FlowCollector<Triple<Boolean, String?, Long>>) {
    // Each source state yields one triple, repeats included, because nothing filters them here.
    source.collect { auth ->
      collector.emit(Triple(auth.initialized, auth.ownerId, auth.ownerGeneration))
    }
  }
}
