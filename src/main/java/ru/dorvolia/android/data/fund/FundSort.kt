/*
 * Lists the fund sort orders, each pairing the value sent over the wire with its Russian display
 * title.
 */
package ru.dorvolia.android.data.fund

enum class FundSort(val wire: String, val title: String) {
    DEFAULT("default", "Случайный порядок"),
    NEWEST("newest", "Новые"),
    REMAINING("remaining", "Меньше осталось"),
    SLOWEST("slowest", "Больше всех ждут"),
    RECURRENT("recurrent", "Регулярная помощь"),
    OLDEST("oldest", "Давние"),
    CLOSEST("closest", "Ближе к цели")
}
