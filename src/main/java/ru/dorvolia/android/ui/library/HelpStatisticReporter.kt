/*
 * Function object that passes a statistic's kind, target id and value straight to the
 * application's rememberHelpStatistic.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.DorvoliaApplication

internal class HelpStatisticReporter(
    private val app: DorvoliaApplication,
) : (String, Long, Int) -> Unit {
    override fun invoke(kind: String, targetId: Long, value: Int) {
        app.rememberHelpStatistic(kind, targetId, value)
    }
}
