package ru.dorvolia.android.ui.bible

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import ru.dorvolia.android.data.bible.BibleModuleChoice
import ru.dorvolia.android.data.bible.BibleModuleText
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * A module with a check box. A group holds at most 8 selected modules: at the limit adding is
 * ignored, removing still works.
 */
@Composable
internal fun ModuleChoiceItem(
    choice: BibleModuleChoice,
    group: String,
    selected: Map<String, Set<String>>,
    onChange: (Map<String, Set<String>>) -> Unit,
) {
    val ids = selected[group].orEmpty()
    val checked = choice.id in ids
    val toggle = {
        val updated = when {
            checked -> ids - choice.id
            ids.size >= 8 -> ids
            else -> ids + choice.id
        }
        onChange(selected + (group to updated))
    }
    Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { toggle() })
        Text(choice.title, color = DorvoliaColors.ink)
    }
}

/**
 * One module text under the verse. References in the text open in the popup; the module's own link
 * opens as a reference when it is one, else on the site.
 */
@Composable
internal fun PassageItem(
    text: BibleModuleText,
    style: TextStyle,
    onReference: (String) -> Unit,
    context: Context,
) {
    Column {
        Text(text.title, style = MaterialTheme.typography.labelLarge, color = DorvoliaColors.article)
        SiteLinkText(text.text, style = style, onBibleReference = onReference, footnotes = text.footnotes)
        text.href?.let { href ->
            TextButton(
                onClick = { BibleReferences.fromReaderUrl(href)?.let(onReference) ?: SiteLinks.open(context, "https://library.example$href") },
                content = ComposableSingletonsBibleModulesPane.openPassageLabel,
            )
        }
    }
}
