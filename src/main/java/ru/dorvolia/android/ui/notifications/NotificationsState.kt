/*
 * Immutable notification-screen state; the defaults mean idle, with no failure, no next value and
 * a limit of twenty visible.
 */
package ru.dorvolia.android.ui.notifications

import ru.dorvolia.android.data.network.ApiResult

data class NotificationsState(
    val busy: Boolean = false,
    val next: Long? = null,
    val failure: ApiResult.Failure? = null,
    val visibleLimit: Int = 20,
)
