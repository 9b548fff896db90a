/*
 * The three outcomes of an article link: a known footnote, a missing footnote, or navigation.
 */
package ru.dorvolia.android.ui.content

internal sealed interface ArticleLinkAction {
    data class Footnote(val id: String) : ArticleLinkAction
    data object MissingFootnote : ArticleLinkAction
    data object Navigate : ArticleLinkAction
}
