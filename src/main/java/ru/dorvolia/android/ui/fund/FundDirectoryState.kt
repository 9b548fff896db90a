package ru.dorvolia.android.ui.fund

import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundDirectoryFilter
import ru.dorvolia.android.data.fund.FundPayment
import ru.dorvolia.android.data.network.ApiResult

/** Опубликованное состояние списка и текущий фильтр раздела. */
data class FundDirectoryState(
    /** Загруженные видимые программы. */
    val campaigns: List<FundCampaign> = emptyList(),
    /** Загруженные публичные выплаты. */
    val payments: List<FundPayment> = emptyList(),
    /** Текущее значение фильтра. */
    val filter: FundDirectoryFilter = FundDirectoryFilter(),
    /** Смещение следующей страницы; null загружаются все окна. */
    val nextOffset: Int? = FUND_DIRECTORY_FIRST_OFFSET,
    /** Признак текущей сетевой операции. */
    val loading: Boolean = false,
    /** Видимая ошибка окна. */
    val failure: ApiResult.Failure? = null,
    /** Опубликованные годы датированных выплат. */
    val years: List<Int> = emptyList(),
)

/**
 * A fresh state starts at this offset, so a reset after a filter change loads from the first page
 * again.
 */
internal const val FUND_DIRECTORY_FIRST_OFFSET = 0
