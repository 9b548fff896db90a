/*
 * Wraps open as a (String?) -> Unit object holding the context, coroutine scope and snackbar host.
 */
package ru.dorvolia.android.ui.home

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

private class OpenStringHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String?) -> Unit {
    /**
     * A null url goes to open unchanged.
     */
    override fun invoke(url: String?) = open(context, scope, snackbar, url)
}
