/*
 * Builds a URL callback that captures the context, coroutine scope and snackbar once, so each call
 * passes only a URL on to openPage.
 */
package ru.dorvolia.android.ui.profile

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

fun profileOpenLink(
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
): (String) -> Unit = { url ->
    openPage(context, scope, snackbar, url)
}
