/*
 * Builds the profile tab as one lazy list of cards: intro, account sign-in or account actions,
 * widgets, app preferences, notifications, an optional cabinet panel, a collapsible Bible-module
 * section and help links, with the main bottom bar and a snackbar host drawn over it. Session
 * state comes from the session manager, while the cabinet and module data come from two view
 * models scoped to the screen and built from the same session manager. Several effects react to
 * state changes: one opens cabinet launch URLs, one loads modules when the section is opened, and
 * one scrolls to a target card. Every failed attempt to open a page ends in a snackbar, mostly
 * through openPage.
 */
package ru.dorvolia.android.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.profile.CabinetSection
import ru.dorvolia.android.ui.bible.reader.BibleLibraryPanel
import ru.dorvolia.android.ui.navigation.bottomBarGlassSource
import ru.dorvolia.android.ui.navigation.MainBottomBar
import ru.dorvolia.android.ui.navigation.MainTab
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.notifications.rememberNotificationPermission
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Profile screen: account, app settings, notifications, cabinet, Bible modules and help links.
 */
@Composable
fun ProfileScreen(
    sessionManager: AuthSessionManager,
    onOpenHome: () -> Unit,
    // Starts the Yandex sign-in; a false result means the browser could not be opened.
    onLogout: () -> Any?,
    onOpenMine: () -> Unit,
    onOpenDonate: () -> Unit,
    hasQueuedPlayback: Boolean = false,
    onOpenNotifications: () -> Unit = {},
    requestSubscriptions: Boolean = false,
) {
    // Collected with lifecycle awareness, so updates stop while the screen is below STARTED and
    // the last value is kept.
    val authState by sessionManager.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Assumes the application class is DorvoliaApplication; any other application class fails here
    // with a ClassCastException.
    val app = context.applicationContext as DorvoliaApplication
    val notifications = rememberNotificationPermission(app.notifications)
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The factory is remembered per session manager, so the same view model is requested on
    // recomposition instead of a new factory being built each time.
    val cabinetFactory = remember(sessionManager) {
        viewModelFactory { initializer { CabinetViewModel(sessionManager) } }
    }
    val cabinet = viewModel<CabinetViewModel>(factory = cabinetFactory)
    val cabinetState by cabinet.state.collectAsStateWithLifecycle()
    val modulesFactory = remember(sessionManager) {
        viewModelFactory { initializer { ProfileModulesViewModel(sessionManager) } }
    }
    val modules = viewModel<ProfileModulesViewModel>(factory = modulesFactory)
    val modulesState by modules.state.collectAsStateWithLifecycle()
    // This list state is shared by the subscription deep-scroll effect and by the module panel's
    // login action, which both scroll by item index.
    val targetListState = rememberLazyListState()
    // Reruns when the request flag, session readiness, owner generation or cabinet owner changes.
    // This lets the scroll happen once the cabinet has loaded for the current owner, not only on
    // first composition.
    LaunchedEffect(
        requestSubscriptions,
        authState.initialized,
        authState.ownerGeneration,
        cabinetState.owner,
    ) {
        // Nothing happens until a subscription view was requested and the stored session has been
        // checked, because the item layout depends on whether the user is signed in.
        if (!requestSubscriptions || !authState.initialized) return@LaunchedEffect
        // The section is selected on every rerun of this effect, including ones that do not
        // scroll.
        cabinet.select(CabinetSection.MAX)
        if (!authState.authenticated || cabinetState.owner == authState.ownerId) {
            // Indices follow the item order below: intro 0, account 1, widgets 2, settings 3,
            // notifications 4, cabinet 5. A signed-in user whose cabinet owner matches goes to 5,
            // the cabinet. A guest goes to 1, the account card, because there is no cabinet item.
            // A signed-in user whose cabinet still has another owner is not scrolled, since item 5
            // would then be the module section.
            targetListState.animateScrollToItem(if (authState.authenticated) 5 else 1)
        }
    }
    val modulesGeneration = authState.ownerGeneration
    // Collapsed by default; reset whenever the signed-in owner changes.
    val librariesExpanded = remember(modulesGeneration) { mutableStateOf(false) }

    // Receives the module failure, the busy flag, whether the section is open while signed in, and
    // the module owner, with refresh as the action to run.
    RetryOnConnection(
        modulesState.failure,
        modulesState.busy,
        librariesExpanded.value && modulesState.authenticated,
        modulesState.owner,
    ) { modules.refresh() }

    // Keyed on the URL itself, so each new non-null URL is handled once. The URL is handed back
    // through consumeLaunchUrl before the open attempt, so a failed open shows only the snackbar.
    LaunchedEffect(cabinetState.launchUrl) {
        val url = cabinetState.launchUrl ?: return@LaunchedEffect
        cabinet.consumeLaunchUrl()
        if (!SiteLinks.open(context, url)) {
            snackbar.showSnackbar("Не удалось открыть Макс. Попробуйте ещё раз.")
        }
    }
    // Runs on expanding and again whenever the module owner changes while expanded, so switching
    // accounts with the section open reloads the list. Collapsing or being signed out does nothing
    // here.
    LaunchedEffect(librariesExpanded.value, modulesState.owner) {
        if (!librariesExpanded.value || !modulesState.authenticated) return@LaunchedEffect
        modules.refresh()
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background),
    ) {
        // Wider side padding from 600 dp on.
        val wide = maxWidth >= 600.dp
        // Caps the list at 760 dp and centres it, so on wide screens the cards do not stretch
        // across the full width.
        val settingsModifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 760.dp)
            .align(Alignment.TopCenter)
            .bottomBarGlassSource()
        // The top padding adds the status bar inset to 24 dp. For example, a 24 dp status bar
        // gives 48 dp. The bottom value comes from miniPlayerContentPadding with a 116 dp base and
        // depends on whether playback is queued.
        val settingsContentPadding = PaddingValues(
            start = if (wide) 32.dp else 20.dp,
            top = statusTop + 24.dp,
            end = if (wide) 32.dp else 20.dp,
            bottom = miniPlayerContentPadding(hasQueuedPlayback, 116.dp),
        )
        // The order of the items matters: the scroll targets above and in the module panel depend
        // on it, so inserting or reordering items shifts those indices.
        LazyColumn(
            settingsModifier,
            state = targetListState,
            contentPadding = settingsContentPadding,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            item(key = "intro") {
                Column(Modifier.fillMaxWidth()) {
                    Text(
                        "ЛИЧНЫЙ КАБИНЕТ",
                        color = DorvoliaColors.muted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                    Text(
                        "Профиль",
                        color = DorvoliaColors.ink,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 40.sp,
                    )
                    Text(
                        if (authState.authenticated) "Ваш аккаунт и настройки приложения"
                        else "Войдите, чтобы сохранить свои подборки и продолжать с другого устройства.",
                        color = DorvoliaColors.muted,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
            // Shows one of three states: a checking message before the session is initialized, the
            // account view when a user is present, or the login form otherwise.
            item(key = "account") {
                ProfileCard {
                    val error = authState.error
                    val warning = authState.warning
                    val user = authState.user
                    if (!authState.initialized) {
                        ProfileStatus("Проверяем сохранённую сессию…")
                    } else if (user != null) {
                        // The logout actions run in the screen's coroutine scope, so a logout
                        // still running when the screen leaves composition is cancelled with that
                        // scope.
                        ProfileAccount(
                            user = user,
                            busy = authState.isBusy,
                            onLogout = { scope.launch { sessionManager.logout() } },
                            onLogoutAll = { scope.launch { sessionManager.logoutAll() } },
                            onDeleteAccount = {
                                if (!SiteLinks.openExternal(
                                        context,
                                        "https://portal.example/profile/delete-account",
                                    )
                                ) scope.launch { snackbar.showSnackbar("Не удалось открыть страницу удаления аккаунта.") }
                            },
                        )
                    } else {
                        // The login form gets the same busy flag as the account view, so it
                        // reflects a sign-in still in progress.
                        ProfileLogin(
                            busy = authState.isBusy,
                            onLogin = { email, password -> scope.launch { sessionManager.login(email, password) } },
                            onYandex = { if (onLogout() == false) scope.launch {
                                snackbar.showSnackbar("Макс ещё не запущен. Откройте приложение заново и попробуйте ещё раз.")
                            } },
                            onRegister = { openPage(context, scope, snackbar, "https://portal.example/register") },
                            onForgotPassword = { openPage(context, scope, snackbar, "https://portal.example/forgot-password") },
                        )
                    }
                    // The error and the warning are shown under whichever state is rendered,
                    // including the checking message. Both can appear together, error first.
                    if (error != null) ProfileFeedback(error, error = true)
                    if (warning != null) ProfileFeedback(warning, error = false)
                }
            }
            item(key = "widgets") { ProfileWidgets() }
            item(key = "settings") {
                ProfileCard {
                    // Preferences are read from and written to the application's settings object
                    // directly, not through a view model.
                    ProfilePreferences(settings = app.settings)
                }
            }
            item(key = "notifications") {
                ProfileCard {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Notifications, contentDescription = null, tint = DorvoliaColors.goldInk)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text("Уведомления", color = DorvoliaColors.ink, fontWeight = FontWeight.SemiBold)
                            Text("Новые материалы, помощь и объявления", color = DorvoliaColors.muted, fontSize = 12.sp)
                        }
                        // The switch state and its change handler both come from the remembered
                        // notification permission helper built on the application's notifications.
                        Switch(checked = notifications.enabled, onCheckedChange = notifications.changeEnabled)
                    }
                    TextButton(onClick = onOpenNotifications, content = ComposableSingletonsProfileScreen.notificationSettingsLabel)
                }
            }
            // The cabinet item exists only when the cabinet state belongs to the signed-in owner,
            // so cabinet data left over from a previous account is never drawn. This condition
            // must match the one in the scroll effect, which assumes this item is at index 5.
            if (authState.authenticated && cabinetState.owner == authState.ownerId) {
                item(key = "cabinet") {
                    // A changed account recreates the cabinet panel state instead of reusing the old one.
                    key(authState.ownerGeneration) {
                        ProfileCard {
                            CabinetPanel(
                                cabinetState,
                                cabinet,
                                { openPage(context, scope, snackbar, it) },
                                onOpenDonate,
                            )
                        }
                    }
                }
            }
            // Collapsible Bible-module section; collapsed by default so the rest of the profile stays short.
            item(key = "bible-modules") {
                ProfileCard {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) {
                                // Toggling only changes visibility. Collapsing keeps the loaded
                                // modules in the view model, so reopening shows them while the
                                // effect above refreshes.
                                librariesExpanded.value = !librariesExpanded.value
                            }
                            .semantics {
                                // Screen readers announce the expanded or collapsed state, because
                                // the row is exposed as a button without a toggle role.
                                stateDescription =
                                    if (librariesExpanded.value) "Развёрнуто" else "Свёрнуто"
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.LibraryBooks,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = DorvoliaColors.goldInk,
                        )
                        Column(
                            Modifier.weight(1f).padding(horizontal = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                "Мои библейские модули",
                                color = DorvoliaColors.ink,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // The subtitle switches from a general description to a count once any
                            // modules are loaded. For example, three modules give "В вашем
                            // аккаунте: 3".
                            Text(
                                if (modulesState.modules.isEmpty()) "Переводы, толкования и словари MyBible"
                                else "В вашем аккаунте: ${modulesState.modules.size}",
                                color = DorvoliaColors.muted,
                                fontSize = 12.sp,
                            )
                        }
                        Icon(
                            if (librariesExpanded.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                            contentDescription = if (librariesExpanded.value) "Свернуть" else "Развернуть",
                            modifier = Modifier.size(28.dp),
                            tint = DorvoliaColors.ink,
                        )
                    }
                    // The panel is composed only while expanded, so its inner state is dropped
                    // each time the section collapses.
                    if (librariesExpanded.value) {
                        BibleLibraryPanel(
                            owner = modulesState.owner,
                            authenticated = modulesState.authenticated,
                            modules = modulesState.modules,
                            busy = modulesState.busy,
                            message = modulesState.message,
                            uploadBytes = modulesState.uploadBytes,
                            onImport = profileUploadReference(modules),
                            onRefresh = profileRefreshReference(modules),
                            onRemove = profileRemoveReference(modules),
                            // Signing in happens in the account card, the second item of the list.
                            onLogin = { librariesExpanded.value = false; scope.launch { targetListState.animateScrollToItem(1) } },
                        )
                    }
                }
            }
            item(key = "help") {
                ProfileCard {
                    ProfileSettings(
                        onSite = { openPage(context, scope, snackbar, "https://portal.example") },
                        onHelp = { openPage(context, scope, snackbar, "https://portal.example/fond/about") },
                        onPrivacy = { openPage(context, scope, snackbar, "https://portal.example/fond/confidencial") },
                    )
                }
            }
        }
        // The arguments are positional, so their order must match MainBottomBar's parameters. The
        // current tab is PROFILE, and one destination is an empty lambda.
        MainBottomBar(
            Modifier.align(Alignment.BottomCenter),
            MainTab.PROFILE,
            onOpenHome,
            { openPage(context, scope, snackbar, "https://portal.example/media") },
            onOpenDonate,
            onOpenMine,
            {},
            { openPage(context, scope, snackbar, "https://portal.example/bible-reader/") },
        )
        // Raised 78 dp above the navigation bar inset so snackbars appear above the bottom bar,
        // not under it.
        SnackbarHost(
            snackbar,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 78.dp),
        )
    }
}

/**
 * Returns at once. The snackbar is launched in the given scope because showSnackbar suspends until
 * dismissed, and a message is shown only when SiteLinks.open reports failure.
 */
internal fun openPage(context: Context, scope: CoroutineScope, snackbar: SnackbarHostState, url: String) {
    if (!SiteLinks.open(context, url)) scope.launch { snackbar.showSnackbar("Не удалось открыть страницу.") }
}
