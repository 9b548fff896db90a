/*
 * Keeps ready-made composable lambdas for a publication catalog: muted headings and messages for
 * lazy list items, an icon, and retry labels. Each is created once in this object, so callers
 * reuse the same lambda instead of building a new one. The receiver type decides where each one
 * fits: LazyItemScope ones go into lazy list item content, RowScope ones into row-content slots
 * such as a button's.
 */
package ru.dorvolia.android.ui.content

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors

object ComposableSingletonsPublicationCatalogContent {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад"
        )

    }

    /**
     * Both headings share 16dp horizontal padding, 12sp size and the muted theme color, so
     * changing one alone breaks their visual match.
     */
    internal val topicsTagsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Темы и теги",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = DorvoliaColors.muted,
            fontSize = 12.sp
        )

    }

    internal val authorsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Авторы",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = DorvoliaColors.muted,
            fontSize = 12.sp
        )

    }

    /**
     * This lambda only draws the label; the retry action comes from whichever row-scoped clickable
     * slot receives it.
     */
    internal val retryRubricsLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Рубрики недоступны — повторить",
            color = DorvoliaColors.muted
        )

    }

    /**
     * Uses 20dp padding on every side, unlike the headings' horizontal-only padding.
     */
    internal val emptyPublicationsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Здесь пока нет публикаций",
            modifier = Modifier.padding(20.dp),
            color = DorvoliaColors.muted
        )

    }

    /**
     * No color is set here, so the text takes the content color supplied by its surrounding slot.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

}
