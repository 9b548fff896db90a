/*
 * Provides its own ViewModelStore, so reader view models are scoped here.
 */
package ru.dorvolia.android.ui.reading

internal class ReaderModelOwner : androidx.lifecycle.ViewModelStoreOwner {
    override val viewModelStore = androidx.lifecycle.ViewModelStore()
}
