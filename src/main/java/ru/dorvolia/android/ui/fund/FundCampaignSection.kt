/*
 * Names the campaign page sections, each carrying a string key.
 */
package ru.dorvolia.android.ui.fund

internal enum class FundCampaignSection(val key: String) {
    STORY("story"),
    STATISTICS("statistics"),
    PAYMENTS("payments"),
    THANKS("thanks"),
    RELATED("related"),
    COMMENTS("comments"),
}
