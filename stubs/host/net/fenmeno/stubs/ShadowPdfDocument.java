/*
 * Renders PdfDocument pages with PDFBox through a Canvas that handles only drawBitmap and
 * drawText. Unlike Android, it ignores the Paint for bitmaps, and it throws when no listed font
 * has all of a text's characters.
 */
package net.fenmeno.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's PDF renderer: under Robolectric android.graphics.pdf.PdfDocument has
 * neither a shadow nor natives, so this shadow hands the document on to Apache PDFBox. A page's
 * Canvas takes the calls that the app makes: drawBitmap into a box, and drawText.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Android's fonts that Robolectric ships, tried in turn for a text's characters. */
    private static final String[] FONTS = { "Roboto-Regular", "DroidSansFallback", "NanumGothic", "NotoSansDevanagari-Regular" };
    private static final Map<String, TrueTypeFont> TRUETYPE = new HashMap<>();
    private final PDDocument pdf = new PDDocument();
    private final Map<String, PDType0Font> fonts = new HashMap<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        pdf.addPage(page);
        try {
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new PageCanvas(page)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        try { ((PageCanvas) page.getCanvas()).out.close(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException { pdf.save(out); }

    @Implementation
    protected void close() {
        try { pdf.close(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /** The first of FONTS that has all of the text's characters. */
    private PDType0Font font(String text) throws IOException {
        for (String name : FONTS) {
            TrueTypeFont ttf;
            synchronized (TRUETYPE) {
                ttf = TRUETYPE.get(name);
                if (ttf == null) try (InputStream in = ShadowPdfDocument.class.getClassLoader().getResourceAsStream("fonts/" + name + ".ttf")) {
                    TRUETYPE.put(name, ttf = new TTFParser().parse(new RandomAccessReadBuffer(in)));
                }
            }
            CmapLookup cmap = ttf.getUnicodeCmapLookup();
            if (text.codePoints().allMatch(c -> Character.isWhitespace(c) || cmap.getGlyphId(c) > 0)) {
                PDType0Font f = fonts.get(name);
                if (f == null) fonts.put(name, f = PDType0Font.load(pdf, ttf, true));
                return f;
            }
        }
        throw new IOException("No font has all of the characters of " + text);
    }

    /** A page: PDF's y axis runs up from the bottom, Android's down from the top. */
    final class PageCanvas extends Canvas {
        final float height;
        final PDPageContentStream out;

        PageCanvas(PDPage page) throws IOException {
            height = page.getMediaBox().getHeight();
            out = new PDPageContentStream(pdf, page);
        }

        /** The bitmap, at its own resolution, fills the box. */
        @Override public void drawBitmap(Bitmap bmp, Rect src, RectF dst, Paint paint) {
            if (src != null) bmp = Bitmap.createBitmap(bmp, src.left, src.top, src.width(), src.height());
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            try {
                out.drawImage(JPEGFactory.createFromImage(pdf, img), dst.left, height - dst.bottom, dst.width(), dst.height());
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }

        @Override public void drawBitmap(Bitmap bmp, Rect src, Rect dst, Paint paint) {
            drawBitmap(bmp, src, new RectF(dst), paint);
        }

        /** At the paint's size, horizontal scale and colour with its alpha; x, y is the baseline's start. */
        @Override public void drawText(String text, float x, float y, Paint paint) {
            int c = paint.getColor();
            PDExtendedGraphicsState alpha = new PDExtendedGraphicsState();
            alpha.setNonStrokingAlphaConstant(Color.alpha(c) / 255f);
            try {
                out.setGraphicsStateParameters(alpha);
                out.setNonStrokingColor(new java.awt.Color(Color.red(c), Color.green(c), Color.blue(c)));
                out.beginText();
                out.setFont(font(text), paint.getTextSize());
                out.setHorizontalScaling(paint.getTextScaleX() * 100);
                out.newLineAtOffset(x, height - y);
                out.showText(text);
                out.endText();
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    }
}
