/*
 * Starts personal book import by passing the document picker launcher, the application and the
 * current personal books state to mineScreenImportPersonalBook.
 */
package ru.dorvolia.android.ui.library

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import ru.dorvolia.android.DorvoliaApplication

private class ImportPersonalBookHandler(
    private val bookPicker: ManagedActivityResultLauncher<Array<String>, Uri>,
    private val app: DorvoliaApplication,
    private val personalState: State<PersonalBooksState?>,
) : () -> Unit {
    override fun invoke() {
        mineScreenImportPersonalBook(bookPicker, app, personalState)
    }
}
