/*
 * Lists the fund sort options, each pairing a lowercase key in apiValue with a Russian display
 * label; Default comes first.
 */
package ru.dorvolia.android.data.home

enum class HomeFundSort(
    val apiValue: String,
    val label: String
) {
    Default("default", "Случайный порядок"),
    Newest("newest", "Новые"),
    Remaining("remaining", "Больше всего осталось"),
    Slowest("slowest", "Сбор идёт медленно"),
    Closest("closest", "Ближе к цели"),
    Oldest("oldest", "Ждут дольше всех"),
    Recurrent("recurrent", "Меньше регулярных")
}
