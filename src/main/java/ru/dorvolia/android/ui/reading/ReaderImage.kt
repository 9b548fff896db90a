/*
 * Shows one illustration from a reader book's assets by decoding its Base64 data on the IO
 * dispatcher and opening a zoomable viewer on tap. Decoding is asynchronous, so the image starts
 * with null bytes and fills in later. Both the tap and the viewer wait for non-null bytes.
 */
package ru.dorvolia.android.ui.reading

import android.util.Base64
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderImage
import ru.dorvolia.android.ui.images.ZoomableImageViewer

@Composable
internal fun ReaderImage(
    book: ReaderBook,
    path: String,
    modifier: Modifier
) {
    // Keyed on book version and path, so switching book or image closes any open zoom.
    var zoomed by remember(book.version, path) { mutableStateOf(false) }
    // Decoding restarts when version or path changes. A missing asset, a non-image asset or a
    // decode exception all yield null.
    val imageBytes by produceState<ByteArray?>(null, book.version, path) {
        value = withContext(Dispatchers.IO) {
            try {
                (book.assets[path] as? ReaderImage)?.let { image ->
                    Base64.decode(image.data, Base64.DEFAULT)
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    AsyncImage(
        model = imageBytes,
        contentDescription = "Иллюстрация книги",
        contentScale = ContentScale.Fit,
        modifier = modifier.clickable(
            enabled = imageBytes != null,
            onClickLabel = "Увеличить иллюстрацию",
            onClick = { zoomed = true }
        )
    )
    if (zoomed) {
        imageBytes?.let { bytes ->
            ZoomableImageViewer(
                model = bytes,
                description = "Иллюстрация книги",
                onDismiss = { zoomed = false }
            )
        }
    }
}
