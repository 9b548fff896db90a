/*
 * Renders the home screen's hero carousel, as either a single pager or, when the layout asks for a
 * split hero and there are at least two slides, two side-by-side panes. In split mode each pane
 * gets half the slides and keeps its own pager state, so the two panes page independently. Each
 * pane adds one extra trailing page so swiping past the last slide wraps forward, then snaps back
 * to page 0 once it settles. The background colour, dot colours and slide motion all come from the
 * slide at the current page index modulo the slide count. When the motion policy marks decoration
 * as off, all transitions become instant and no extra pages are composed.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomeSlide
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Draws nothing for an empty list. The check matters because ManagedPane takes indices modulo
 * slides.size, which would divide by zero.
 */
@Composable
fun HomeManagedCarousel(
    slides: List<HomeSlide>,
    featured: HomeItem?,
    fundCount: Int?,
    layout: HomeLayout,
    onAction: (String, HomeItem?) -> Unit
) {
    if (slides.isEmpty()) return
    // With a single slide, the split layout falls back to one full-width pane.
    if (layout.splitHero && slides.size >= 2) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxWidth()
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Alternating split: with five slides, this pane gets indices 0, 2 and 4, and the
                // right pane gets 1 and 3.
                ManagedPane(slides.filterIndexed { index, _ -> index % 2 == 0 }, featured, fundCount, onAction)
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                ManagedPane(slides.filterIndexed { index, _ -> index % 2 == 1 }, featured, fundCount, onAction)
            }
        }
    } else {
        ManagedPane(slides, featured, fundCount, onAction)
    }
}

@Composable
private fun ManagedPane(
    slides: List<HomeSlide>,
    featured: HomeItem?,
    fundCount: Int?,
    onAction: (String, HomeItem?) -> Unit
) {
    // One extra trailing page repeats the first slide so the pager can wrap forward.
    val pagerState = rememberPagerState(pageCount = { slides.size + 1 })
    val coroutineScope = rememberCoroutineScope()
    val decorative = LocalAppMotionPolicy.current.decorative
    val heroPageHeight = homeHeroPageHeight(LocalDensity.current.fontScale)
    // Keyed on the settled page and on scroll state, so the jump back waits until a swipe or
    // animation onto the extra page has fully finished.
    LaunchedEffect(pagerState.settledPage, pagerState.isScrollInProgress, slides.size) {
        // Once settled on the extra page, jump back to the real first slide.
        if (pagerState.settledPage == slides.size && !pagerState.isScrollInProgress) pagerState.scrollToPage(0)
    }
    // On the extra page (currentPage == slides.size) this wraps to index 0, so the first slide's
    // colours stay shown without a flicker.
    val activeSlide = slides[pagerState.currentPage % slides.size]
    // Follows the active slide's background, using a 280 ms fade when decoration is allowed and an
    // instant change otherwise.
    val fullBannerBackground by animateColorAsState(
        targetValue = activeSlide.palette(DorvoliaColors.palette).background,
        animationSpec = if (decorative) tween(durationMillis = 280) else snap(),
        label = "Фон слайда"
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(25.dp))
            .background(fullBannerBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(heroPageHeight),
            beyondViewportPageCount = if (decorative) 1 else 0
        ) { index ->
            val slide = slides[index % slides.size]
            // Signed distance of this page from the viewport, in pages; for example, currentPage 2
            // with a 0.25 fraction gives 1.25 for page 1 and -0.75 for page 3.
            val slideOffset = pagerState.currentPage - index + pagerState.currentPageOffsetFraction
            // A slide opts out of motion with animation "none"; otherwise motion follows the
            // global decorative policy.
            val animated = decorative && slide.animation != "none"
            // The real slide index is passed rather than the page index, so the extra page moves
            // exactly like slide 0.
            val motion = homeSlideMotion(index % slides.size, slideOffset, animated)
            val motionModifier = if (animated) {
                Modifier.graphicsLayer {
                    scaleX = motion.scale
                    scaleY = motion.scale
                    alpha = motion.alpha
                    translationY = motion.translationYDp.dp.toPx()
                    translationX = motion.translationX.dp.toPx()
                }
            } else {
                Modifier
            }
            // The outer box keeps the slide's colour fixed while the inner box scales, fades and
            // shifts, so gaps left by the transform show the slide colour.
            Box(modifier = Modifier.fillMaxSize().background(slide.palette(DorvoliaColors.palette).background)) {
                Box(modifier = Modifier.fillMaxSize().then(motionModifier)) {
                    HomeServerSlide(
                        original = slide,
                        featured = featured,
                        fundCount = fundCount,
                        onAction = onAction,
                        parallaxDp = if (slide.animation == "parallax") motion.posterParallaxDp else 0f
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().height(homeHeroDotsHeight),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is one dot per real slide; the extra page has no dot of its own.
            slides.forEachIndexed { index, slide ->
                val selected = pagerState.currentPage % slides.size == index
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable {
                            // With three slides on page 2, tapping dot 0 scrolls to page 3, and
                            // the settle effect then resets the pager to page 0.
                            coroutineScope.launch {
                                // Going from the last slide to the first moves onto the extra page to keep direction.
                                val target = if (index == 0 && pagerState.currentPage >= slides.lastIndex) slides.size else index
                                if (decorative) pagerState.animateScrollToPage(target) else pagerState.scrollToPage(target)
                            }
                        }
                        .semantics { contentDescription = "Слайд ${index + 1} из ${slides.size}: ${slide.name}" },
                    contentAlignment = Alignment.Center
                ) {
                    // Dot colours come from the active slide's palette, not from each dot's own
                    // slide, so all dots match the current background.
                    val indicatorColor = if (selected) {
                        activeSlide.palette(DorvoliaColors.palette).accent
                    } else {
                        activeSlide.palette(DorvoliaColors.palette).muted.copy(alpha = 0.36f)
                    }
                    Box(
                        modifier = Modifier
                            .size(width = if (selected) 18.dp else 6.dp, height = 6.dp)
                            .background(indicatorColor, RoundedCornerShape(5.dp))
                    )
                }
            }
        }
    }
}
