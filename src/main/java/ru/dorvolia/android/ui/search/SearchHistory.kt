/*
 * Shows recent search queries as a scrollable list under a fixed header, with a hint line in place
 * of rows when there are none. Tapping a row hands that row's query string to onSelect; this
 * composable holds no state of its own.
 */
package ru.dorvolia.android.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun SearchHistory(
    queries: List<String>,
    onSelect: (String) -> Unit
) {
    LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)) {
        item {
            Text(
                text = "НЕДАВНИЕ ЗАПРОСЫ",
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.2.sp,
                color = DorvoliaColors.muted
            )
        }
        // With an empty list the header still shows and this hint follows it, while the items call
        // below adds nothing.
        if (queries.isEmpty()) {
            item {
                Text(
                    text = "Здесь появятся слова и фразы, которые вы задали в этом приложении.",
                    modifier = Modifier.padding(top = 24.dp),
                    color = DorvoliaColors.muted,
                    fontSize = 15.sp
                )
            }
        }
        // The query text itself is the item key, so queries must not hold the same string twice,
        // since LazyColumn requires unique keys.
        items(queries, key = { it }) { query ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(query) }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Both icons are decorative and have no content description, so screen readers
                // announce only the query text.
                Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(19.dp), tint = DorvoliaColors.muted)
                // Weight 1 lets the text fill the width the two icons leave, which keeps the arrow
                // at the row's end.
                Text(query, modifier = Modifier.weight(1f), color = DorvoliaColors.ink, fontSize = 15.sp)
                Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(16.dp), tint = DorvoliaColors.muted)
            }
        }
    }
}
