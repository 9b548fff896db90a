/*
 * Groups an ordered list of catalog cards under one id and title.
 */
package ru.dorvolia.android.data.media

data class MediaCatalogRail(val id: String, val title: String, val items: List<MediaCatalogCard>)
