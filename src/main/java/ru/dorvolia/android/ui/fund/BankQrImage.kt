/*
 * Holds a bitmap and a byte array together as one immutable value.
 */
package ru.dorvolia.android.ui.fund

import android.graphics.Bitmap

internal data class BankQrImage(val bitmap: Bitmap, val png: ByteArray)
