/*
 * Stores a quote as JSON: start and end anchors, the quoted text, and up to CONTEXT_LENGTH
 * characters of context on each side. toJson writes the same five keys that fromJson reads, and
 * fromJson rejects input that would give an unusable range.
 */
package ru.dorvolia.android.data.reading

import org.json.JSONObject

data class ReaderQuoteSelector(
    val start: ReaderQuoteAnchor,
    val end: ReaderQuoteAnchor,
    val exact: String,
    val prefix: String,
    val suffix: String,
) {
    internal fun toJson(): JSONObject = JSONObject()
        .put("start", start.toJson())
        .put("end", end.toJson())
        .put("exact", exact)
        .put("prefix", prefix)
        .put("suffix", suffix)

    companion object {
        const val CONTEXT_LENGTH = 64

        internal fun fromJson(value: JSONObject): ReaderQuoteSelector {
            // A missing or non-string value fails through error, and an overlong one fails through
            // require.
            fun textField(key: String, maxLength: Int): String {
                val text = value.opt(key) as? String
                    ?: error("Нет текста диапазона")
                require(text.length <= maxLength)
                return text
            }
            return ReaderQuoteSelector(
                ReaderQuoteAnchor.fromJson(value.getJSONObject("start")),
                ReaderQuoteAnchor.fromJson(value.getJSONObject("end")),
                textField("exact", 65_536),
                textField("prefix", CONTEXT_LENGTH),
                textField("suffix", CONTEXT_LENGTH),
            ).also { selector ->
                require(selector.exact.isNotBlank())
                // Anchors in different segments pass in any order. Within one segment, start must
                // come before end by paragraph, then by character offset, so (2,10)-(2,10) fails.
                require(
                    selector.start.segmentId != selector.end.segmentId ||
                        selector.start.paragraphIndex < selector.end.paragraphIndex ||
                        (selector.start.paragraphIndex == selector.end.paragraphIndex &&
                            selector.start.characterOffset < selector.end.characterOffset),
                )
            }
        }
    }
}
