/*
 * Lists reader screen-timeout options with a display label and a duration in milliseconds, where
 * SYSTEM uses 0 and NEVER uses null.
 */
package ru.dorvolia.android.data.settings

enum class ReaderScreenTimeout(val label: String, val millis: Long?) {
    SYSTEM("Как в настройках телефона", 0L),
    TWO_MINUTES("2 минуты", 120L * 1_000),
    FIVE_MINUTES("5 минут", 300L * 1_000),
    TEN_MINUTES("10 минут", 600L * 1_000),
    FIFTEEN_MINUTES("15 минут", 900L * 1_000),
    THIRTY_MINUTES("30 минут", 1_800L * 1_000),
    NEVER("Не выключать во время чтения", null);

    companion object {
        /**
         * Null or unknown stored names fall back to TEN_MINUTES.
         */
        fun fromStored(value: String?) = entries.firstOrNull { it.name == value } ?: TEN_MINUTES
    }
}
