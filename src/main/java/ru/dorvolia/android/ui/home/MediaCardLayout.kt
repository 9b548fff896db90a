package ru.dorvolia.android.ui.home

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Shared card sizes and text styles. For a 120.dp width, coverHeight gives 180.dp for "media",
 * 67.5.dp otherwise and 120.dp when compact.
 */
internal object MediaCardLayout {
    val gap = 8.dp
    val textInset = 10.dp
    val textGap = 5.dp
    val dotsHeight = 28.dp

    val title = TextStyle(
        fontFamily = dorvoliaSerif,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp
    )

    val author = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 11.sp,
        lineHeight = 15.sp
    )

    val badge = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 9.sp,
        lineHeight = 12.sp
    )

    fun inset(compact: Boolean): Dp = if (compact) 8.dp else textInset

    fun titleStyle(compact: Boolean): TextStyle =
        if (compact) title.copy(fontSize = 12.sp, lineHeight = 16.sp) else title

    fun authorStyle(compact: Boolean): TextStyle =
        if (compact) author.copy(fontSize = 10.sp, lineHeight = 13.sp) else author

    // Compact covers are square; "media" covers are portrait 2:3, the rest 16:9.
    fun coverHeight(item: HomeItem, width: Dp, compact: Boolean = false): Dp =
        if (compact) width else width * (if (item.section == "media") 1.5f else 0.5625f)

    fun authorLines(compact: Boolean): Int = if (compact) 1 else 2

    /**
     * The most title text height is 4 × 18.sp = 72.sp normally and 3 × 16.sp = 48.sp when compact.
     */
    fun titleLines(compact: Boolean): Int = if (compact) 3 else 4
}
