/*
 * Decides which sections a campaign detail page shows and renders each one as a lazy-list item.
 * The plain fundCampaignSections builds the ordered list from the page data. fundStoryIndex and
 * the LazyListScope extension both read that same list, so the story index stays in step with the
 * items that are actually emitted. Each item branches on its section to show headed text, the
 * statistics and payments composables, related links or comments.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.ui.comments.CackleComments
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Statistics, payments and comments are always present; story, thanks and related appear only when
 * their content is non-blank or non-empty, so the list has three to six entries.
 */
internal fun fundCampaignSections(page: FundCampaignDetail): List<FundCampaignSection> = buildList {
    if (!page.story.isNullOrBlank()) add(FundCampaignSection.STORY)
    add(FundCampaignSection.STATISTICS)
    add(FundCampaignSection.PAYMENTS)
    if (!page.thanks.isNullOrBlank()) add(FundCampaignSection.THANKS)
    if (page.news.isNotEmpty() || page.reports.isNotEmpty()) add(FundCampaignSection.RELATED)
    add(FundCampaignSection.COMMENTS)
}

/**
 * Shifts the story's position in the section list by 2 on wide layouts and 4 otherwise. When story
 * is first (index 0) this gives 2 or 4, and it gives null when the page has no story.
 */
internal fun fundStoryIndex(page: FundCampaignDetail, wide: Boolean): Int? =
    fundCampaignSections(page).indexOf(FundCampaignSection.STORY)
        .takeIf { it >= 0 }
        ?.plus(if (wide) 2 else 4)

internal fun LazyListScope.fundCampaignSections(
    page: FundCampaignDetail,
    onLink: (String?) -> Unit,
    onDonate: () -> Unit = {},
) {
    // Each section becomes one item keyed by its enum key, which stays unique because every
    // section appears at most once.
    fundCampaignSections(page).forEach { section ->
        item(key = section.key) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                when (section) {
                    FundCampaignSection.STORY -> {
                        Text("Полная история", color = DorvoliaColors.ink, fontSize = 26.sp, fontFamily = dorvoliaSerif)
                        SiteLinkText(page.story.orEmpty(), style = fundCampaignBodyStyle())
                        // The donate button appears only while the campaign accepts donations, and
                        // it calls onDonate, which defaults to doing nothing.
                        if (page.campaign.canDonate) {
                            Button(
                                onClick = onDonate,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = DorvoliaColors.gold, contentColor = DorvoliaColors.onGold),
                            ) { Text("Требуется возвратный веб-чекаут") }
                        }
                    }
                    FundCampaignSection.STATISTICS -> FundCampaignStatistics(page)
                    FundCampaignSection.PAYMENTS -> FundPaymentsSection(page, onLink)
                    FundCampaignSection.THANKS -> {
                        Text("Благодарность", color = DorvoliaColors.ink, fontSize = 25.sp, fontFamily = dorvoliaSerif)
                        SiteLinkText(page.thanks.orEmpty(), style = fundCampaignBodyStyle())
                    }
                    // News come before reports, and at most eight links show in total; each link
                    // passes its possibly null url to onLink.
                    FundCampaignSection.RELATED -> {
                        Text("Новости и отчёты", color = DorvoliaColors.ink, fontSize = 23.sp, fontFamily = dorvoliaSerif)
                        (page.news + page.reports).take(8).forEach { related ->
                            TextButton(onClick = { onLink(related.url) }) {
                                Text("${related.title} ↗", color = DorvoliaColors.fund)
                            }
                        }
                    }
                    // Without a webUrl, the comment thread uses a site address built from the
                    // campaign id.
                    FundCampaignSection.COMMENTS -> CackleComments(page.campaign.webUrl ?: "https://dorvolia.ru/fond/blago/${page.campaign.id}/")
                }
            }
        }
    }
}
