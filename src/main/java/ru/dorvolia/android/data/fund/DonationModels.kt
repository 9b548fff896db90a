package ru.dorvolia.android.data.fund

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rows lacking either a label or a value are dropped.
 */
internal fun JSONArray?.rows(): List<Pair<String, String>> =
    objects().mapNotNull { json -> json.text("label")?.let { label -> json.text("value")?.let { label to it } } }

// Rouble amount converted to kopeks; null if missing, malformed or finer than a kopek.
internal fun JSONObject.moneyKopeks(key: String): Long? = try {
    // For example, "12.5" gives 1250, while "1.005" fails the exact conversion.
    BigDecimal(opt(key)?.toString().orEmpty()).movePointRight(2).longValueExact()
} catch (e: NumberFormatException) {
    null
} catch (e: ArithmeticException) {
    null
}
