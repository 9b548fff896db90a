/*
 * Zero-argument callback bound to one rail. It hands requestClear that rail, the download groups
 * per rail, the active reader downloads keyed by book id, and the removal and clear-rail states.
 * Each instance keeps the maps it was built with, so later changes are seen only through a new
 * instance.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState

import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.reading.ReaderDownloadState

internal class ClearRailRequest(
    private val rail: MineRail,
    private val downloadRails: Map<MineRail, List<DownloadGroup>>,
    private val readerActive: Map<Long, ReaderDownloadState>,
    private val removalState: MutableState<DownloadRemoval?>,
    private val clearRailState: MutableState<MineRail?>,
) : () -> Unit {
    override fun invoke() {
        requestClear(downloadRails, readerActive, removalState, clearRailState, rail)
    }
}
