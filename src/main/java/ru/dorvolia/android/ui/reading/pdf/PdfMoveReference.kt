/*
 * Exposes the view model's move function as a plain four-argument function by delegation.
 */
package ru.dorvolia.android.ui.reading.pdf

private class PdfMoveReference(
    model: PdfReaderViewModel,
) : (Int, Float, Float, Float) -> Unit by model::move
