/*
 * Shows a horizontal, snapping row of cards. Its scroll position is saved per railKey, and it can
 * ask for more items as the user nears the end. A snapshot flow watches the last visible index and
 * calls onNearEnd. A derived state picks the visible item whose center is nearest the viewport
 * center, and that card is drawn on top and, when motion is decorative and emphasizeCenter is set,
 * scaled up. The key lambda sets both list identity and the centering match, so keys must be
 * unique and stable.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.abs
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy

@Composable
fun <T : Any> HomeRail(
    items: List<T>,
    inset: Dp,
    railKey: Any = Unit,
    key: (T) -> Any,
    onNearEnd: (() -> Unit)? = null,
    emphasizeCenter: Boolean = true,
    card: @Composable (T) -> Unit,
) {
    val policy = LocalAppMotionPolicy.current
    // Keyed by railKey: a new railKey starts a fresh state at the first item, while the same key
    // restores the saved position after recreation.
    val listState = rememberSaveable(railKey, saver = LazyListState.Saver) { LazyListState() }
    // Lets the running effect call the newest callback without restarting.
    val currentOnNearEnd by rememberUpdatedState(onNearEnd)
    val lastKey = items.lastOrNull()?.let(key)

    // Calls onNearEnd once the last visible item is within two of the end
    // and the rail has been scrolled away from its start.
    LaunchedEffect(listState, items.size, lastKey) {
        // Checked only when the effect launches, so if onNearEnd becomes non-null later, nothing
        // is watched until size or last key changes.
        if (currentOnNearEnd == null) return@LaunchedEffect

        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        }.collect { lastVisibleIndex ->
            val isSlightlyOverscrolled =
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
            // With 10 items, lastIndex is 9, so this fires once index 7 or higher is visible and
            // the row has moved off its start. The flow emits only distinct indices, so each new
            // index in that zone calls again.
            if (items.isNotEmpty() && lastVisibleIndex >= items.lastIndex - 2 && isSlightlyOverscrolled) {
                currentOnNearEnd?.invoke()
            }
        }
    }
    val centeredKey by remember(listState, policy.decorative, emphasizeCenter) {
        derivedStateOf {
            if (!policy.decorative || !emphasizeCenter) return@derivedStateOf null

            val layoutInfo = listState.layoutInfo
            // For example, viewport 0 to 1080 gives 540; an item at offset 400 with size 300 has
            // center 550, distance 10.
            val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
            // Null when nothing is visible; on a tie, the first visible item wins.
            layoutInfo.visibleItemsInfo.minByOrNull { item ->
                val itemCenter = item.offset + item.size / 2
                abs(itemCenter - viewportCenter)
            }?.key
        }
    }
    val snapFlingBehavior = rememberSnapFlingBehavior(lazyListState = listState)

    LazyRow(
        modifier = Modifier.testTag("home-rail:$railKey"),
        state = listState,
        contentPadding = PaddingValues(horizontal = inset),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        flingBehavior = snapFlingBehavior,
    ) {
        items(
            count = items.size,
            key = { index -> key(items[index]) },
            contentType = { null },
        ) { index ->
            val item = items[index]
            val isCenter = key(item) == centeredKey
            val targetScale = if (policy.decorative && isCenter) 1.045f else 1f
            val scale by animateFloatAsState(
                targetValue = targetScale,
                animationSpec = if (policy.decorative) {
                    tween(durationMillis = 180)
                } else {
                    // Without decorative motion, the scale jumps straight to its target.
                    snap()
                },
                label = "Центральная карточка",
            )
            // The vertical padding leaves room for the enlarged card, and the raised zIndex draws
            // it over its neighbours.
            val itemModifier = Modifier
                .padding(vertical = 10.dp)
                .zIndex(if (isCenter) 1f else 0f)
                .then(
                    if (policy.decorative && emphasizeCenter) {
                        // The layer scales only at draw time, so layout sizes and neighbour
                        // positions stay unchanged.
                        Modifier.graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        }
                    } else {
                        Modifier
                    },
                )

            Box(
                modifier = itemModifier,
                contentAlignment = Alignment.TopStart,
            ) {
                card(item)
            }
        }
    }
}
