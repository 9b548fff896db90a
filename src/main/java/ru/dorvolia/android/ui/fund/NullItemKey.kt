package ru.dorvolia.android.ui.fund

// Default lazy list content type: always null.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every input, including null, yields null.
     */
    override fun invoke(t: Any?): Nothing? = null
}
