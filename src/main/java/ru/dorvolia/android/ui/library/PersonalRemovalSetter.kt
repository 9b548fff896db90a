/*
 * Function object that stores the chosen personal book in a mutable state, replacing any earlier
 * value.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState
import ru.dorvolia.android.data.reading.PersonalBook

internal class PersonalRemovalSetter(
    private val state: MutableState<PersonalBook?>,
) : (PersonalBook) -> Unit {
    override fun invoke(it: PersonalBook) {
        state.value = it
    }
}
