/*
 * Holds a module's id, title, group, books and reading-plan data; plan days default to an empty
 * list and plan bounds to 1 through 365.
 */
package ru.dorvolia.android.data.bible

data class BibleModuleChoice(
    val id: String,
    val title: String,
    val group: String,
    val planDays: List<Int> = emptyList(),
    val books: List<BibleModuleBook> = emptyList(),
    val planDayCount: Int = 0,
    val planMinDay: Int = 1,
    val planMaxDay: Int = 365,
    val isDefault: Boolean = false,
)
