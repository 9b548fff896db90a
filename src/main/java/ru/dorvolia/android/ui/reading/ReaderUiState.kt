/*
 * Describes the reader screen as one immutable snapshot; its defaults stand for a load still in
 * progress, with no document, error or saved position yet.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.reading.ReaderCachedBook
import ru.dorvolia.android.data.reading.ReaderProgress

/**
 * Being a data class, fields change only by copying, so each update yields a new state object.
 */
data class ReaderUiState(
    val document: ReaderCachedBook? = null,
    val loading: Boolean = true,
    val checking: Boolean = false,
    val error: String? = null,
    val stale: Boolean = false,
    val position: ReaderProgress? = null,
    val update: ReaderCachedBook? = null,
    val positionTimestamp: Long = 0,
    val failure: ApiResult.Failure? = null,
    val startPosition: ReaderProgress? = null,
    val foreignAgentNotice: String? = null
)
