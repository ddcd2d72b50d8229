/*
 * Shadows PdfRenderer so tests can open PDFs without real rendering. The constructor reads the
 * whole file and scans it with a regex for page dictionaries, keeping one width and height per
 * page in file order. openPage builds a real PdfRenderer.Page, and that page's shadow looks up its
 * size in the renderer shadow's list by index, so a renderer must be constructed before any page
 * is opened. Drawing and closing do nothing.
 */
package com.solletia.mmessanger;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for PdfRenderer's engine (Android's native pdfium, which Robolectric lacks) under the test host: it reads
 * the pages of the PDF it is given and the size of each from its MediaBox; rendering draws nothing.
 */
@Implements(PdfRenderer.class)
public class PdfPages {

    /**
     * A match needs "/Type /Page" not followed by "s", which skips the /Pages tree node, then
     * /MediaBox with no '>' in between, so /MediaBox must come after /Type in the same dictionary;
     * the four numbers are captured as x1, y1, x2, y2.
     */
    private static final Pattern PAGE = Pattern.compile(
            "/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");

    /**
     * Robolectric injects the PdfRenderer this shadow belongs to, and openPage hands it to the
     * Page constructor.
     */
    @RealObject
    private PdfRenderer renderer;
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so binary streams decode without error
        // and the regex sees the bytes one to one.
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher m = PAGE.matcher(pdf);
        while (m.find()) {
            // Width is x2 minus x1 and height is y2 minus y1, truncated to int: for example, [0 0
            // 595.28 841.89] gives 595 by 841.
            sizes.add(new int[] {(int) (Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1))),
                    (int) (Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2)))});
        }
        // A file with no matching page fails construction instead of yielding a renderer with zero
        // pages.
        if (sizes.isEmpty()) {
            throw new IOException("not a PDF with pages");
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The reflective constructor call is routed to Page.__constructor__ below; an index past
        // the list's end throws there from sizes.get.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int index;
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
            // The size array is the same object held in the renderer shadow's list, looked up
            // through Shadow.extract.
            this.size = ((PdfPages) Shadow.extract(renderer)).sizes.get(index);
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
