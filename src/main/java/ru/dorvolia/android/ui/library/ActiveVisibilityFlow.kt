/*
 * Maps each visibility emission to its active flag; repeated values still pass through.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<MineViewModel.Visibility>.activeVisibilityFlow(): Flow<Boolean> =
    map { it.active }
