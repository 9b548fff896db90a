/*
 * Turns donation settings into a pipe-separated bank payment string, renders that string as a
 * 600×600 QR bitmap, and compresses the bitmap to PNG bytes. The three functions chain in that
 * order: text from bankDonationQrText feeds bankDonationQrBitmap, whose result feeds
 * bankDonationQrPng. A null text means no QR can be offered for that target.
 */
package ru.dorvolia.android.data.fund

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream

fun bankDonationQrText(
    rule: DonationConfig,
    target: FundDonationTarget
): String? {
    val bank = rule.bankQr?.takeIf { it.valid } ?: return null
    // The purpose is chosen in this order: the target's own non-blank purpose, then the
    // per-recipient entry, then the general purpose for recipient 0 or generalId, else the default
    // purpose; if none is found, the result is null.
    val purpose = (target.purpose?.takeIf { it.isNotBlank() }
        ?: rule.bankPurposes[target.recipientId]
        ?: when (target.recipientId) {
            0L, rule.generalId -> rule.generalBankPurpose
            else -> rule.defaultBankPurpose
        }) ?: return null
    val sanitized = purpose
        .replace('|', ' ')
        .replace('\r', ' ')
        .replace('\n', ' ')
        .trim()
    // A purpose that was only separators or whitespace, or is longer than 500 characters, yields
    // null.
    if (sanitized.isEmpty() || sanitized.length > 500) return null
    return "ST00012|Name=${bank.name}|PersonalAcc=${bank.personalAccount}|BankName=${bank.bankName}|" +
        "BIC=${bank.bic}|CorrespAcc=${bank.correspondentAccount}|PayeeINN=${bank.inn}|" +
        "KPP=${bank.kpp}|Purpose=$sanitized"
}

fun bankDonationQrBitmap(text: String): Bitmap {
    // Text over 2048 UTF-8 bytes throws IllegalArgumentException before encoding.
    require(text.toByteArray(Charsets.UTF_8).size <= 2_048)
    val matrix = QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        600,
        600,
        mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 4,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )
    )
    // Pixels are indexed row by row; with width 600, index 601 is column 1, row 1.
    val pixels = IntArray(matrix.width * matrix.height) { index ->
        if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

fun bankDonationQrPng(bitmap: Bitmap): ByteArray {
    return ByteArrayOutputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        output.toByteArray()
    }
}
