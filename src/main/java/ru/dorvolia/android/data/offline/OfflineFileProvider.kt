/*
 * Declares an app-specific FileProvider subclass with no added behavior.
 */
package ru.dorvolia.android.data.offline

import androidx.core.content.FileProvider

class OfflineFileProvider : FileProvider()
