/*
 * Each section pairs a wire string with a Russian display title; entries keep their declared
 * order.
 */
package ru.dorvolia.android.data.profile

enum class CabinetSection(val wire: String, val title: String) {
    MAX("max-bot", "Макс"),
    DONATIONS("donations", "Пожертвования"),
    SUBSCRIPTIONS("subscriptions", "Регулярная помощь"),
    MAILINGS("mailings", "Рассылки"),
}
