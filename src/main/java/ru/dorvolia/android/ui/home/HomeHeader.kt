/*
 * Builds the home screen's top area: a brand row with three icon actions above a tappable search
 * bar. Every tap is only forwarded through the callbacks passed in, so no navigation happens here.
 * HomeHeader stacks the row over HomeSearchBar, and each action goes through HeaderAction, which
 * sets the button's size, tint and spoken label. HomeSearchBar loads example queries from
 * SearchApi, falling back to a built-in list, and when decorative motion is allowed it cycles two
 * of them as placeholder text while the screen is started; a saveable flag stops the cycle from
 * replaying once finished.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import ru.dorvolia.android.R
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.search.SearchApi
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaBrand

/**
 * Shown before the fetch completes, and kept when the fetch fails or returns an empty list.
 */
private val SEARCH_EXAMPLES = listOf(
    "Библия",
    "Алексей Осипов",
    "Молитва",
    "Аудиокниги",
)

@Composable
fun HomeHeader(
    onSearch: () -> Unit,
    onDownloads: () -> Unit,
    onProfile: () -> Unit,
    onNotifications: () -> Unit,
) {
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.dorvolia_launcher_mark),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(7.dp))
            Text(
                text = "Предание.ру",
                modifier = Modifier.weight(1f),
                color = DorvoliaColors.ink,
                fontSize = 20.sp,
                fontFamily = dorvoliaBrand,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            // Icons get null descriptions because HeaderAction puts the label on the button, so
            // each action is announced once.
            HeaderAction({ Icon(Icons.Default.Download, contentDescription = null) }, "Скачанное", onDownloads)
            HeaderAction({ Icon(Icons.Default.Notifications, contentDescription = null) }, "Уведомления", onNotifications)
            HeaderAction({ Icon(Icons.Default.Person, contentDescription = null) }, "Профиль", onProfile)
        }
        Spacer(Modifier.height(15.dp))
        HomeSearchBar(onSearch)
    }
}

@Composable
fun HomeSearchBar(onSearch: () -> Unit, modifier: Modifier = Modifier) {
    // When false, the cycle below never starts and the placeholder stays at its default prompt.
    val decorativeEnabled = LocalAppMotionPolicy.current.decorative
    var searchExamples by remember { mutableStateOf(SEARCH_EXAMPLES) }
    var searchExamplesReady by remember { mutableStateOf(false) }
    // Saveable, unlike its neighbours, so a finished cycle is not replayed after recreation while
    // the other state resets.
    var searchExampleShown by rememberSaveable { mutableStateOf(false) }
    var searchExample by remember { mutableStateOf("") }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle

    // Keyed on Unit, so it runs once per entry into composition. The fetched list is shuffled and
    // cut to 5, though only the first 2 are shown. Readiness is set even on failure so the cycle
    // can run on the fallback list.
    LaunchedEffect(Unit) {
        val result = SearchApi().examples()
        if (result is ApiResult.Success && result.value.isNotEmpty()) {
            searchExamples = result.value.shuffled().take(5)
        }
        searchExamplesReady = true
    }

    // Restarts when readiness, motion policy or lifecycle changes. Clearing the text first means
    // that turning motion off mid-cycle drops the example at once instead of leaving it frozen.
    LaunchedEffect(searchExamplesReady, decorativeEnabled, lifecycleOwner) {
        searchExample = ""
        if (!decorativeEnabled) return@LaunchedEffect
        if (!searchExamplesReady || searchExampleShown) return@LaunchedEffect

        // The block runs each time the lifecycle reaches STARTED and is cancelled on stop, so
        // backgrounding mid-cycle restarts it from the first example on return.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // After the cycle has completed, later re-entries on start return here immediately.
            if (searchExampleShown) return@repeatOnLifecycle
            // With two or more examples, each shows for 3 s, 6 s in total; a one-item list shows
            // only that item.
            searchExamples.take(2).forEach { example ->
                searchExample = example
                delay(3_000)
            }
            searchExample = ""
            searchExampleShown = true
        }
    }

    Column {
        // Clickable comes before heightIn and padding, so the whole padded 58 dp-minimum area
        // responds to taps.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .background(DorvoliaColors.surface, RoundedCornerShape(19.dp))
                .clickable(onClick = onSearch)
                .heightIn(min = 58.dp)
                .padding(horizontal = 16.dp)
                .semantics { contentDescription = "Поиск по Преданию" },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(DorvoliaColors.goldSurface, RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DorvoliaColors.goldInk
                )
            }
            Spacer(Modifier.width(11.dp))
            // A blank example falls back to the default prompt. Semantics are cleared so the
            // changing text is never read out and only the Row's fixed description is spoken.
            Text(
                searchExample.ifBlank { "Найти..." },
                modifier = Modifier
                    .weight(1f)
                    .clearAndSetSemantics { },
                color = DorvoliaColors.muted,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun HeaderAction(icon: @Composable () -> Unit, label: String, onClick: () -> Unit) {
    // The label set here is the button's only description, since the icons passed in carry none.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = label }
    ) {
        // Icon takes its default tint from LocalContentColor, so every action icon is drawn in
        // gold ink without passing a tint.
        CompositionLocalProvider(LocalContentColor provides DorvoliaColors.goldInk) { icon() }
    }
}
