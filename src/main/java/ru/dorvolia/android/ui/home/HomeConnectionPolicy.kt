/*
 * Rules for how the home screen reacts to load failures: whether to retry, whether a failure needs
 * confirming, and which connection state results.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.NetworkStatus

fun shouldRetryHome(connection: HomeConnection): Boolean =
    connection == HomeConnection.OFFLINE || connection == HomeConnection.BACKEND_UNAVAILABLE

fun shouldConfirmHomeFailure(
    connection: HomeConnection,
    failure: ApiResult.Failure,
): Boolean = connection != HomeConnection.ONLINE && failure.retryable

fun homeFailureConnection(
    previous: HomeConnection,
    failure: ApiResult.Failure,
    beforeConfirmation: NetworkStatus,
    latest: NetworkStatus,
): HomeConnection = when {
    // A screen that is already online stays online, whatever the failure.
    previous == HomeConnection.ONLINE -> HomeConnection.ONLINE
    // OFFLINE requires a connection failure and offline readings both before and after
    // confirmation; offline then online, for example, means the backend is unavailable.
    failure.connectionFailure &&
        beforeConfirmation == NetworkStatus.OFFLINE &&
        latest == NetworkStatus.OFFLINE -> HomeConnection.OFFLINE
    else -> HomeConnection.BACKEND_UNAVAILABLE
}
