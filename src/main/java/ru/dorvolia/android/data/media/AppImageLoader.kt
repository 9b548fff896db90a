/*
 * Builds a Coil image loader whose memory and disk caches both have size limits.
 */
package ru.dorvolia.android.data.media

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import okio.Path.Companion.toPath

fun appImageLoader(context: Context): ImageLoader = ImageLoader.Builder(context)
    .memoryCache {
        MemoryCache.Builder()
            .maxSizeBytes(minOf(32L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8))
            .build()
    }
    .diskCache {
        DiskCache.Builder()
            .directory(context.cacheDir.resolve("image_cache").absolutePath.toPath())
            .maxSizeBytes(128L * 1024 * 1024)
            .build()
    }
    .build()
