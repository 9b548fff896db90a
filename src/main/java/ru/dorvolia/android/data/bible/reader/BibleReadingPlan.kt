package ru.dorvolia.android.data.bible.reader

import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import ru.dorvolia.android.data.bible.BibleModuleChoice

fun biblePlanToday(clock: Clock = Clock.systemUTC()): LocalDate =
    LocalDate.now(clock.withZone(ZoneId.of("Europe/Moscow")))

// The plan cycles over its length: explicit day list, then day count, then max day, else a year.
fun biblePlanDay(choice: BibleModuleChoice?, start: LocalDate, date: LocalDate): Int {
    val days = choice?.planDays.orEmpty()
    val number = days.size.takeIf { it > 0 }
        ?: choice?.planDayCount?.takeIf { it > 0 }
        ?: choice?.planMaxDay?.takeIf { it > 0 }
        ?: 365
    // floorMod keeps the index non-negative when date precedes start: ten days early in a 365-day
    // cycle gives 355.
    val index = Math.floorMod(ChronoUnit.DAYS.between(start, date), number.toLong()).toInt()
    // Without a day list, days count up from planMinDay, default 1.
    return days.getOrNull(index) ?: ((choice?.planMinDay ?: 1) + index)
}
