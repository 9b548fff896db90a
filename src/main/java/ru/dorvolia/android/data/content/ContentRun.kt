package ru.dorvolia.android.data.content

/**
 * Built by the parser, text is never empty and keeps its surrounding spaces.
 */
data class ContentRun(
    val text: String,
    val bold: Boolean,
    val italic: Boolean,
    val href: String?,
    /** Id сноски, на которую ссылается фрагмент. */
    val footnoteId: String? = null,
    val underline: Boolean = false,
    val strike: Boolean = false,
    /** "super" | "sub" | null — надстрочный/подстрочный текст. */
    val script: String? = null,
)
