/*
 * Shows the profile screen's app settings, drawn from the AppSettings state flow, and sends every
 * change straight back through AppSettings setters instead of keeping a local copy. The theme is
 * picked from a row of four tiles, boolean options use the shared PreferenceSwitch row, and reader
 * screen timeouts go to ReaderScreenPreferences. Two local values sit beside the flow: an error
 * flag for a failed change to in-app link opening, and the system's link permission, which is read
 * again on every resume.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dorvolia.android.data.settings.AppSettings
import ru.dorvolia.android.data.settings.ThemeChoice
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun ProfilePreferences(settings: AppSettings) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // panel redraws from the latest saved settings whenever it becomes visible.
    val state by settings.state.collectAsStateWithLifecycle()
    // Kept with remember only, so it is lost when the composable leaves the composition; it stays
    // true until a later toggle of the link switch succeeds.
    var linkError by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Null means the system has not been asked yet; the warning below checks for false exactly, so
    // nothing is shown before the first resume.
    var siteLinksAllowed by remember { mutableStateOf<Boolean?>(null) }
    // Runs on the first resume and again on return from the system screen opened by the button
    // below, so a permission granted there clears the warning without reopening this panel.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        siteLinksAllowed = SiteLinkSettings.allowed(context)
    }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            "Настройки приложения",
            color = DorvoliaColors.ink,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("Тема", color = DorvoliaColors.muted, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), modifier = Modifier.fillMaxWidth()) {
            // A tile is highlighted only when state.theme equals its choice; a tap just calls
            // setTheme, and the highlight moves once the flow emits the new value.
            listOf(
                ThemeChoice.SYSTEM to "Авто",
                ThemeChoice.LIGHT to "Светлая",
                ThemeChoice.DARK to "Тёмная",
                ThemeChoice.AMOLED to "AMOLED",
            ).forEach { (choice, label) ->
                Surface(
                    modifier = Modifier.weight(1f).clickable { settings.setTheme(choice) },
                    shape = RoundedCornerShape(13.dp),
                    color = if (state.theme == choice) DorvoliaColors.goldSurface else DorvoliaColors.softSurface,
                ) {
                    Text(
                        label,
                        modifier = Modifier.padding(vertical = 11.dp),
                        textAlign = TextAlign.Center,
                        color = DorvoliaColors.ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        PreferenceSwitch(
            "По умолчанию тёмной темой считать AMOLED",
            "Чёрный фон в режимах «Авто» и «Тёмная»",
            state.defaultDarkIsAmoled,
            settings::setDefaultDarkIsAmoled,
        )
        PreferenceSwitch(
            "Меньше анимаций",
            "Отключить декоративное движение и дождь",
            state.reduceMotion,
            settings::setReduceMotion,
        )
        PreferenceSwitch(
            "Не показывать статистику на экране загрузки",
            "Оставить только эмблему и дождь",
            state.hideSplashStatistics,
            settings::setHideSplashStatistics,
        )
        PreferenceSwitch(
            "Продолжать следующий файл",
            "Автопереход восстанавливает его позицию без вопроса",
            state.resumeAutoAdvance,
            settings::setResumeAutoAdvance,
        )
        // setOpenSiteInApp reports success as a Boolean; for example, a failed enable gives false,
        // linkError becomes true and the error text appears, and the next successful toggle hides
        // it again.
        PreferenceSwitch(
            "Открывать ссылки сайта в приложении",
            "Произведения, файлы, соискатели и статьи блога, фонда и Библии",
            state.openSiteInApp,
        ) { checked ->
            linkError = !settings.setOpenSiteInApp(checked)
        }
        if (linkError) {
            Text(
                "Не удалось изменить открытие ссылок. Используйте настройки Android ниже.",
                color = DorvoliaColors.error,
                fontSize = 12.sp,
            )
        }
        // Both conditions are needed: the saved preference can be on while Android still refuses
        // the links, and the hint appears only in that mismatch.
        if (state.openSiteInApp && siteLinksAllowed == false) {
            Text(
                "Android запретил открывать ссылки в приложении. Разрешите их в настройках ниже.",
                color = DorvoliaColors.muted,
                fontSize = 12.sp,
            )
        }
        // Opens the system screen for link handling; the resume effect above rereads the
        // permission after the user comes back.
        TextButton(onClick = { SiteLinkSettings.open(context) }) {
            Text("Системные настройки открытия ссылок")
        }
        PreferenceSwitch(
            "Сохранять место чтения статей",
            "Блог и библейские статьи откроются там, где вы остановились",
            state.rememberArticlePosition,
            settings::setRememberArticlePosition,
        )

        ReaderScreenPreferences(
            book = state.bookScreenTimeout,
            bible = state.bibleScreenTimeout,
            onBook = settings::setBookScreenTimeout,
            onBible = settings::setBibleScreenTimeout,
        )
    }
}

@Composable
private fun PreferenceSwitch(
    title: String,
    detail: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row toggles by passing the inverse of checked, so a tap on the text and a tap on
    // the switch both reach onChange; neither flips anything until the caller's state changes
    // checked.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the switch does not use, so long titles wrap and
        // the switch stays at the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = DorvoliaColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = DorvoliaColors.muted, fontSize = 11.sp, lineHeight = 15.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
