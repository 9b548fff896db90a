/*
 * Holds one media usage record, with progress defaulting to zero.
 */
package ru.dorvolia.android.data.usage

data class MediaUsage(val kind:String,val updatedAt:Long,val seconds:Long=0,val fraction:Float=0f)
