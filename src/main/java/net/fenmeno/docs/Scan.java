package net.fenmeno.docs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Turns scanned images into a PDF in the cache: book spreads are split at the binding, ID mode puts up to two cards on one A4 sheet, and recognized text can be laid over the images. */
final class Scan {
    private Scan() {}
    /** Summary of the last scan, shown to the user. */
    static String summary = "";
    /** Keeps only the newest notice on screen. */
    private static Toast shown;
    /**
     * Posted to the main looper, so it may be called from the worker thread that builds the PDF.
     */
    static void toast(Context context, String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shown != null) shown.cancel();
            shown = Toast.makeText(context, text, Toast.LENGTH_LONG);
            shown.show();
        });
    }
    static final float A4W = 595f, A4H = 842f;
    /** ID-1 card width in points (85.6 mm). */
    static final float CARD_W = 242.64568f;
    static File build(Context context, List<Uri> uris, String mode, boolean ocr) {
        return build(context, uris, mode, ocr, "latin");
    }
    /** Builds the PDF; returns null and shows a toast when it fails. */
    static File build(Context context, List<Uri> uris, String mode, boolean ocr, String language) {
        List<Bitmap> shots = new ArrayList<>();
        TextRecognizer rec = null;
        PdfDocument pdf = null;
        try {
            for (Uri u : uris) {
                Bitmap b = load(context, u);
                if (b != null) shots.add(b);
            }
            if (shots.isEmpty()) {
                toast(context, "The scanner gave no pages.");
                return null;
            }
            // Pages in reading order: book spreads are split at the binding, right half first for right-to-left books.
            List<Bitmap> pages = new ArrayList<>();
            // Any mode beginning with "book" splits each shot into two pages, so three spreads
            // give six pages.
            if (mode.startsWith("book")) {
                for (Bitmap s : shots) {
                    Bitmap[] h = split(s);
                    if (mode.equals("bookrtl")) {
                        pages.add(h[1]);
                        pages.add(h[0]);
                    } else {
                        pages.add(h[0]);
                        pages.add(h[1]);
                    }
                }
            } else pages.addAll(shots);
            // A recognizer only when the text is wanted.
            rec = ocr ? recognizer(language) : null;
            pdf = new PdfDocument();
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            int n = 0, textLines = 0;
            if (mode.equals("id")) {
                // Up to two cards, front and back, centred one below the other on an A4 page; portrait cards are drawn 54 mm wide.
                PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder((int) A4W, (int) A4H, 1).create());
                float y = 90f, gap = 48f;
                // Only the first two pages are drawn; more are dropped and the PDF still has one
                // page.
                for (Bitmap s : pages.subList(0, Math.min(2, pages.size()))) {
                    // A 1000x630 shot is drawn 242.65 pt wide and 152.87 pt high, from x 176.18; a
                    // second card then starts at y 90 + 152.87 + 48 = 290.87.
                    float w = s.getHeight() > s.getWidth() ? 153.07088f : CARD_W;
                    float h = s.getHeight() * w / s.getWidth();
                    RectF r = new RectF((A4W - w) / 2f, y, (A4W + w) / 2f, y + h);
                    page.getCanvas().drawBitmap(s, null, r, paint);
                    textLines += text(rec, s, page.getCanvas(), r);
                    y += h + gap;
                }
                pdf.finishPage(page);
                n = 1;
            } else
                for (Bitmap s : pages) {
                    // Each page is A4 wide with the image's aspect: 2480x3508 px gives
                    // 3508*595/2480 = 841.6, rounded to 842 pt; very wide images still get at
                    // least 72 pt.
                    float h = s.getHeight() * A4W / s.getWidth();
                    PdfDocument.Page page = pdf.startPage(new PdfDocument.PageInfo.Builder((int) A4W, Math.max(72, Math.round(h)), ++n).create());
                    RectF r = new RectF(0, 0, A4W, h);
                    page.getCanvas().drawBitmap(s, null, r, paint);
                    textLines += text(rec, s, page.getCanvas(), r);
                    pdf.finishPage(page);
                }
            if (rec != null) rec.close();
            File dir = new File(context.getCacheDir(), "scans");
            dir.mkdirs();
            // The name changes only once a minute, so two scans in the same minute write to the
            // same file.
            File pdfFile = new File(dir, "Scan " + new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.ROOT).format(new Date()) + ".pdf");
            try (OutputStream os = new FileOutputStream(pdfFile)) {
                pdf.writeTo(os);
            }
            pdf.close();
            summary = n + (n == 1 ? " page" : " pages") + (ocr ? (textLines > 0 ? ", text found (" + textLines + " lines): search and copy work." : ", no text found.") : ".") + " Use Save to keep it.";
            return pdfFile;
        } catch (Exception | OutOfMemoryError e) {
            Log.w("Docs", "scan failed", e);
            toast(context, "Couldn't make the PDF: " + e.getMessage());
            if (rec != null) rec.close();
            // A page left open keeps the document from closing; it is then freed when collected.
            if (pdf != null) try { pdf.close(); } catch (IllegalStateException pageOpen) { }
            return null;
        } finally {
            // Runs on failure too; the bitmaps are recycled only once the PDF has been written.
            for (Bitmap s : shots) s.recycle();
        }
    }
    /** Latin is the default; the other scripts have their own models. */
    static TextRecognizer recognizer(String language) {
        // Null and unknown names fall back to the Latin model.
        switch (language == null ? "" : language) {
            case "chinese" -> { return TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build()); }
            case "japanese" -> { return TextRecognition.getClient(new JapaneseTextRecognizerOptions.Builder().build()); }
            case "korean" -> { return TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build()); }
            case "devanagari" -> { return TextRecognition.getClient(new DevanagariTextRecognizerOptions.Builder().build()); }
            default -> { return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); }
        }
    }
    /** Decodes a page sampled down until its longer side is at most 2600 px, then turns it upright by its EXIF orientation. */
    static Bitmap load(Context context, Uri u) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Each decode consumes the stream, so the Uri is opened again for every pass.
        try (InputStream in = context.getContentResolver().openInputStream(u)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int s = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / s > 2600) s *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = s;
        Bitmap bmp;
        try (InputStream in = context.getContentResolver().openInputStream(u)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bmp == null) return null;
        int rot = 0;
        try (InputStream in = context.getContentResolver().openInputStream(u)) {
            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are applied; mirrored orientations and EXIF read
            // failures leave the image as decoded.
            rot = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Throwable ignored) {
        }
        if (rot != 0) {
            Matrix m = new Matrix();
            m.postRotate(rot);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap may return its input, which must then not be recycled.
            if (r != bmp) bmp.recycle();
            bmp = r;
        }
        return bmp;
    }
    /** Splits a spread into its two pages at the binding. */
    static Bitmap[] split(Bitmap bmp) {
        int cut = binding(bmp);
        return new Bitmap[]{Bitmap.createBitmap(bmp, 0, 0, cut, bmp.getHeight()), Bitmap.createBitmap(bmp, cut, 0, bmp.getWidth() - cut, bmp.getHeight())};
    }
    static int binding(Bitmap bmp) {
        final int W = 400, H = Math.max(1, Math.round(bmp.getHeight() * W / (float) bmp.getWidth()));
        Bitmap small = Bitmap.createScaledBitmap(bmp, W, H, true);
        int[] px = new int[W * H];
        small.getPixels(px, 0, W, 0, 0, W, H);
        if (small != bmp) small.recycle();
        // Maps the column back to full width: column 200 on a 4000 px image cuts at 2000.
        return bindingOf(px, W, H) * bmp.getWidth() / W;
    }
    /** Finds the binding column: each column is scored by its contrast plus a share of its brightness (top and bottom tenth left out), the scores are smoothed, and the low run in the middle band is chosen. */
    static int bindingOf(int[] px, int W, int H) {
        int top = H / 10, bottom = H - top, span = Math.max(1, bottom - top);
        double[] col = new double[W];
        for (int x = 0; x < W; x++) {
            double sum = 0, sq = 0;
            for (int y = top; y < bottom; y++) {
                int c = px[y * W + x];
                // Weighted luminance in 0..255, so the thresholds below are in the same units.
                double l = (((c >> 16) & 255) * 30 + ((c >> 8) & 255) * 59 + (c & 255) * 11) / 100.0;
                sum += l;
                sq += l * l;
            }
            double mean = sum / span;
            // Score is the standard deviation plus 0.3 of the mean, so dark, even columns score
            // lowest.
            col[x] = Math.sqrt(Math.max(0, sq / span - mean * mean)) + mean * 0.3;
        }
        double total = 0;
        double[] sm = new double[W];
        // Five-column moving average; edge columns average fewer neighbours.
        for (int x = 0; x < W; x++) {
            double s = 0;
            int n = 0;
            for (int k = -2; k <= 2; k++)
                if (x + k >= 0 && x + k < W) {
                    s += col[x + k];
                    n++;
                }
            sm[x] = s / n;
        }
        // The floor is the lowest score in the middle band; the cut is the middle of the widest run near the floor, the one nearest the centre on a tie.
        int start = W * 3 / 10, end = W * 7 / 10;
        double floor = Double.MAX_VALUE;
        for (int x = start; x < end; x++) {
            total += sm[x];
            if (sm[x] < floor) floor = sm[x];
        }
        // Too little difference between the band's average and its floor: cut in the middle.
        if (total / Math.max(1, end - start) - floor < 6) return W / 2;
        int ws = -1, wl = 0;
        for (int x = start; x < end; ) {
            if (sm[x] > floor + 3) {
                x++;
                continue;
            }
            int e = x;
            while (e < end && sm[e] <= floor + 3) e++;
            int l = e - x;
            // The first run always wins because wl starts at 0; later runs replace it only when
            // longer or, at equal length, closer to the centre.
            if (l > wl || (l == wl && Math.abs(ws + wl / 2 - W / 2) > Math.abs(x + l / 2 - W / 2))) {
                ws = x;
                wl = l;
            }
            x = e;
        }
        return ws < 0 ? W / 2 : ws + wl / 2;
    }
    /** Draws each recognized line in near-transparent ink over the picture, scaled to its box, so the PDF can be searched and copied; returns the number of lines drawn. */
    static int text(TextRecognizer rec, Bitmap bmp, Canvas canvas, RectF r) {
        if (rec == null) return 0;
        try {
            // Blocks for up to 60 seconds, so this must not run on the main thread; a timeout
            // falls through to the catch and counts no lines.
            List<Text.TextBlock> blocks = Tasks.await(rec.process(InputImage.fromBitmap(bmp, 0)), 60, TimeUnit.SECONDS).getTextBlocks();
            // Converts bitmap pixels to page points for both the box and the text size.
            float sx = r.width() / bmp.getWidth(), sy = r.height() / bmp.getHeight();
            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setColor(0x01000000);
            int lines = 0;
            for (Text.TextBlock b : blocks)
                for (Text.Line ln : b.getLines()) {
                    Rect box = ln.getBoundingBox();
                    String l = ln.getText();
                    if (box == null || l == null || l.trim().isEmpty()) continue;
                    float h = box.height() * sy, w = box.width() * sx;
                    if (h < 2 || w < 2) continue;
                    // Text size and baseline follow the line's box height; the width is stretched to fit the box.
                    ink.setTextSize(h * 0.82f);
                    ink.setTextScaleX(1);
                    float rendered = ink.measureText(l);
                    if (rendered > 0) ink.setTextScaleX(w / rendered);
                    canvas.drawText(l, r.left + box.left * sx, r.top + box.bottom * sy - h * 0.18f, ink);
                    lines++;
                }
            return lines;
        } catch (Exception e) {
            Log.w("Docs", "text recognition failed", e);
            return 0;
        }
    }
}
