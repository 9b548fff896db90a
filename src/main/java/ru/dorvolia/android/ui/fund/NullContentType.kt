package ru.dorvolia.android.ui.fund

// Default lazy list content type: always null.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null result, whatever is passed.
     */
    override fun invoke(t: Any?): Nothing? = null
}
