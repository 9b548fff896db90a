/*
 * Renders the top of a fund campaign detail page in Compose, all from one FundCampaignDetail. The
 * heading shows status, title, a finished marker and an optional subtitle. The overview then
 * stacks the finance block, the support purpose, a summary, an optional story anchor, the caller's
 * save actions and a documents block. Document taps go to onLink with the document's url, so
 * navigation is left to the caller. fundCampaignBodyStyle gives both text blocks one body style
 * built from the theme.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
internal fun FundCampaignHeading(page: FundCampaignDetail) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(fundCampaignStatus(page.campaign), color = DorvoliaColors.fund, fontSize = 12.sp)
        Text(
            text = page.campaign.title,
            color = DorvoliaColors.ink,
            fontSize = 32.sp,
            lineHeight = 39.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = dorvoliaSerif,
            modifier = if (page.campaign.isMemory) {
                // Memory campaigns get a full-width, tagged black frame around the name. Padding
                // is applied after the border, so the 12dp gap falls inside the frame.
                Modifier
                    .fillMaxWidth()
                    .testTag("fund-memory-name")
                    .border(2.dp, Color.Black, RoundedCornerShape(4.dp))
                    .padding(12.dp)
            } else {
                Modifier
            },
        )
        // For finished campaigns the prominent finished marker sits directly under the title,
        // before any subtitle.
        if (page.campaign.isFinished) {
            FundCollectionFinished(prominent = true)
        }
        page.campaign.subtitle?.let {
            Text(it, color = DorvoliaColors.ink, fontSize = 16.sp, lineHeight = 24.sp)
        }
    }
}

@Composable
internal fun FundCampaignOverview(
    page: FundCampaignDetail,
    onLink: (String?) -> Unit,
    saveActions: @Composable () -> Unit = {},
    onStory: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        FundCampaignFinance(page)
        // A null supportUsage skips this line entirely. Otherwise the value is prefixed with "На "
        // and set semibold on top of the shared body style.
        page.supportUsage?.let { SiteLinkText("На $it", style = fundCampaignBodyStyle().copy(fontWeight = FontWeight.SemiBold)) }
        page.summary?.let { SiteLinkText(it, style = fundCampaignBodyStyle()) }
        // The anchor appears only when the story has non-blank text and a handler was passed. It
        // has no content and zero padding, so it acts only as a tagged click target.
        if (!page.story.isNullOrBlank() && onStory != null) {
            TextButton(
                onClick = onStory,
                modifier = Modifier.testTag("fund-story-anchor"),
                contentPadding = PaddingValues(0.dp),
            ) {}
        }
        // saveActions defaults to an empty composable, so callers that omit it render nothing
        // between the summary and the documents.
        saveActions()
        // Shown when there is at least one document or a begin date. With only a date, the header
        // and date line render above an empty FlowRow. The date line appears only when fundDate
        // returns non-null.
        if (page.documents.isNotEmpty() || page.beginDate != null) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Документы", color = DorvoliaColors.muted, fontSize = 12.sp)
                fundDate(page.beginDate)?.let { Text("Сбор открыт: $it", color = DorvoliaColors.ink, fontSize = 13.sp) }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // remember is keyed on onLink and document, so each button keeps the same
                    // click lambda across recompositions until either key changes. The lambda
                    // passes document.url to onLink as it is, including null.
                    page.documents.forEach { document ->
                        val documentUrl = remember(onLink, document) { { onLink(document.url) } }
                        // Documents without a link are shown but cannot be opened
                        TextButton(
                            enabled = document.url != null,
                            onClick = documentUrl,
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                        ) {
                            // The icon is decorative, with a null contentDescription, so the title
                            // text is what labels the button.
                            Icon(
                                Icons.AutoMirrored.Filled.Article,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = DorvoliaColors.fund
                            )
                            Spacer(Modifier.width(5.dp))
                            Text(document.title, color = DorvoliaColors.ink, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Copies the theme's bodyLarge and overrides the colour, the 17sp size and the 27sp line height.
 * It is the style shared by the support-usage and summary text.
 */
@Composable
internal fun fundCampaignBodyStyle(): TextStyle = MaterialTheme.typography.bodyLarge.copy(
    color = DorvoliaColors.ink,
    fontSize = 17.sp,
    lineHeight = 27.sp,
)
