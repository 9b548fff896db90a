/*
 * Holds an optional read failure, loading and enabled flags, and a retry callback.
 */
package ru.dorvolia.android.ui.network

import ru.dorvolia.android.data.network.ApiResult

internal data class ReadRecoveryState(
    val failure: ApiResult.Failure?,
    val loading: Boolean,
    val enabled: Boolean,
    val retry: () -> Unit,
)
