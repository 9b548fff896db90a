/*
 * Delegates to BankQrShare to build an intent sharing the given PNG bytes.
 */
package ru.dorvolia.android.ui.fund

import android.content.Context
import android.content.Intent

import ru.dorvolia.android.data.fund.BankQrShare

internal fun shareIntent(context: Context, png: ByteArray): Intent =
    BankQrShare.intent(context, png)
