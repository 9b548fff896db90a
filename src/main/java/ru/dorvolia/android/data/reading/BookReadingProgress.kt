package ru.dorvolia.android.data.reading

/**
 * Clamps, then truncates: 0.999 gives 99 and 1.5 gives 100.
 */
data class BookReadingProgress(val fraction:Float,val openedAt:Long){val percent get() = (fraction.coerceIn(0f,1f)*100).toInt()}
