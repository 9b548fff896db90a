package ru.dorvolia.android.ui.profile

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.profile.CabinetData

/**
 * All defaults describe a panel not yet loaded: no data, no error, offset zero.
 */
data class CabinetPanel(
    val data: CabinetData? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val failure: ApiResult.Failure? = null,
    val failedOffset: Int = 0
)
