package ru.dorvolia.android.ui.content

import java.net.URI

// Decides whether a link inside an article points to one of its footnotes or leads elsewhere.
internal fun articleLinkAction(href: String, documentUrl: String, noteIds: Set<String>): ArticleLinkAction {
    return try {
        val source = URI(documentUrl)
        val resolved = source.resolve(href)
        val id = resolved.fragment
        val trustedHosts = setOf("portal.example", "www.portal.example", "blog.portal.example")
        // The link stays on the same document, either by exact path or by matching article slug on a trusted host.
        val surface = resolved.scheme in setOf("https", "http") && resolved.userInfo == null &&
            (
                (resolved.host == source.host && resolved.path.trimEnd(*charArrayOf()) == source.path.trimEnd(*charArrayOf())) ||
                    (resolved.host in trustedHosts && source.host in trustedHosts && slug(resolved) == slug(source))
                )
        when {
            !surface || id.isNullOrBlank() -> ArticleLinkAction.Navigate
            id in noteIds -> ArticleLinkAction.Footnote(id)
            Regex("^(?:_?ftn|fn|sdfootnote|footnote|endnote)(?:ref)?[\\w:-]+$", RegexOption.IGNORE_CASE).matches(id) ->
                ArticleLinkAction.MissingFootnote
            else -> ArticleLinkAction.Navigate
        }
    } catch (e: Exception) {
        ArticleLinkAction.Navigate
    }
}

private fun slug(uri: URI) = uri.path.trimEnd(*charArrayOf()).removePrefix("/article/").removePrefix("/blog/").trimStart(*charArrayOf())
