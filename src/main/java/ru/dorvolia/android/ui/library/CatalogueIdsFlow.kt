/*
 * Maps each state emission to its catalogue ids, one list per upstream value.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<MineState>.catalogueIdsFlow(): Flow<List<Long>> =
    map(MineState::catalogueIds)
