/*
 * Pairs the characters read with the whole seconds spent reading them.
 */
package ru.dorvolia.android.data.reading

data class ReaderPaceSample(
    val characters: Int,
    val seconds: Long,
)
