package ru.dorvolia.analytics

/**
 * Минимальные метаданные уведомления.
 */
data class AnalyticsPush(
    val id: Long,
    val type: AnalyticsPushType,
    val title: String,
    val source: AnalyticsPushSource? = null,
)
