/*
 * Stand-in for PdfiumAndroid's com.shockwave.pdfium.PdfiumCore: the real one is the native PDFium engine,
 * built for Android devices only. This one reads from the file what its callers ask: the page count (its
 * "/Type /Page" objects, else the page tree's "/Count") and the page size in points (the first "/MediaBox",
 * else US Letter); it renders a page as a blank white page.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final String NUMBER = "\\s*(-?[\\d.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER);

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fileDescriptor) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(fileDescriptor.getFileDescriptor());
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("file not in PDF format or corrupted");
        }

        int pageCount = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            pageCount++;
        }
        if (pageCount == 0) {
            matcher = COUNT.matcher(text);
            while (matcher.find()) {
                pageCount = Math.max(pageCount, Integer.parseInt(matcher.group(1)));
            }
        }

        int width = 612;
        int height = 792;
        matcher = MEDIA_BOX.matcher(text);
        if (matcher.find()) {
            width = Math.round(Float.parseFloat(matcher.group(3)) - Float.parseFloat(matcher.group(1)));
            height = Math.round(Float.parseFloat(matcher.group(4)) - Float.parseFloat(matcher.group(2)));
        }
        return new PdfDocument(fileDescriptor, pageCount, width, height);
    }

    public long openPage(PdfDocument document, int pageIndex) {
        // Gives back the page index itself, where PdfiumAndroid loads the page and gives back a
        // native page pointer.
        return pageIndex;
    }

    public int getPageCount(PdfDocument document) {
        return document.pageCount;
    }

    public int getPageWidthPoint(PdfDocument document, int index) {
        // Ignores the index and needs no openPage call first, whereas PdfiumAndroid gives 0 for a
        // page it has not opened and measures each opened page separately.
        return document.pageWidth;
    }

    public int getPageHeightPoint(PdfDocument document, int index) {
        return document.pageHeight;
    }

    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        bitmap.eraseColor(Color.WHITE);
    }

    public void closeDocument(PdfDocument document) {
        try {
            document.fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
