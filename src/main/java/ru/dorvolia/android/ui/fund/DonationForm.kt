/*
 * Builds the donation screen for one target, either the fund itself or a specific collection. A
 * header comes first. Until a config arrives it shows a skeleton or a retry message. After that it
 * offers three modes. Bank mode shows only a bank panel. The other two modes show amount, payment
 * method, email, optional extras, consent and a pinned payment bar. Every input reads and writes
 * the shared DonationFormState directly, so each click changes the form object and the next
 * recomposition reflects it. A pay tap marks validation as shown, checks form.canSubmit, and then
 * either calls onPay or opens a consent dialog whose confirm button accepts the terms and calls
 * onPay.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.VolunteerActivism
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.fund.DonationConfig
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.ui.loading.SkeletonBlock
import ru.dorvolia.android.ui.loading.SkeletonGroup
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Whole donation screen. A null config means the settings are still loading, or have failed when
 * loadError is non-null. onDocument, when given, replaces opening legal links in an external
 * browser. supportUsage, when non-blank, replaces the default subtitle under the title.
 */
@Composable
internal fun DonationForm(
    target: FundDonationTarget,
    config: DonationConfig?,
    form: DonationFormState,
    loadError: String?,
    onReload: () -> Unit,
    onPay: () -> Unit,
    modifier: Modifier = Modifier,
    onDocument: ((String) -> Unit)? = null,
    supportUsage: String? = null,
) {
    val context = LocalContext.current
    // Falls back to opening the link externally with the current Android context, so callers that
    // pass no handler still get working document links.
    val openDocument: (String) -> Unit = onDocument ?: { url: String -> SiteLinks.openExternal(context, url) }
    // Both flags use rememberSaveable, so an open consent dialog and the expanded extras section
    // survive activity recreation; consentShown drives the dialog at the bottom of this function.
    var consentShown by rememberSaveable { mutableStateOf(false) }
    var detailsExpanded by rememberSaveable { mutableStateOf(false) }
    // One colour set shared by the quick-amount chips and the period chips, so both rows highlight
    // selections the same way.
    val chipColors = FilterChipDefaults.filterChipColors(
        containerColor = DorvoliaColors.surface,
        labelColor = DorvoliaColors.ink,
        selectedContainerColor = DonationPalette.soft,
        selectedLabelColor = DonationPalette.ink,
    )
    // Основной путь: сумма → способ → email. Дополнительные поля раскрываются
    // по запросу, а ошибки проверки подсвечиваются после попытки перейти к оплате.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(DorvoliaColors.surface)
            .imePadding(),
    ) {
        // weight(1f) lets the scrolling list take all height left above the payment bar, keeping
        // the bar pinned at the bottom; imePadding on the outer column lifts both above the
        // keyboard.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("donation-fields"),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = DonationPalette.soft,
                    ) {
                        Icon(
                            Icons.Outlined.VolunteerActivism, null, tint = DonationPalette.ink,
                            modifier = Modifier
                                .padding(12.dp)
                                .size(24.dp),
                        )
                    }
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // A recipientId of 0L is treated as a donation to the fund itself, so a
                        // fixed fund title is shown instead of target.title.
                        Text(
                            if (target.recipientId == 0L) "Фонд «Предание»" else target.title,
                            color = DorvoliaColors.ink,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = dorvoliaSerif,
                            lineHeight = 26.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // supportUsage is trimmed first, so a value such as "   " counts as empty
                        // and falls back to the default text for the fund or for the collection.
                        Text(
                            supportUsage?.trim()?.takeIf { it.isNotEmpty() }
                                ?: if (target.recipientId == 0L) {
                                    "На работу проекта «Предание»"
                                } else {
                                    "Пожертвование на этот сбор"
                                },
                            color = DorvoliaColors.muted,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // Without a config nothing payable is shown: the payment bar and the consent dialog
            // below also require config to be non-null.
            if (config == null) {
                item {
                    // No error yet means loading is still in progress, so placeholder blocks
                    // roughly match the shape of the form that will replace them.
                    if (loadError == null) {
                        SkeletonGroup {
                            SkeletonBlock(Modifier.fillMaxWidth().height(64.dp), radius = 16.dp)
                            SkeletonBlock(Modifier.fillMaxWidth().height(52.dp))
                            SkeletonBlock(Modifier.fillMaxWidth().height(28.dp))
                        }
                    } else {
                        Column {
                            Text(loadError, color = DorvoliaColors.error)
                            // Retry only calls onReload; the caller must supply a new config or
                            // loadError for this branch to change.
                            TextButton(onClick = onReload) { Text("Повторить") }
                        }
                    }
                }
            } else {
                // Three tiles map onto two booleans, and bank takes precedence. One-off is
                // selected when both flags are false, recurring when only recurring is true, and
                // bank whenever bank is true. Each click sets both flags, so exactly one tile is
                // ever highlighted, and choosing bank clears recurring.
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        DonationChoice(
                            "Разово",
                            selected = !form.bank && !form.recurring,
                            modifier = Modifier.weight(1f),
                            enabled = !form.submitting,
                            onClick = {
                                form.recurring = false
                                form.bank = false
                            },
                        )
                        DonationChoice(
                            "Регулярно",
                            selected = !form.bank && form.recurring,
                            modifier = Modifier.weight(1f),
                            enabled = !form.submitting,
                            onClick = {
                                form.recurring = true
                                form.bank = false
                            },
                        )
                        DonationChoice(
                            "Через банк",
                            selected = form.bank,
                            modifier = Modifier.weight(1f),
                            enabled = !form.submitting,
                            onClick = {
                                form.bank = true
                                form.recurring = false
                            },
                        )
                    }
                    // In bank mode the country picker sits under the mode row; in the other modes
                    // the same picker appears in the payment method header instead, so only one
                    // instance is on screen at a time.
                    if (form.bank) {
                        DonationCountryChoice(form)
                    }
                }
                // Bank mode replaces the amount, email and consent items with a single panel and
                // also hides the payment bar, so no in-app payment can start from this mode.
                if (form.bank) {
                    item {
                        DonationPanel {
                            // The bank panel gets the abroad flag to pick what it shows. It
                            // reports unavailability through form.error, which is printed just
                            // below it in muted rather than error colour.
                            DonationBankPayment(
                                config = config,
                                target = target,
                                abroad = form.abroad,
                                onUnavailable = { form.error = it },
                            )
                            form.error?.let { message ->
                                Text(
                                    message,
                                    color = DorvoliaColors.muted,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                } else {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Input is reduced to digits and cut to 8 characters, so pasting "1
                            // 500,50" leaves "150050" and the largest possible value is 99999999.
                            OutlinedTextField(
                                value = form.amount,
                                onValueChange = { value ->
                                    form.amount = value.filter(Char::isDigit).take(8)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("donation-amount"),
                                enabled = !form.submitting,
                                textStyle = TextStyle(
                                    color = DorvoliaColors.ink,
                                    fontSize = 34.sp,
                                    fontWeight = FontWeight.Bold,
                                ),
                                label = { Text("Сумма помощи · от ${form.minimum(config)} ₽", fontSize = 12.sp) },
                                suffix = { Text("₽", fontSize = 20.sp, fontWeight = FontWeight.Bold) },
                                isError = form.amount.isNotEmpty() &&
                                    (form.amountNumber ?: 0) < form.minimum(config),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(18.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = DonationPalette.soft,
                                    unfocusedContainerColor = DonationPalette.soft,
                                    focusedBorderColor = DonationPalette.accent,
                                    unfocusedBorderColor = DonationPalette.accent.copy(alpha = 0.6f),
                                ),
                                singleLine = true,
                            )
                            // Chips come from the target's own amounts, or from the config's when
                            // the target has none, plus a fixed row, without duplicates and in
                            // ascending order. For example, target amounts [500, 1500] give [500,
                            // 1500, 2000, 3000, 5000].
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                                // Суммы сбора (или общие из настроек) дополняются стандартным рядом.
                                val quickAmounts = (
                                    target.quickAmounts.ifEmpty { config.quickAmounts } +
                                        listOf(1500, 2000, 3000, 5000)
                                    ).distinct().sorted()
                                // A chip is selected only when the field text equals the number
                                // exactly, so a typed "01500" highlights no chip even though its
                                // value is 1500.
                                items(quickAmounts) { amount ->
                                    FilterChip(
                                        selected = form.amount == amount.toString(),
                                        onClick = {
                                            if (!form.submitting) {
                                                // These chips are not disabled while submitting, so
                                                // the click itself is ignored during submission to
                                                // keep the amount fixed.
                                                form.amount = amount.toString()
                                            }
                                        },
                                        label = { Text("$amount", fontSize = 12.sp, maxLines = 1) },
                                        colors = chipColors,
                                    )
                                }
                            }
                        }
                    }

                    // Способ оплаты и регулярность — сразу под суммой.
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    "Способ оплаты",
                                    color = DorvoliaColors.ink,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                DonationCountryChoice(form)
                            }
                            // The provider list depends on both the recurring and abroad flags, so
                            // switching mode or country can change which methods appear. The
                            // highlighted chip comes from form.selectedProvider(config), while
                            // onSelect writes the raw form.provider.
                            val providers = config.providers(form.recurring, form.abroad)
                            DonationPaymentMethods(
                                providers = providers,
                                selectedProvider = form.selectedProvider(config),
                                enabled = !form.submitting,
                                onSelect = { form.provider = it },
                            )
                            if (form.recurring) {
                                Text(
                                    "Периодичность",
                                    color = DorvoliaColors.muted,
                                    fontSize = 12.sp,
                                )
                                // With the "stripe" provider only a monthly interval is offered;
                                // other providers get four intervals. The stored key in
                                // form.period is what each chip compares against.
                                val intervals = if (form.selectedProvider(config) == "stripe") {
                                    listOf("everyMonth" to "Месяц")
                                } else {
                                    listOf(
                                        "everyWeek" to "Неделя",
                                        "everyMonth" to "Месяц",
                                        "every3Months" to "3 мес.",
                                        "every6Months" to "6 мес.",
                                    )
                                }
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    items(intervals) { (value, label) ->
                                        FilterChip(
                                            selected = form.period == value,
                                            enabled = !form.submitting,
                                            onClick = { form.period = value },
                                            label = { Text(label, fontSize = 12.sp) },
                                            colors = chipColors,
                                        )
                                    }
                                }
                                // Explains why the period row shrank to a single option when that
                                // provider is selected.
                                if (form.selectedProvider(config) == "stripe") {
                                    Text(
                                        "Для Stripe доступен ежемесячный взнос.",
                                        color = DorvoliaColors.muted,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                        }
                    }

                    item {
                        Column {
                            // Email is cut to 200 characters. The label tells whether
                            // form.needsEmail makes it required for this target and config.
                            OutlinedTextField(
                                value = form.email,
                                onValueChange = { form.email = it.take(200) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("donation-email"),
                                enabled = !form.submitting,
                                label = {
                                    Text(
                                        if (form.needsEmail(target, config)) {
                                            "Email · обязательно"
                                        } else {
                                            "Email для квитанции"
                                        },
                                    )
                                },
                                isError = !form.emailValid() ||
                                    (
                                        form.validationShown &&
                                            form.needsEmail(target, config) &&
                                            form.email.isBlank()
                                        ),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                                shape = RoundedCornerShape(14.dp),
                                singleLine = true,
                            )
                            // Toggles the saveable extras flag; unlike the fields inside, this
                            // button stays active during submission.
                            TextButton(
                                onClick = { detailsExpanded = !detailsExpanded },
                            ) {
                                Text(
                                    "Дополнительно",
                                    color = DonationPalette.ink,
                                    fontSize = 13.sp,
                                )
                                Icon(
                                    if (detailsExpanded) Icons.Outlined.ExpandLess
                                    else Icons.Outlined.ExpandMore,
                                    contentDescription = null,
                                    tint = DonationPalette.ink,
                                    modifier = Modifier
                                        .padding(start = 4.dp)
                                        .size(18.dp),
                                )
                            }
                            if (detailsExpanded) {
                                // Name and comment are cut to 100 and 171 characters as they are
                                // typed, so longer pasted text is dropped rather than rejected.
                                OutlinedTextField(
                                    value = form.name,
                                    onValueChange = { form.name = it.take(100) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !form.submitting,
                                    label = { Text("Имя для квитанции") },
                                    shape = RoundedCornerShape(14.dp),
                                    singleLine = true,
                                )
                                OutlinedTextField(
                                    value = form.comment,
                                    onValueChange = { form.comment = it.take(171) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !form.submitting,
                                    label = { Text("Комментарий") },
                                    shape = RoundedCornerShape(14.dp),
                                    maxLines = 2,
                                )
                                // Splitting between wards is offered only when the target allows
                                // it. A related amount problem is reported in the payment bar
                                // through form.separationAmountError.
                                if (target.acceptSeparation) {
                                    DonationOption(
                                        "Разделить помощь между подопечными",
                                        form.separate,
                                        !form.submitting,
                                    ) { form.separate = it }
                                }
                                // Offered only when the current quote can carry the fee. If the
                                // flag stays on after the quote changes, both charge labels still
                                // check canCompensate, so the shown sum then falls back to the
                                // plain donation.
                                if (form.currentQuote(config)?.canCompensate == true) {
                                    DonationOption(
                                        "Добавить комиссию к пожертвованию: ${form.currentQuote(config)?.label.orEmpty()}",
                                        form.compensate,
                                        !form.submitting,
                                    ) { form.compensate = it }
                                }
                            }
                        }
                    }
                    item {
                        // Leaving this unchecked does not block payment: a pay tap then opens the
                        // consent dialog, whose confirm button sets the same accepted flag.
                        DonationAgreement(form.accepted, { form.accepted = it }, !form.submitting, openDocument)
                        DonationOption(
                            "Подписаться на новости проекта (редко и по делу)",
                            form.subscribeNews,
                            !form.submitting,
                        ) { form.subscribeNews = it }
                        // Static reminder shown under the consent options in every non-bank mode.
                        Text(
                            "Пожертвование завершится после подтверждения оплаты. Не обновляйте платёжную страницу повторно.",
                            color = DorvoliaColors.muted,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    item {
                        // Optional extra for the fund's own work; its flag is also shown and
                        // editable inside the consent dialog.
                        DonationFoundationSupport(
                            checked = form.foundationSupport,
                            enabled = !form.submitting,
                            onChange = { form.foundationSupport = it },
                            onDocument = openDocument,
                        )
                        // The note appears only for recurring donations, when the extra applies to
                        // every charge rather than once.
                        if (form.foundationSupport && form.recurring) {
                            Text(
                                "Доплата на работу фонда добавляется при каждом списании.",
                                color = DorvoliaColors.muted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }
        // Кнопка оплаты закреплена под списком; при оплате через банк её нет.
        if (config != null && !form.bank) {
            // validationShown is set before the check, so a failed attempt reveals field errors
            // here and in the email field. When canSubmit passes, payment starts directly only if
            // consent was already given; otherwise the dialog opens.
            DonationPaymentBar(
                target = target,
                config = config,
                form = form,
                onPay = {
                    form.validationShown = true
                    if (form.canSubmit(target, config)) {
                        if (form.accepted) onPay() else consentShown = true
                    }
                },
            )
        }
    }

    // The dialog needs config for canSubmit and the quote. Its enabled state follows canSubmit, so
    // the confirm button reacts to form changes made while it is open.
    if (consentShown && config != null) {
        DonationConsentDialog(
            enabled = form.canSubmit(target, config),
            onDocument = openDocument,
            onDismiss = { consentShown = false },
            onConfirm = {
                if (consentShown &&
                    form.canSubmit(target, config)
                ) {
                    // The dialog is closed and consent stored before onPay runs, so later pay taps
                    // skip the dialog and go straight to onPay.
                    consentShown = false
                    form.accepted = true
                    onPay()
                }
            },
            foundationSupport = form.foundationSupport,
            onFoundationSupportChange = { form.foundationSupport = it },
            amountLabel = form.currentQuote(config)?.let {
                // Same rule as the payment bar label: the charged sum with fee only when
                // compensation is on and the quote allows it, otherwise the bare donation. For
                // example, compensate true with canCompensate false shows donationKopeks.
                donationChargeLabel(
                    if (form.compensate && it.canCompensate) {
                        it.chargedKopeks
                    } else {
                        it.donationKopeks
                    },
                )
            },
        )
    }
}

/**
 * Rounded soft-coloured container with a padded, evenly spaced column; used here to frame the bank
 * payment panel and its message.
 */
@Composable
private fun DonationPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = DorvoliaColors.softSurface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    }
}

/**
 * Picker that switches form.abroad between Russia and abroad. The open state uses plain remember,
 * so an open menu closes after recreation, unlike the saveable flags above.
 */
@Composable
private fun DonationCountryChoice(form: DonationFormState) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // Disabled during submission, which also keeps the menu from opening then.
        TextButton(
            onClick = { expanded = true },
            enabled = !form.submitting,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
        ) {
            Text(
                if (form.abroad) "Из-за рубежа" else "Россия",
                color = DonationPalette.ink,
                fontSize = 12.sp,
            )
            Icon(
                Icons.Outlined.ExpandMore,
                contentDescription = null,
                tint = DonationPalette.ink,
                modifier = Modifier.size(16.dp),
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Two fixed entries. Picking one writes form.abroad, which both the provider list and
            // the bank panel read, and then closes the menu.
            listOf(false to "Россия", true to "Из-за рубежа").forEach { (abroad, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        form.abroad = abroad
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Selectable mode tile. The selected one gets the soft fill and an accent border, and the 40 dp
 * minimum height keeps the three equal-weight tiles aligned when a title wraps.
 */
@Composable
private fun DonationChoice(
    title: String,
    selected: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val containerColor = if (selected) DonationPalette.soft else DorvoliaColors.softSurface
    val border = if (selected) BorderStroke(1.dp, DonationPalette.accent) else null
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = containerColor,
        border = border,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                title,
                color = DorvoliaColors.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Pinned footer with error lines, the pay button and a provider-specific note. It reads the form
 * only; the validation flag is set by the onPay passed from DonationForm.
 */
@Composable
private fun DonationPaymentBar(
    target: FundDonationTarget,
    config: DonationConfig,
    form: DonationFormState,
    onPay: () -> Unit,
) {
    val quote = form.currentQuote(config)
    // The separation error is shown whenever present, even before any pay attempt, unlike the
    // general validation error.
    val separationError = form.separationAmountError(config)
    // Ошибку проверки показываем только после попытки оплаты.
    val visibleError =
        if (form.validationShown && !form.submitting) {
            // After a pay attempt the validation error takes priority over form.error. While
            // submitting only form.error is shown, so a spinner is not paired with stale
            // validation text.
            form.validationError(target, config) ?: form.error
        } else {
            form.error
        }
    Surface(
        color = DorvoliaColors.surface,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            if (separationError != null) {
                Text(
                    separationError,
                    modifier = Modifier.testTag("donation-separation-error"),
                    color = DorvoliaColors.error,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // Ошибку, совпадающую с ошибкой разделения выше, не дублируем.
            val errorToShow = visibleError?.takeIf { it != separationError }
            // Compared by string equality, so when validationError returns the same text as the
            // separation check the message appears once, not twice.
            if (errorToShow != null) {
                Text(
                    errorToShow,
                    modifier = Modifier.testTag("donation-error"),
                    color = DorvoliaColors.error,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // Disabled while submitting, and the label is replaced by a spinner, so a second tap
            // cannot start another payment.
            Button(
                onClick = onPay,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("donation-pay"),
                enabled = !form.submitting,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DonationPalette.accent,
                    contentColor = DorvoliaColors.onGold,
                ),
            ) {
                if (form.submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = DorvoliaColors.onGold,
                    )
                } else {
                    Icon(Icons.Outlined.VolunteerActivism, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(8.dp))
                    // The quote, when present, turns into the amount on the button using the same
                    // compensation rule as the consent dialog. Without a quote a generic label is
                    // shown instead.
                    val label =
                        quote?.let {
                            donationChargeLabel(
                                if (form.compensate && it.canCompensate) {
                                    it.chargedKopeks
                                } else {
                                    it.donationKopeks
                                },
                            )
                        }
                    Text(
                        if (label == null) "Перейти к оплате" else "Помочь · $label",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Lock,
                    contentDescription = null,
                    tint = DorvoliaColors.muted,
                    modifier = Modifier.size(12.dp),
                )
                // The zero-commission note is shown only for the "sbp" provider key, as chosen by
                // form.selectedProvider; every other provider gets the generic secure-page note.
                if (form.selectedProvider(config) == "sbp") {
                    Text(
                        "СБП через Uniteller · комиссия 0%\nРасходы оплачивает фонд.",
                        modifier = Modifier.testTag("donation-sbp-commission"),
                        color = DorvoliaColors.muted,
                        fontSize = 10.sp,
                        lineHeight = 14.sp,
                    )
                } else {
                    Text(
                        "Оплата на защищённой странице в браузере",
                        color = DorvoliaColors.muted,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}
