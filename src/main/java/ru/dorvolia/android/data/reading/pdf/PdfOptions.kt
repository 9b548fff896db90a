/*
 * PDF reader display settings with defaults, plus normalized() to turn arbitrary stored values
 * into a usable copy.
 */
package ru.dorvolia.android.data.reading.pdf

data class PdfOptions(
    val fit: String = "page",
    val vertical: Boolean = false,
    val autoCrop: Boolean = false,
    val horizontalCrop: Float = 0f,
    val verticalCrop: Float = 0f,
    val stretch: Float = 1f,
    val theme: String = "system",
    val invertPage: Boolean = true
) {
    /**
     * Unknown fit or theme strings fall back to "page" and "system", so "zoom" becomes "page";
     * vertical, autoCrop and invertPage pass through unchanged.
     */
    fun normalized() = copy(
        fit = (fit.takeIf { it in setOf("width", "height", "page") }) ?: "page",
        horizontalCrop = horizontalCrop.safe(0f, .2f),
        verticalCrop = verticalCrop.safe(0f, .2f),
        stretch = stretch.safe(.6f, 1.6f, 1f),
        theme = theme.takeIf { it in setOf("system", "light", "sepia", "dark", "amoled") } ?: "system"
    )
}
