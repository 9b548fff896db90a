/*
 * Draws one home-screen content slide as a full-size tappable card: a kicker, a title, then a row
 * with the badge, subtitle and preview beside an optional illustration, and, for featured slides,
 * a strip of action chips. Every tap goes back through onAction as a target string plus the item,
 * which may be null. The card and the preview send "@work", and the chips send "@read",
 * "@play:audio" or "@play:video". Slide width decides between two size sets, and the slide's
 * source string sets the kicker, image size, aspect ratio and cropping. Colours come from ink,
 * accent and the LocalSlidePalette composition local.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.HomeSlide
import ru.dorvolia.android.ui.components.ForeignAgentBadge
import ru.dorvolia.android.ui.images.FittedIllustration
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.dorvoliaSans

@Composable
fun HomeContentSlide(
  slide: HomeSlide,
  item: HomeItem?,
  ink: Color,
  accent: Color,
  onAction: (String, HomeItem?) -> Unit,
  parallaxDp: Float,
) {
  // This flag gates the parallax shift on the image; when it is false, parallaxDp has no effect.
  val decorative = LocalAppMotionPolicy.current.decorative
  // Both latest-post sources share one layout: a wider 16:9 photo, the article alt text and forced
  // cropping.
  val isLatest = slide.source == "latest_blog" || slide.source == "latest_bible"
  val isRandomFund = slide.source == "random_fund"
  val palette = LocalSlidePalette.current
  BoxWithConstraints(
    modifier = Modifier
      .fillMaxSize()
      .clickable { onAction("@work", item) }) {
    // With a 360dp slot, narrow is true, so a latest slide gets a 134dp image and a 23sp title;
    // with 411dp it gets 192dp and 27sp.
    val narrow = maxWidth < 390.dp
    val imageWidth = if (isLatest) {
      if (narrow) 134.dp else 192.dp
    } else {
      if (narrow) 126.dp else 174.dp
    }
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(20.dp)
    ) {
      // random_fund slides show a fixed appeal; other slides use their own kicker, or an empty
      // string when it is null, so the line still takes its place.
      val kicker = if (isRandomFund) "Нужна ваша помощь" else (slide.kicker ?: "")
      Text(
        text = kicker,
        color = accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      Spacer(Modifier.height(8.dp))
      // The item's title wins; otherwise the first of the slide's titleLines is used, or an empty
      // string if that list is empty.
      val title = item?.title ?: slide.titleLines.firstOrNull().orEmpty()
      Text(
        text = title,
        color = ink,
        fontSize = if (narrow) 23.sp else 27.sp,
        lineHeight = if (narrow) 28.sp else 32.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = dorvoliaSans,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(
          lineBreak = LineBreak.Heading,
          hyphens = Hyphens.None,
        ),
      )
      Spacer(Modifier.height(8.dp))
      // weight(1f) gives this row the height left over after the kicker, the title and the action
      // strip, which keeps the strip at the bottom.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The text column takes the width left after the fixed-width image and the 14dp gap.
        Column(modifier = Modifier.weight(1f)) {
          ForeignAgentBadge(item?.foreignAgentNotice)
          // A blank or missing subtitle is skipped together with its spacer, so no empty gap
          // remains.
          item?.subtitle?.takeIf { it.isNotBlank() }?.let { subtitle ->
            Text(
              text = subtitle,
              color = palette.muted,
              fontSize = 11.sp,
              lineHeight = 15.sp,
              maxLines = 2,
              overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
          }
          HomeSlidePreview(item?.description, accent = accent, onOpen = { onAction("@work", item) })
        }
        // The slide's own image takes precedence over the item's; with neither, the text column
        // fills the whole row.
        val imageUrl = slide.imageUrl ?: item?.imageUrl
        if (imageUrl != null) {
          val imageAlt = if (isLatest) "Фото статьи" else "Иллюстрация материала"
          FittedIllustration(
            url = imageUrl,
            description = imageAlt,
            modifier = Modifier
              .width(imageWidth)
              .aspectRatio(if (isLatest) 16f / 9f else 0.71f)
              .then(if (decorative) Modifier.graphicsLayer { translationX = parallaxDp.dp.toPx() } else Modifier),
            // Latest-post slides always fill their frame; others follow the slide's declared fit.
            crop = isLatest || slide.imageFit == "crop",
          )
        }
      }
      if (slide.type == "featured") {
        // Without an item there are no actions, and the row stays empty.
        val actions = item?.let { mediaCardActions(it) }.orEmpty()
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(7.dp),
          verticalAlignment = Alignment.Top,
        ) {
          actions.forEach { action ->
            Row(
              modifier = Modifier
                .clip(RoundedCornerShape(13.dp))
                .background(palette.actionBackground)
                .clickable {
                  // This when is an expression, so it must cover every HomeContentAction; a new
                  // action needs a target here.
                  val target = when (action) {
                    HomeContentAction.READ -> "@read"
                    HomeContentAction.LISTEN -> "@play:audio"
                    HomeContentAction.WATCH -> "@play:video"
                  }
                  onAction(target, item)
                }
                .padding(horizontal = 8.dp, vertical = 12.dp),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              // The icon has no content description because the label text beside it already names
              // the action.
              Icon(
                action.cardIcon(),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = palette.actionText
              )
              Text(
                text = action.cardLabel(),
                color = palette.actionText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
              )
            }
          }
        }
      }
    }
  }
}
