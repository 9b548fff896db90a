/*
 * Builds the reusable pieces of the profile screen from Compose layouts, styled from
 * DorvoliaColors. A rounded card hosts caller-supplied content in a Column. The other composables
 * emit their children straight into whatever layout calls them, so their spacers and stacked rows
 * rely on a vertical parent such as that card. No click is handled here; each link row forwards to
 * a lambda from the caller.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
internal fun ProfileCard(content: @Composable () -> Unit) {
    // Modifier order matters here. Clip comes before background so the fill takes the rounded
    // shape, and padding comes after so content sits inset inside the colored surface rather than
    // around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(DorvoliaColors.surface)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
internal fun ProfileStatus(text: String) {
    Text(
        text = text,
        color = DorvoliaColors.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun ProfileFeedback(text: String, error: Boolean) {
    // This gap is emitted into the caller's layout, separating the banner from whatever precedes
    // it.
    Spacer(Modifier.height(13.dp))
    // Error banners use fixed shades chosen by dark mode, while non-error banners reuse theme
    // colors, so only the error path reads the darkMode flag.
    val background = if (error) {
        if (DorvoliaColors.darkMode) Color(0xFF482A2A) else Color(0xFFFFF0EE)
    } else {
        DorvoliaColors.goldSurface
    }
    val textColor = if (error) {
        if (DorvoliaColors.darkMode) Color(0xFFFFABA0) else Color(0xFFA03527)
    } else {
        DorvoliaColors.ink
    }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .padding(12.dp),
        color = textColor,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun ProfileSettings(
    onSite: () -> Unit,
    onHelp: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // These items have no wrapping container, so they stack vertically only when the caller is a
    // Column, such as the one inside ProfileCard.
    Text("Помощь и документы", color = DorvoliaColors.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(7.dp))
    Text("Аккаунт на сайте и в приложении один.", color = DorvoliaColors.muted, fontSize = 13.sp)
    Spacer(Modifier.height(12.dp))
    ProfileLink("Открыть сайт", Icons.Outlined.Language, onSite)
    ProfileLink("О фонде и контакты", Icons.Outlined.HelpOutline, onHelp)
    ProfileLink("Политика данных", Icons.Outlined.Policy, onPrivacy)
}

@Composable
private fun ProfileLink(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description leaves the icon unannounced by accessibility services, so the
        // label text carries the meaning.
        Icon(icon, null, Modifier.size(20.dp), tint = DorvoliaColors.muted)
        // A weight of 1 gives the label all the width left after both icons, which pushes the
        // arrow to the trailing edge. The auto-mirrored arrow flips in right-to-left layouts.
        Text(label, modifier = Modifier.weight(1f), color = DorvoliaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(17.dp), DorvoliaColors.muted)
    }
}
