/*
 * Holds two reusable Text composables for the foreign agent marking. The first is a short bold
 * label in 9sp type with tight padding. The second is the full notice sentence, semi-bold at 12sp
 * with 12dp padding on every side. Neither sets a color, so both use the surrounding content
 * color.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object ComposableSingletonsForeignAgentNotice {
  internal val foreignAgentLabel: @Composable () -> Unit = {
      Text(
        text = "ИНОСТРАННЫЙ АГЕНТ",
        modifier = Modifier
          .padding(
            horizontal = 6.dp,
            vertical = 4.dp,
          ),
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 12.sp,
      )
  }

  internal val foreignAgentNoticeText: @Composable () -> Unit = {
      Text(
        text = "ДАННОЕ СООБЩЕНИЕ (МАТЕРИАЛ) СОЗДАНО И (ИЛИ) РАСПРОСТРАНЕНО ИНОСТРАННЫМ АГЕНТОМ",
        modifier = Modifier
          .padding(12.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp,
      )
  }
}
