/*
 * Lists four directory sections, each pairing a wire string with a Russian display title.
 */
package ru.dorvolia.android.data.fund

enum class FundDirectorySection(val wire: String, val title: String) {
    PROGRAMMES("programmes", "Программы фонда"),
    ARCHIVE("archive", "Им помогли"),
    REMEMBER("remember", "Мы помним"),
    DONATIONS("donations", "Все пожертвования"),
}
