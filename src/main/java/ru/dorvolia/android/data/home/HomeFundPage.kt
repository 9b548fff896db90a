/*
 * Combines a HomeItem list with HomeFinancial values keyed by String.
 */
package ru.dorvolia.android.data.home

data class HomeFundPage(
    val items: List<HomeItem>,
    val financials: Map<String, HomeFinancial>,
)
