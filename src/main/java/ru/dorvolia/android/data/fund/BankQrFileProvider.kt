/*
 * Declares an app-specific FileProvider subclass that adds no behaviour of its own.
 */
package ru.dorvolia.android.data.fund

import androidx.core.content.FileProvider

class BankQrFileProvider : FileProvider()
