/*
 * Renders the fund's introduction block: a two-line serif heading, the long fundIntroductionText
 * handed to ExpandableDescription, and a row with a donate button and an about button. The
 * composable keeps no state of its own. Both buttons pass their taps to the onDonate and onAbout
 * callbacks from the caller, so whatever those actions open is decided outside this file.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.theme.DorvoliaColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.components.ExpandableDescription
import ru.dorvolia.android.ui.theme.dorvoliaSerif

private val helpFundLabel: @Composable RowScope.() -> Unit = {
    Text("Помочь фонду")
}

private val aboutFundLabel: @Composable RowScope.() -> Unit = {
    Text("О фонде", color = DorvoliaColors.fund)
}

/**
 * Four paragraphs joined with "\n\n" so that blank lines separate them when shown as one string.
 * It is a public top-level value, so editing it changes the text everywhere it is read.
 */
val fundIntroductionText =
    "Благотворительный фонд «Предание» помогает тем, кому больше всего нужна поддержка: тяжелобольным детям и взрослым, многодетным семьям в беде, одиноким старикам.\n\n" +
        "За более чем 15 лет благотворительной деятельности фонд собрал более 1 миллиарда рублей на лечение и помощь нуждающимся. Благотворительный фонд «Предание» — это не просто сбор денег. Это сообщество неравнодушных людей, которые верят, что благотворительность способна изменить мир. Каждый рубль идёт напрямую тем, кто нуждается — мы работаем с минимальными административными расходами.\n\n" +
        "Наша благотворительность строится на доверии: все расходы фонда, включая зарплаты сотрудников, публикуются в открытых отчётах. Каждая история проходит проверку. Мы не просто переводим деньги: помогаем оплачивать лечение и другую необходимую помощь, сопровождаем сбор. Все платежи фонда доступны онлайн.\n\n" +
        "Присоединяйтесь к благотворительности — вместе мы можем больше. Даже небольшое регулярное пожертвование способно изменить чью-то жизнь."

@Composable
fun FundIntroduction(
    onDonate: () -> Unit,
    onAbout: () -> Unit,
) {
    // The 12 dp column spacing separates heading, description and button row. The outer padding
    // adds 12 dp above and 16 dp below the whole block.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The explicit newline breaks the heading after its first word on any screen width.
        // lineHeight 40 sp keeps the two lines apart at the 33 sp size.
        Text(
            text = "Благотворительный\nфонд Предание",
            color = DorvoliaColors.ink,
            fontFamily = dorvoliaSerif,
            fontSize = 33.sp,
            lineHeight = 40.sp,
        )
        // The description is passed with collapsedLines set to 4; the line limit and expand
        // behaviour are left to ExpandableDescription.
        ExpandableDescription(fundIntroductionText, collapsedLines = 4)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The gold container with onGold content sets this primary action apart from the plain
            // text button next to it.
            Button(
                onClick = onDonate,
                colors = ButtonDefaults.buttonColors(
                    containerColor = DorvoliaColors.gold,
                    contentColor = DorvoliaColors.onGold,
                ),
            ) {
                // contentDescription is null because the text beside it already labels the button
                // for screen readers. The end padding spaces the icon from the text.
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 6.dp),
                )
                Text("Пожертвовать")
            }
            // The secondary action is a text button in ink colour with medium weight that forwards
            // to onAbout.
            TextButton(onClick = onAbout) {
                Text("О фонде", color = DorvoliaColors.ink, fontWeight = FontWeight.Medium)
            }
        }
    }
}
