package ru.dorvolia.android.data.home

/** Text position of a publication, with its API value. */
enum class PublicationTextPosition(val api: String) {
    LEFT("left"),
    RIGHT("right"),
    TOP("top"),
    BOTTOM("bottom");

    companion object {
        /**
         * Matching is case-sensitive. Null or unrecognised values return null.
         */
        fun fromApi(value: String?): PublicationTextPosition? = entries.firstOrNull { it.api == value }
    }
}
