/*
 * Draws a full-screen splash with a three-stop gradient background from splashPalette(dark), a
 * centered launcher mark, and an optional fact text in the area below the mark. When the motion
 * policy allows decorative motion, a looping Lottie animation is layered under the mark, and
 * RainShield paints a tilted gradient shape over its middle. The same flag decides whether the
 * text fades in and pulses or simply appears at full opacity. Text size, line height and line
 * limit come from the free height under the mark and from the screen's smaller side.
 */
package ru.dorvolia.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.airbnb.lottie.RenderMode
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.dorvoliaSans

@Composable
fun DorvoliaSplashScreen(dark: Boolean = true, fact: String? = null) {
    // One flag gates the Lottie layer, the shield, the fade-in and the pulse, so turning
    // decorative motion off leaves a static screen.
    val visualsAllowed = LocalAppMotionPolicy.current.decorative
    val palette = splashPalette(dark)
    BoxWithConstraints(
        Modifier.fillMaxSize().background(
            Brush.linearGradient(0f to palette.start, .55f to palette.middle, 1f to palette.end)
        )
    ) {
        if (visualsAllowed) {
            val composition by rememberLottieComposition(
                LottieCompositionSpec.RawRes(if (dark) R.raw.rain else R.raw.rain_light)
            )
            // The composition is null while the raw resource loads, and nothing is drawn here
            // until then, including the shield.
            composition?.let {
                LottieAnimation(
                    composition = it,
                    modifier = Modifier.fillMaxSize(),
                    iterations = LottieConstants.IterateForever,
                    renderMode = RenderMode.AUTOMATIC,
                    contentScale = ContentScale.Crop,
                    safeMode = true,
                )
                RainShield(Modifier.fillMaxSize(), palette)
            }
        }

        // Declared after the animation so the mark draws on top of the rain and the shield.
        Image(
            painter = painterResource(R.drawable.dorvolia_launcher_mark),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).size(172.dp),
            contentScale = ContentScale.Fit,
        )

        // 86dp is half of the 172dp mark, so this box covers the space from the mark's bottom edge
        // to the screen's bottom. For example, maxHeight 800dp gives 400 − 86 = 314dp, which is
        // not compact, while maxHeight 400dp gives 114dp, which is compact.
        val bottomReserve = ((maxHeight / 2f) - 86.dp).coerceAtLeast(0.dp)
        val compactHeight = bottomReserve < 150.dp
        // Uses the smaller side, so a 411×891dp phone is compact in either orientation.
        val compactWidth = minOf(maxWidth, maxHeight) < 600.dp
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(bottomReserve)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank fact renders nothing, so the reserved box stays empty.
            fact?.takeIf { it.isNotBlank() }?.let { message ->
                val appear = remember(message, visualsAllowed) {
                    // Keying on both values restarts the fade from 0 for each new message. With
                    // motion off, the text starts at 1, so it is fully visible and never animated.
                    Animatable(if (visualsAllowed) 0f else 1f)
                }
                LaunchedEffect(message, visualsAllowed) {
                    if (visualsAllowed) appear.animateTo(1f, tween(850, easing = LinearOutSlowInEasing))
                }
                // The pulsing transition only runs when decorative motion is allowed.
                val shimmer = if (visualsAllowed) {
                    val infinite = rememberInfiniteTransition(label = "splash-statistic")
                    // Swings between 1 and 0.86 over 2400ms each way. Multiplied with the fade,
                    // the settled alpha stays between 0.86 and 1.
                    val scaleOffset by infinite.animateFloat(
                        initialValue = 1f,
                        targetValue = .86f,
                        animationSpec = infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                        label = "gentle-shimmer",
                    )
                    scaleOffset
                } else {
                    1f
                }
                Text(
                    modifier = Modifier.alpha(appear.value * shimmer),
                    text = message,
                    color = palette.ink,
                    textAlign = TextAlign.Center,
                    fontSize = when {
                        // The case where both sizes are compact is checked first; otherwise one of
                        // the single-flag branches would match it.
                        compactWidth && compactHeight -> 14.5.sp
                        compactWidth -> 18.5.sp
                        compactHeight -> 18.sp
                        else -> 23.sp
                    },
                    lineHeight = when {
                        compactWidth && compactHeight -> 19.sp
                        compactWidth -> 24.sp
                        compactHeight -> 24.sp
                        else -> 30.sp
                    },
                    fontWeight = FontWeight.Bold,
                    fontFamily = dorvoliaSans,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (compactHeight) 3 else 5,
                )
            }
        }
    }
}

@Composable
private fun RainShield(modifier: Modifier, palette: SplashPalette) {
    val density = LocalDensity.current
    // Converted to pixels once, so every shape proportion below scales with density. At density 2
    // this is 544px.
    val shieldSide = with(density) { 272.dp.toPx() }
    Canvas(modifier) {
        // At 544px, the center shifts 43.52px right and 130.56px down from the canvas midpoint.
        val center = Offset(
            x = this.size.width / 2f + shieldSide * .08f,
            y = this.size.height / 2f + shieldSide * .24f,
        )
        // Uses the same stops as the background and spans the canvas diagonal, so the shield's
        // fill lines up with the gradient behind it and hides the animation under the shape.
        val brush = Brush.linearGradient(
            0f to palette.start, .55f to palette.middle, 1f to palette.end,
            start = Offset.Zero,
            end = Offset(this.size.width, this.size.height),
        )
        // At 544px this is 696.32×598.4px.
        val waterLine = Size(shieldSide * 1.28f, shieldSide * 1.10f)
        // The top edge sits 0.12 of a side above the center, so most of the shape extends below
        // it.
        val topLeft = Offset(center.x - waterLine.width / 2f, center.y - shieldSide * .12f)
        // A larger translucent layer under an opaque rounded shield, both tilted around the center.
        rotate(degrees = 6f, pivot = center) {
            // Grows the inner rectangle by 0.12 of a side on every edge, giving a translucent
            // border around the opaque shape drawn next.
            drawRoundRect(
                brush = brush,
                topLeft = Offset(topLeft.x - shieldSide * .12f, topLeft.y - shieldSide * .12f),
                size = Size(waterLine.width + shieldSide * .24f, waterLine.height + shieldSide * .24f),
                cornerRadius = CornerRadius(shieldSide * .50f, shieldSide * .50f),
                alpha = .72f,
            )
            // Drawn second at full opacity, so it covers the middle of the translucent layer.
            drawRoundRect(
                brush = brush,
                topLeft = topLeft,
                size = waterLine,
                cornerRadius = CornerRadius(shieldSide * .42f, shieldSide * .42f),
            )
        }
    }
}
