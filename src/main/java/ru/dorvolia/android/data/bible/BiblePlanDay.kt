/*
 * One plan day's texts, with optional previous and next day numbers.
 */
package ru.dorvolia.android.data.bible

data class BiblePlanDay(
    val day: Int,
    val previous: Int?,
    val next: Int?,
    val texts: List<BibleModuleText>
)
