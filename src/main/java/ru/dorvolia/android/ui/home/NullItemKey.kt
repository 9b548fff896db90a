package ru.dorvolia.android.ui.home

/** Returns null for every item. */
class NullItemKey : (Any?) -> Nothing? {
    /**
     * Nothing? as the return type lets this stand wherever a nullable key function is expected.
     */
    override fun invoke(item: Any?): Nothing? = null
}
