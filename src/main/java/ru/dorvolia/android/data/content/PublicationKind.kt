/*
 * Each kind carries api, inserted as the path segment of catalog URLs, and a title.
 */
package ru.dorvolia.android.data.content

enum class PublicationKind(
    val api: String,
    val title: String
) {
    BLOG("blog", "Блог Предания"),
    BIBLE("bible", "Библия на Предании"),
    FUND_NEWS("fond_news", "Новости фонда"),
    FUND_REPORTS("fond_reports", "Отчёты фонда")
}
