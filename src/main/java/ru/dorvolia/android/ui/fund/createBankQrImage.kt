package ru.dorvolia.android.ui.fund

import ru.dorvolia.android.data.fund.bankDonationQrBitmap
import ru.dorvolia.android.data.fund.bankDonationQrPng

/** Рисует QR-код и кодирует тот же рисунок в PNG. */
internal fun createBankQrImage(text: String): BankQrImage {
    val bitmap = bankDonationQrBitmap(text)

    // The PNG is encoded from this same bitmap, so the shown and saved images match.
    return BankQrImage(
        bitmap = bitmap,
        png = bankDonationQrPng(bitmap),
    )
}
