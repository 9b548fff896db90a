/*
 * Picks one of three fixed sizing presets for the home screen from the available width and derives
 * column counts, the hero split and card heights from the preset's grid column count. The private
 * constructor leaves forWidth as the only way to build one.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class HomeLayout private constructor(
    val maxContentWidth: Dp,
    val pageInset: Dp,
    val gridColumns: Int,
    val mediaCardWidth: Dp,
    val fundCardWidth: Dp,
    val gridCoverHeight: Dp,
) {
    val mediaGridColumns: Int get() = gridColumns
    val articleColumns: Int get() = homeArticleColumns(gridColumns)
    val splitHero: Boolean get() = gridColumns >= 3
    /**
     * Shows two full rows of the media grid, so 4 columns gives 8 items.
     */
    val initialMediaCount: Int get() = mediaGridColumns * 2

    /**
     * Font scale is checked first, so at 1.3 or above the height is 410 dp whatever the column
     * count.
     */
    fun gridCardHeight(fontScale: Float): Dp = when {
        fontScale >= 1.3f -> 410.dp
        gridColumns >= 3 -> 350.dp
        else -> 310.dp
    }

    companion object {
        /**
         * Thresholds are inclusive: 600 dp and 899 dp both get 3 columns. Below 600 dp,
         * maxContentWidth is the given width itself.
         */
        fun forWidth(width: Dp): HomeLayout = when {
            width >= 900.dp -> HomeLayout(
                maxContentWidth = 1_100.dp,
                pageInset = 32.dp,
                gridColumns = 4,
                mediaCardWidth = 196.dp,
                fundCardWidth = 210.dp,
                gridCoverHeight = 150.dp,
            )
            width >= 600.dp -> HomeLayout(
                maxContentWidth = 820.dp,
                pageInset = 28.dp,
                gridColumns = 3,
                mediaCardWidth = 180.dp,
                fundCardWidth = 190.dp,
                gridCoverHeight = 132.dp,
            )
            else -> HomeLayout(
                maxContentWidth = width,
                pageInset = 20.dp,
                gridColumns = 2,
                mediaCardWidth = 142.dp,
                fundCardWidth = 164.dp,
                gridCoverHeight = 101.dp,
            )
        }
    }
}
