/*
 * Turns a fund overview JSON response into a FundOverview, or null when any required field is
 * missing, mistyped, blank, too long or out of range. All checks run inside one runCatching, so a
 * single failing require or getter discards the whole result; only the chart has its own catch and
 * falls back to null. Text goes through shortText, and lists are capped at 32 rows.
 */
package ru.dorvolia.android.data.fund

import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

internal object FundOverviewJson {
    /**
     * getJSONObject throws when data or bankDetails is absent, which turns the whole call into
     * null.
     */
    fun parse(root: JSONObject): FundOverview? = runCatching {
        val data = root.getJSONObject("data")
        val bank = data.getJSONObject("bankDetails")
        val updatedAt = data.shortText("updatedAt", 64)
        val totals = data.getJSONArray("totals").statistics()
        val today = data.getJSONArray("today").statistics()
        val sixMonths = data.getJSONArray("sixMonths").statistics()
        val unavailableArray = data.getJSONArray("unavailable")
        require(unavailableArray.length() <= 4)
        // Only totals and sixMonths are allowed; a repeated name collapses in the set, so
        // ["totals","totals"] gives {totals}.
        val unavailable = List(unavailableArray.length()) { index ->
            unavailableArray.getString(index)
        }.onEach { require(it == "totals" || it == "sixMonths") }.toSet()
        // An invalid chart is dropped instead of failing the whole overview.
        val chart = data.optJSONObject("chart")?.let { row ->
                runCatching {
                    // Points come as space-separated x,y pairs, so "0,10 130,5 260,48" gives three
                    // pairs; a doubled space yields an empty item that fails the size check.
                    val points = row.shortText("points", 4096).split(' ').map { pair ->
                        val parts = pair.split(',')
                        require(parts.size == 2)
                        val x = parts[0].toFloat()
                        val y = parts[1].toFloat()
                        require(x.isFinite() && x in 0f..260f && y.isFinite() && y in 0f..48f)
                        x to y
                    }
                    // Needs 2 to 30 points whose x never decreases, so "0,1 5,2 3,4" is rejected.
                    require(points.size in 2..30 && points.zipWithNext().all { it.first.first <= it.second.first })
                    FundDonationChart(points, row.shortText("maximum", 160))
                }.getOrNull()
            }
        fun bankRows(source: JSONArray): List<Pair<String, String>> {
            require(source.length() <= 32)
            return List(source.length()) { index ->
                source.getJSONObject(index).let { row -> row.shortText("label", 160) to row.shortText("value", 500) }
            }
        }
        val bankRussia = bankRows(bank.getJSONArray("russia"))
        val bankAbroad = bankRows(bank.getJSONArray("abroad"))
        val directoryArray = data.getJSONArray("links")
        require(directoryArray.length() <= 32)
        // distinctBy keeps the first link for each id and drops later duplicates.
        val links = List(directoryArray.length()) { index ->
            directoryArray.getJSONObject(index).let { row ->
                val url = row.shortText("url", 2048)
                // Only plain https links to the known hosts are accepted.
                require(
                    URI(url).run {
                        // URI throws on malformed text, and userInfo must be absent, so
                        // credentials before the host are refused.
                        scheme == "https" &&
                            host in setOf("site.example", "www.site.example", "portal.site.example") &&
                            userInfo == null
                    },
                )
                FundDirectoryLink(
                    id = row.shortText("id", 64),
                    title = row.shortText("title", 160),
                    description = row.shortText("description", 500),
                    url = url,
                    external = row.getBoolean("external"),
                )
            }
        }.distinctBy { it.id }
        FundOverview(updatedAt, totals, today, sixMonths, unavailable, chart, bankRussia, bankAbroad, links)
    }.getOrNull()

    private fun JSONArray.statistics(): List<FundStatistic> {
        require(length() <= 32)
        // detail is null when the key is missing, JSON null or blank; otherwise it may hold at
        // most 500 characters.
        return List(length()) { index ->
            getJSONObject(index).let { row ->
                FundStatistic(
                    id = row.shortText("id", 64),
                    label = row.shortText("label", 160),
                    value = row.shortText("value", 500),
                    detail = if (row.isNull("detail")) null else row.optString("detail").takeIf(String::isNotBlank)?.also { require(it.length <= 500) },
                )
            }
        }.distinctBy { it.id }
    }

    private fun JSONObject.shortText(name: String, maximum: Int): String {
        val text = getString(name)
        // The type check refuses numbers, booleans and other non-string values; the text must also
        // be non-blank and at most maximum characters.
        require(this[name] is String && text.isNotBlank() && text.length <= maximum)
        return text
    }
}
