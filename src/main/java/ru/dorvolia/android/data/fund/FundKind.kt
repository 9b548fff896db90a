/*
 * Catalog kind filters, pairing the value sent to the API with a display title.
 */
package ru.dorvolia.android.data.fund

enum class FundKind(val wire: String, val title: String) {
    ALL("all", "Все"),
    PERSON("person", "Люди"),
    PROGRAM("program", "Программы"),
    URGENT("urgent", "Срочно"),
    FUND("fund", "Фонд"),
    EXPENSES("expenses", "Расходы"),
}
