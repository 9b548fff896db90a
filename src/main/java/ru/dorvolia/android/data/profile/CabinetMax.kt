/*
 * Cabinet data with three status flags, an optional masked channel, topics and their definitions.
 */
package ru.dorvolia.android.data.profile

data class CabinetMax(
    val configured: Boolean,
    val linked: Boolean,
    val pending: Boolean,
    val channelMasked: String?,
    val topics: List<String>,
    val definitions: List<CabinetTopic>,
) : CabinetData
