/*
 * Builds a QR bitmap from the snapshot text and encodes it as PNG bytes.
 */
package ru.dorvolia.android.ui.fund

import ru.dorvolia.android.data.fund.bankDonationQrBitmap
import ru.dorvolia.android.data.fund.bankDonationQrPng

internal fun bankQrPng(snapshot: String): ByteArray =
    bankDonationQrPng(bankDonationQrBitmap(snapshot))
