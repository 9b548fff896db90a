/*
 * Turns the view model's upload into a callback taking a context and content Uri.
 */
package ru.dorvolia.android.ui.profile

import android.content.Context
import android.net.Uri

fun profileUploadReference(viewModel: ProfileModulesViewModel): (Context, Uri) -> Unit = { context, uri ->
    viewModel.upload(context, uri)
}
