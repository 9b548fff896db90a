/*
 * Wraps a String flow so that each collection routes values through an
 * InstallLocalStatisticsCollector built with the caller's collector and the application.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class InstallLocalStatisticsFlow(
    private val flow: Flow<String>,
    private val application: DorvoliaApplication,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(
        InstallLocalStatisticsCollector(collector, application),
    )
    }
}
