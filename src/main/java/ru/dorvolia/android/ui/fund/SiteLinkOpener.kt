package ru.dorvolia.android.ui.fund

import android.content.Context
import ru.dorvolia.android.ui.navigation.SiteLinks

// Opens a site link in the given context.
internal class SiteLinkOpener(private val context: Context) : (String) -> Unit {
    override fun invoke(link: String) {
        // Uses the context given at construction, not one from the caller.
        SiteLinks.open(context, link)
    }
}
