package ru.dorvolia.android.data.home

/** Действие слайда: ссылка [url] и, при наличии, id произведения [targetWorkId]. */
data class HomeSlideAction(
    val label: String,
    val url: String,
    val targetWorkId: Long? = null,
)
