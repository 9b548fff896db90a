/*
 * Builds the home screen's topics block: a heading, then a rail of topic links, or a two-row
 * skeleton while the list is still empty and loading, with an error notice and retry added
 * whenever an error message is present.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.media.MediaTopic
import ru.dorvolia.android.ui.components.TextLinkRail
import ru.dorvolia.android.ui.loading.DirectorySkeleton

@Composable
fun HomeTopicsSection(topics: List<MediaTopic>, inset: Dp, loading: Boolean, error: String?, onRetry: () -> Unit, onTopic: (MediaTopic) -> Unit) {
    // Nothing to show: no topics, not loading and no error
    if (topics.isEmpty() && !loading && error == null) return
    Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SectionHeading("Тематические страницы", Modifier.padding(horizontal = inset))
        Spacer(Modifier.height(12.dp))
        // Existing topics win over the loading state, so a refresh keeps showing the current links
        // instead of a skeleton; each link is keyed by the topic id as text.
        if (topics.isNotEmpty()) TextLinkRail(topics, { it.id.toString() }, MediaTopic::title, inset, onTopic, fontSize = 18.sp, bold = true)
        else if (loading) DirectorySkeleton(Modifier.padding(horizontal = inset, vertical = 8.dp), rows = 2)
        // This check is separate from the branch above, so the error notice can appear beneath
        // topics that are already shown.
        if (error != null) HomeProblem("Темы временно недоступны", error, Modifier.padding(horizontal = inset, vertical = 8.dp), onRetry)
    }
}
