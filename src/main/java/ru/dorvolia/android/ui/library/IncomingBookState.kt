/*
 * Holds the incoming-book state: pending URI, busy flag, opened book id and format.
 */
package ru.dorvolia.android.ui.library

import android.net.Uri

internal data class IncomingPersonalBookUiState(
    val uri: Uri? = null,
    val busy: Boolean = false,
    val bookId: Long? = null,
    val format: String = "fb2",
)
