package ru.dorvolia.android.data.reading

/**
 * 512 shl 20 = 536,870,912 bytes, which is 512 MiB.
 */
internal const val PERSONAL_PDF_MAX_BYTES = 512L shl 20
