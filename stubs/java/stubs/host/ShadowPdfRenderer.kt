// Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer), which Robolectric
// does not shadow: it reads the page count from the file ("/Type /Page" objects) and renders every
// page as a blank white bitmap. Only what the app calls is covered. Registered for every
// Robolectric run (the start and all tests) in src/test/resources/robolectric.properties.
package stubs.host

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    private var pages = 0
    private var size = 612 to 792

    @Implementation
    protected fun __constructor__(descriptor: ParcelFileDescriptor) {
        val text = String(FileInputStream(descriptor.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
        Regex("/MediaBox\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)").find(text)?.groupValues?.map { it.toIntOrNull() ?: 0 }
            ?.let { size = (it[3] - it[1]) to (it[4] - it[2]) }
    }

    @Implementation protected fun getPageCount(): Int = pages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java, ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    // The descriptor is left open: closing it under Robolectric needs JDK module access the build does not grant.
    @Implementation protected fun close() = Unit

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var size = 0 to 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<ShadowPdfRenderer>(renderer).size
        }

        @Implementation protected fun getWidth(): Int = size.first
        @Implementation protected fun getHeight(): Int = size.second
        @Implementation protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = bitmap.eraseColor(Color.WHITE)
        @Implementation protected fun close() = Unit
    }
}
