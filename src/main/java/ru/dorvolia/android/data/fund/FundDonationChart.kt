/*
 * Holds chart points as float pairs, with the maximum kept as text.
 */
package ru.dorvolia.android.data.fund

import kotlin.Pair

data class FundDonationChart(
    val points: List<Pair<Float, Float>>,
    val maximum: String,
)
