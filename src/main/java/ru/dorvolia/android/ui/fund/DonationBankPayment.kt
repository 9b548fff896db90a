package ru.dorvolia.android.ui.fund

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.fund.DonationConfig
import ru.dorvolia.android.data.fund.FundDonationTarget
import ru.dorvolia.android.data.fund.bankDonationQrText

/**
 * Bank transfer: the fund's details for the chosen country and, for Russia, an ST00012 QR code
 * that can be saved or shared. No online payment is created here.
 */
@Composable
internal fun DonationBankPayment(
    config: DonationConfig,
    target: FundDonationTarget,
    abroad: Boolean,
    onUnavailable: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recipientId = target.recipientId.takeIf { it > 0 } ?: config.generalId
    // The QR standard is Russian, so transfers from abroad get the details only.
    val text = if (abroad) null else bankDonationQrText(config, target)
    val image = remember(text) { mutableStateOf<BankQrImage?>(null) }
    val saving = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var snapshot by remember { mutableStateOf("") }
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("image/png"),
    ) { uri ->
        val qrText = text
        if (uri != null && qrText != null) {
            scope.launch { saveBankQr(context, uri, snapshot, qrText, image, recipientId, saving) { feedback = it } }
        }
    }
    LaunchedEffect(text, abroad) {
        if (text == null) {
            if (!abroad) onUnavailable("QR-код для перевода недоступен. Используйте реквизиты.")
            return@LaunchedEffect
        }
        image.value = withContext(Dispatchers.Default) { runCatching { createBankQrImage(text) }.getOrNull() }
        if (image.value == null) onUnavailable("Не удалось построить QR-код. Используйте реквизиты.")
    }

    image.value?.let { qr ->
        Text("QR-код для оплаты в приложении банка", fontSize = 13.sp)
        Image(
            bitmap = qr.bitmap.asImageBitmap(),
            contentDescription = "QR-код для перевода",
            modifier = Modifier.size(220.dp).testTag("donation-bank-qr"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                enabled = !saving.value,
                onClick = {
                    snapshot = text.orEmpty()
                    saveLauncher.launch("qr-pozhertvovanie.png")
                },
            ) { Text("Сохранить") }
            TextButton(
                enabled = !sharing.value,
                onClick = {
                    sharing.value = true
                    scope.launch { shareBankQr(context, qr.png, recipientId, sharing) { feedback = it } }
                },
            ) { Text("Поделиться") }
        }
    }
    FundBankDetails(
        if (abroad) config.bankAbroad else config.bankRussia,
        onFeedback = { feedback = it },
        showTitle = false,
    )
    feedback?.let { Text(it, fontSize = 12.sp) }
}

/** Logs a bank-QR action (save or share) for the recipient. */
internal fun track(recipientId: Long, action: AnalyticsAction) =
    AppTelemetry.track(
        AnalyticsEvent.DONATION_ACTION,
        AnalyticsProperties(action = action, contentId = recipientId),
    )
