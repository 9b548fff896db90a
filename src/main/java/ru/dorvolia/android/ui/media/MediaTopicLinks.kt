/*
 * Shows media topics as expandable directory link groups and picks each topic's icon from its
 * title text. The expanded topic ids persist through rememberSaveable as a LongArray. They are
 * read as a set, and the toggle lambda rewrites the array. Topic entries are rebuilt only when the
 * topics list changes.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.School
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

import ru.dorvolia.android.data.media.MediaTopic

@Composable
fun MediaTopicLinks(
    topics: List<MediaTopic>,
    side: Dp,
    onClick: (MediaTopic) -> Unit,
) {
    // Starts empty, so every topic starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(LongArray(0)) }
    val expandedIds = expanded.toSet()
    // Each topic is wrapped with an empty list of extra items.
    val entries = remember(topics) {
        topics.map { MediaDirectoryEntry(it, emptyList()) }
    }
    // Adds the id if absent, otherwise removes it. Example: [3, 7] toggling 7 gives [3], and
    // toggling 9 gives [3, 7, 9].
    val toggle: (MediaTopic) -> Unit = { topic ->
        expanded = if (topic.id in expanded) expanded.filter { it != topic.id }.toLongArray() else expanded + topic.id
    }
    MediaDirectoryLinkGroups(
        entries = entries,
        side = side,
        expanded = expandedIds,
        id = MediaTopic::id,
        title = MediaTopic::title,
        children = MediaTopic::children,
        onOpen = onClick,
        onToggle = toggle,
        icon = ::mediaTopicIcon,
        6,
        true,
    )
}

/**
 * The first matching branch wins, so a title containing both the first and second substrings gets
 * AutoStories. Matches are substrings, not whole words.
 */
private fun mediaTopicIcon(topic: MediaTopic): ImageVector =
    when {
        topic.title.contains("Библи", ignoreCase = true) -> Icons.Default.AutoStories
        topic.title.contains("сем", ignoreCase = true) || topic.title.contains("люб", ignoreCase = true) -> Icons.Default.Favorite
        topic.title.contains("музык", ignoreCase = true) -> Icons.Default.Headphones
        topic.title.contains("истор", ignoreCase = true) || topic.title.contains("богослов", ignoreCase = true) -> Icons.Default.School
        topic.title.contains("дом", ignoreCase = true) -> Icons.Default.Home
        else -> Icons.Default.Explore
    }
