/*
 * Holds shared card sizing ratios, spacing, text styles and an opaque backdrop color as immutable
 * values in one object, so readers need no setup or call order.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

object FundPhotoCardLayout {
    /**
     * These ratios are unitless, unlike the Dp and sp values below, so they carry no density
     * scaling.
     */
    const val overlapRatio: Float = 0.28f
    const val photoRatio: Float = 1.05f
    val inset: Dp = 13.dp
    /**
     * Only this style uses the serif family; its line height adds 4 sp over the 18 sp font.
     */
    val title: TextStyle =
        TextStyle(
            fontFamily = dorvoliaSerif,
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
            lineHeight = 22.sp,
        )
    val subtitle: TextStyle =
        TextStyle(
            fontFamily = dorvoliaSans,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    val description: TextStyle =
        TextStyle(
            fontFamily = dorvoliaSans,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    /**
     * This is the smallest style here, and the 0.7 sp letter spacing widens the gaps between
     * characters.
     */
    val label: TextStyle =
        TextStyle(
            fontFamily = dorvoliaSans,
            fontWeight = FontWeight.Bold,
            fontSize = 9.sp,
            lineHeight = 12.sp,
            letterSpacing = 0.7.sp,
        )
    val amount: TextStyle =
        TextStyle(
            fontFamily = dorvoliaSans,
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
            lineHeight = 23.sp,
        )
    /**
     * The hex is ARGB with an alpha byte of FF, so the color is fully opaque.
     */
    val backdrop: Color = Color(0xFF171D24)
}
