/*
 * Draws the home screen's fund section from caller-supplied state: a row of sort chips, a status
 * line, then either a loading skeleton or a rail of story cards. It holds no state of its own and
 * reports sort choices, card taps, donations and retries through callbacks. Each card looks up its
 * financial figures in the financials map by item id.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.home.HomeFinancial
import ru.dorvolia.android.data.home.HomeFundSort
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.fund.FundTextFilter
import ru.dorvolia.android.ui.loading.FundGridSkeleton
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun FundStories(
    items: List<HomeItem>,
    inset: Dp,
    cardWidth: Dp,
    sort: HomeFundSort,
    financials: Map<String, HomeFinancial>,
    financeLoading: Boolean,
    financeFailed: Boolean,
    onRetry: () -> Unit,
    onSort: (HomeFundSort) -> Unit,
    onItem: (HomeItem) -> Unit,
    onDonate: (HomeItem) -> Unit,
    revision: Int = 0
) {
    Column {
        LazyRow(
            contentPadding = PaddingValues(horizontal = inset),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Chips are keyed by apiValue, so sort entries need distinct apiValue values; tapping
            // one only calls onSort, and the selected chip changes once the caller passes a new
            // sort.
            items(HomeFundSort.entries, key = { it.apiValue }) { value ->
                FundTextFilter(value.label, value == sort, Icons.Default.FilterList) { onSort(value) }
            }
        }

        when {
            // Loading is checked first, so with both flags true the loading note shows; with only
            // financeFailed true no status line appears.
            financeLoading -> Text(
                "Обновляем истории и суммы…",
                modifier = Modifier.padding(start = inset, top = 7.dp),
                color = DorvoliaColors.muted,
                fontSize = 11.sp
            )

            // Either an empty-state message or the count, e.g. five items give "5 историй помощи".
            !financeFailed -> Text(
                if (items.isEmpty()) "Сейчас нет активных сборов" else "${items.size} историй помощи",
                modifier = Modifier.padding(start = inset, top = 7.dp),
                color = DorvoliaColors.muted,
                fontSize = 11.sp
            )
        }

        // The skeleton replaces the rail only while nothing is loaded yet; during a refresh with
        // existing items the rail stays and each card gets financeLoading.
        if (financeLoading && items.isEmpty()) {
            FundGridSkeleton(2, Modifier.padding(horizontal = inset, vertical = 10.dp), 1)
        } else {
            // The rail is rebuilt whenever the sort order or revision changes.
            key(sort, revision) {
                // Items absent from financials get a null financial.
                HomeRail(
                    items,
                    inset,
                    sort to revision,
                    HomeItem::id
                ) { item ->
                    HomeFundStoryCard(
                        item = item,
                        width = cardWidth,
                        financial = financials[item.id],
                        financeLoading = financeLoading,
                        financeFailed = financeFailed,
                        onClick = { onItem(item) },
                        onDonate = { onDonate(item) }
                    )
                }
            }
        }

        // Independent of the status branch above, so this can appear together with the loading
        // note. The vertical padding after clickable enlarges the tap area, while the start and
        // top padding stays outside it.
        if (financeFailed) {
            Text(
                "Не удалось обновить сборы · Повторить",
                modifier = Modifier
                    .padding(start = inset, top = 3.dp)
                    .clickable(onClick = onRetry)
                    .padding(vertical = 8.dp),
                color = DorvoliaColors.fund,
                fontSize = 11.sp
            )
        }
    }
}
