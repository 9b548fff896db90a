/*
 * Holds state for the profile's module list. owner defaults to "guest", authenticated to false,
 * and uploadBytes to zero.
 */
package ru.dorvolia.android.ui.profile

import ru.dorvolia.android.data.bible.BibleLibraryModule
import ru.dorvolia.android.data.network.ApiResult

data class ProfileModulesState(
    val owner: String = "guest",
    val authenticated: Boolean = false,
    val modules: List<BibleLibraryModule> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
    val uploadBytes: Long = 0L,
    val failure: ApiResult.Failure? = null
)
