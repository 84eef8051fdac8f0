/*
 * STAND-IN, not part of the app: Robolectric has no print service (PrintManager.print returns
 * without doing anything). This Robolectric shadow of android.print.PrintManager stands in for the
 * print spooler: the job handed to print is laid out on A4 paper (portrait or landscape, as its
 * attributes ask, in their colour mode, with no margin) and written through its adapter into a
 * spool file in the app's cache, as a spooler does, so that the app's adapter draws it. The document
 * written (through PdfDocumentStandIn) takes the job's name.
 */
package com.jalriro.businessmanager.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class PrintSpoolerStandIn {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val a4 = PrintAttributes.MediaSize.ISO_A4
        val paper = if (attributes?.mediaSize?.isPortrait == false) a4.asLandscape() else a4
        val layout = PrintAttributes.Builder().setMediaSize(paper)
            .setResolution(PrintAttributes.Resolution("spooler", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(attributes?.colorMode?.takeIf { it != 0 } ?: PrintAttributes.COLOR_MODE_COLOR)
            .build()
        val spool = File(RuntimeEnvironment.getApplication().cacheDir, "spool").apply { mkdirs() }.let { File(it, "job-${System.nanoTime()}.pdf") }
        documentAdapter.onStart()
        documentAdapter.onLayout(null, layout, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val fd = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
                documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<PageRange>) {
                        PdfDocumentStandIn.written.lastOrNull { it.name == null }?.name = printJobName
                        finish(documentAdapter, fd)
                    }
                    override fun onWriteFailed(error: CharSequence?) = finish(documentAdapter, fd)
                    override fun onWriteCancelled() = finish(documentAdapter, fd)
                })
            }
            override fun onLayoutFailed(error: CharSequence?) = documentAdapter.onFinish()
            override fun onLayoutCancelled() = documentAdapter.onFinish()
        }, Bundle())
        return null
    }

    private fun finish(adapter: PrintDocumentAdapter, fd: ParcelFileDescriptor) {
        runCatching { fd.close() }
        adapter.onFinish()
    }
}
