/*
 * Gathers fixed spacing, an opaque dark backdrop and three text styles into one object, so card
 * code shares the same constants instead of redefining them; nothing here reads theme state.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Общие отступы, фон и стили текста карточки статьи.
 */
internal object ArticleCardLayout {

    val inset: Dp = 16.dp
    /**
     * A plain fraction, not a Dp: for example, 0.6 of a 300 dp width gives 180 dp.
     */
    const val textFraction: Float = 0.6f

    val backdrop: Color = Color(0xFF171D24)

    /**
     * LineBreak.Heading balances line lengths for short multi-line titles.
     */
    val title = TextStyle(
        fontFamily = dorvoliaSerif,
        fontSize = 17.sp,
        fontWeight = FontWeight.W600,
        lineHeight = 22.sp,
        lineBreak = LineBreak.Heading,
    )

    val badge = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 9.sp,
        fontWeight = FontWeight.W600,
        lineHeight = 12.sp,
    )

    val metadata = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 11.sp,
        lineHeight = 15.sp,
    )
}
