/*
 * Holds a parsed home page's blocks and whether it is partial.
 */
package ru.dorvolia.android.data.home

data class HomePage(
    val blocks: List<HomeBlock>,
    val partial: Boolean,
)
