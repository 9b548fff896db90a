/*
 * Immutable value bundling a workId, two Long fields and an optional kind that defaults to null.
 */
package ru.dorvolia.android.data.offline

data class OfflineBatchTicket(
    val workId: Long,
    val global: Long,
    val work: Long,
    val kind: String? = null,
)
