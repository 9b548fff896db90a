package ru.dorvolia.android.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * A null or blank notice shows nothing; any other notice shows the fixed badge label.
 */
@Composable
fun ForeignAgentBadge(notice: String?, modifier: Modifier = Modifier) {
    if (notice.isNullOrBlank()) return
    Surface(modifier, RoundedCornerShape(4.dp), DorvoliaColors.gold, DorvoliaColors.onGold) {
        ComposableSingletonsForeignAgentNotice.foreignAgentLabel()
    }
}

/**
 * The full notice sentence, across the width, for a material whose notice is not blank.
 */
@Composable
fun ForeignAgentWarning(notice: String?) {
    if (notice.isNullOrBlank()) return
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), DorvoliaColors.softSurface, DorvoliaColors.ink) {
        ComposableSingletonsForeignAgentNotice.foreignAgentNoticeText()
    }
}

/**
 * The title with the foreign-agent mark (an asterisk) when the notice is not blank.
 */
fun String.foreignAgentMarked(notice: String?): String = if (notice.isNullOrBlank()) this else "$this*"

@JvmName("foreignAgentMarkedTitle")
fun foreignAgentMarked(title: String, notice: String?): String = title.foreignAgentMarked(notice)
