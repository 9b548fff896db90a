/*
 * No-argument function object that holds an activity result launcher (string array in, optional
 * Uri out), the application and the personal books state, and calls importPersonalBook with all
 * three each time it is invoked.
 */
package ru.dorvolia.android.ui.library

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import ru.dorvolia.android.DorvoliaApplication

internal class ImportPersonalBookAction(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val app: DorvoliaApplication,
    private val state: State<PersonalBooksState>,
) : () -> Unit {
    override fun invoke() {
        importPersonalBook(launcher, app, state)
    }
}
