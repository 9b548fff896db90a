/*
 * Draws the app's bottom navigation bar as one row of six equal-width tabs, each an icon in a
 * circular highlight above a short label. The bar keeps no selection state of its own: the caller
 * passes the selected MainTab, every tab compares it with its own entry, and a tap only runs that
 * tab's callback, so the caller must update the selection. Each BottomTab animates its highlight
 * colour and icon scale toward the new selection, and LocalAppMotionPolicy decides whether those
 * changes ease in over 220 ms or jump at once.
 */
package ru.dorvolia.android.ui.navigation

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.R
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The tab order on screen (home, fund, media, bible, mine, profile) differs from the callback
 * parameter order, so positional callers must follow the parameters, as the overload below does.
 */
@Composable
fun MainBottomBar(
    modifier: Modifier = Modifier,
    selectedTab: MainTab = MainTab.HOME,
    onHome: () -> Unit,
    onMedia: () -> Unit,
    onFund: () -> Unit,
    onMine: () -> Unit,
    onProfile: () -> Unit,
    onBible: () -> Unit,
) {
    // The background is transparent only when bottomBarGlassAvailable() returns true and is
    // otherwise the theme surface at 96% opacity, so the bar stays readable without that effect.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .bottomBarGlassEffect(),
        color = if (bottomBarGlassAvailable()) Color.Transparent else DorvoliaColors.surface.copy(alpha = 0.96f),
        shape = RectangleShape,
        shadowElevation = 0.dp,
    ) {
        // Padding for the system navigation bar sits inside the Surface, so the background reaches
        // the screen edge while the tabs stay above the system bar.
        Column(
            modifier = Modifier.navigationBarsPadding(),
        ) {
            // Each tab takes weight 1f, so the six tabs split the width left after the 5 dp side
            // padding equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 5.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BottomTab("Домой", rememberVectorPainter(Icons.Default.Home), selectedTab == MainTab.HOME, onHome)
                // The only branded tab: its launcher drawable keeps its own colours and is drawn
                // at 24 dp instead of 20 dp.
                BottomTab("Фонд", painterResource(R.drawable.dorvolia_launcher_mark), selectedTab == MainTab.FUND, onFund, branded = true)
                BottomTab("Медиа", rememberVectorPainter(Icons.AutoMirrored.Filled.MenuBook), selectedTab == MainTab.MEDIA, onMedia)
                BottomTab("Библия", rememberVectorPainter(Icons.Default.AutoStories), selectedTab == MainTab.BIBLE, onBible)
                BottomTab("Моё", rememberVectorPainter(Icons.Default.Bookmarks), selectedTab == MainTab.MINE, onMine)
                BottomTab("Профиль", rememberVectorPainter(Icons.Default.Person), selectedTab == MainTab.PROFILE, onProfile)
            }
        }
    }
}

/**
 * The same bar under the names one screen uses: current for the selected tab, and onCollections
 * in the fund tab's place.
 */
@Composable
fun MainBottomBar(
    current: MainTab,
    onHome: () -> Unit,
    onMedia: () -> Unit,
    onCollections: () -> Unit,
    onMine: () -> Unit,
    onProfile: () -> Unit,
    onBible: () -> Unit,
    modifier: Modifier = Modifier,
) = MainBottomBar(modifier, current, onHome, onMedia, onCollections, onMine, onProfile, onBible)

/**
 * Draws one tab. It must be called inside a Row because it takes weight from RowScope.
 */
@Composable
private fun RowScope.BottomTab(
    label: String,
    icon: Painter,
    selected: Boolean,
    onClick: () -> Unit,
    branded: Boolean = false,
) {
    val motionPolicy = LocalAppMotionPolicy.current
    // Fades from transparent to gold when the tab becomes selected and back when it is deselected.
    // It eases over 220 ms only under a decorative motion policy and otherwise snaps.
    val selectionBackground by animateColorAsState(
        targetValue = if (selected) DorvoliaColors.gold else Color.Transparent,
        animationSpec = if (motionPolicy.decorative) tween(durationMillis = 220) else snap(),
        label = "Подложка вкладки",
    )
    // The icon grows to 1.09 only when the tab is selected under a decorative policy. In every
    // other case the target is 1.0, so the icon keeps its normal size.
    val selectionScale by animateFloatAsState(
        targetValue = if (motionPolicy.decorative && selected) 1.09f else 1.0f,
        animationSpec = if (motionPolicy.decorative) tween(durationMillis = 220) else snap(),
        label = "Иконка вкладки",
    )
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(15.dp))
            .semantics(mergeDescendants = false) {
                // Together with Role.Tab on the clickable below, this lets accessibility services
                // announce the tab and whether it is the selected one.
                this.selected = selected
            }
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The gradient is solid out to 62% of the radius and then fades out. For an opaque gold,
        // alpha is 1.0 up to 0.62, 0.4 at 0.86 and 0 at the rim. An unselected tab has a
        // transparent colour, so every stop is transparent and no highlight shows.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    brush = Brush.radialGradient(
                        colorStops = arrayOf(
                            0.00f to selectionBackground,
                            0.62f to selectionBackground,
                            0.86f to selectionBackground.copy(alpha = selectionBackground.alpha * 0.40f),
                            1.00f to Color.Transparent,
                        ),
                    ),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The graphicsLayer scale is added only under a decorative policy; otherwise the icon
            // is drawn unscaled. An Unspecified tint leaves the branded drawable's colours
            // untouched, while the vector icons take ink when selected and muted when not.
            Icon(
                painter = icon,
                contentDescription = label,
                modifier = Modifier
                    .size(if (branded) 24.dp else 20.dp)
                    .then(if (motionPolicy.decorative) Modifier.graphicsLayer { scaleX = selectionScale; scaleY = selectionScale } else Modifier),
                tint = if (branded) Color.Unspecified else if (selected) DorvoliaColors.ink else DorvoliaColors.muted,
            )
        }
        // Uses a fixed 10 sp size on one line so the longest label, "Профиль", still fits in a
        // sixth of the width.
        Text(
            label,
            color = if (selected) DorvoliaColors.ink else DorvoliaColors.muted,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge.copy(fontSize = 10.sp, lineHeight = 12.sp),
        )
    }
}
