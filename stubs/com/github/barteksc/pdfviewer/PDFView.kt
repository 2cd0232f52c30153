/*
 * Stand-in for the PDF view of android-pdf-viewer (com.github.barteksc.pdfviewer.PDFView), for running under
 * Robolectric, where its native pdfium renderer does not exist. It inflates from a layout like the real view and
 * takes the file the app hands it: fromFile(file).load() reads that file, as the real view does when it loads, and
 * keeps it in loadedFile and its content at that moment in loadedBytes.
 */
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import java.io.File

open class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    /** The file last loaded into the view, null before any load(). */
    var loadedFile: File? = null
        private set

    /** The content of loadedFile when it was loaded. */
    var loadedBytes: ByteArray? = null
        private set

    fun fromFile(file: File): Configurator = Configurator(file)

    inner class Configurator(private val file: File) {
        fun load() {
            loadedBytes = file.readBytes()
            loadedFile = file
        }
    }
}
