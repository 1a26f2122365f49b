/*
 * Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfDocument (see PdfiumCore here): an open document.
 */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

public class PdfDocument {

    final ParcelFileDescriptor fileDescriptor;
    final int pageCount;
    /**
     * One page size is shared by all pages, where PdfiumAndroid measures each page on its own.
     */
    final int pageWidth;
    final int pageHeight;

    PdfDocument(ParcelFileDescriptor fileDescriptor, int pageCount, int pageWidth, int pageHeight) {
        this.fileDescriptor = fileDescriptor;
        this.pageCount = pageCount;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }
}
