/*
 * Common type of the parsed section data that load returns.
 */
package ru.dorvolia.android.data.profile

sealed interface CabinetData
