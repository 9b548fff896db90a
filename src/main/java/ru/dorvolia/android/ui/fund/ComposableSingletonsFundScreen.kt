package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.theme.DorvoliaColors

/** Label of the retry text button. */
internal val repeatTextButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // No colour is passed, so the label takes the content colour that the enclosing button
    // provides.
    Text("Повторить")
}

/** List item shown when there are no matching stories. */
internal val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
    Text(
        "Пока нет подходящих историй",
        modifier = Modifier.padding(25.dp),
        color = DorvoliaColors.muted,
    )
}

/** Label of the text button that shows more applicants. */
internal val moreSearchersButtonContent: @Composable RowScope.() -> Unit = @Composable {
    // goldInk overrides the button's own content colour.
    Text("Ещё соискатели", color = DorvoliaColors.goldInk)
}

/** Label of the confirmation text button. */
internal val understoodButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text("Понятно")
}
