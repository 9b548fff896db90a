package ru.dorvolia.android.ui.home

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.roundToLong

// Whole roubles, grouped per the Russian locale, followed by the rouble sign.
internal fun roubles(amount: Double): String =
    NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU")).format(amount.roundToLong()) +
        " ₽"
