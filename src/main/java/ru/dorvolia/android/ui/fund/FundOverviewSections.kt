package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.loading.SkeletonLine
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The string is the icon's content description, which screen readers announce.
 */
private val refreshStatisticsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Refresh,
        "Обновить статистику фонда",
        tint = DorvoliaColors.goldInk
    )
}

/**
 * Four 22dp lines, each followed by a 16dp gap including the last, give 4 × 38 = 152dp total.
 */
private val skeletonLines: @Composable () -> Unit = {
    repeat(4) {
        SkeletonLine(
            height = 22.dp
        )
        Spacer(Modifier.height(16.dp))
    }
}

private val helpRegularlyLabel: @Composable RowScope.() -> Unit = {
    Text("Помогать регулярно", color = DorvoliaColors.goldInk)
}

/**
 * No RowScope receiver, unlike the labels above, so any composable slot accepts it.
 */
private val russiaLabel: @Composable () -> Unit = {
    Text("Россия")
}

private val abroadLabel: @Composable () -> Unit = {
    Text("За рубежом")
}
