/*
 * Tests the scan flow. PDocsScan.start opens a "Scan" dialog with mode choices, text recognition
 * and a script; it launches the document scanner with a page limit, then turns the returned pages
 * into a PDF under cache/scans, loads it and shows a "Scan ready" dialog. wizard plays the user,
 * while camera and answer play the scanner. Results are checked through PDFBox page sizes, text
 * and images, and Scan.bindingOf is tested on its own.
 */
package net.fenmeno.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class ScanTest extends AppTest {
    /**
     * The modes' places in the wizard; the radio button of each has the id 1000 + mode.
     */
    static final int DOC = 0, BOOK = 1, BOOKRTL = 2, ID = 3;
    /**
     * Counts pictures across camera calls, so each served Uri in a test has its own name.
     */
    int served;

    /** The page calls PDocsScan.start(): the wizard's column of mode choices, text recognition and script. */
    ViewGroup wizard() {
        ((MainActivity.ScanBridge) bridge("PDocsScan")).start();
        shadowOf(app.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Scan", shadowOf(d).getTitle());
        // Goes up two parents from the first radio button to the column, whose children 1 and 2
        // are the check box and the spinner.
        return (ViewGroup) d.findViewById(1000).getParent().getParent();
    }

    /** The user picks a mode, text recognition and a script, then "Open the camera". */
    void wizard(int mode, boolean ocr, int script) {
        ViewGroup col = wizard();
        col.findViewById(1000 + mode).performClick();
        ((CheckBox) col.getChildAt(1)).setChecked(ocr);
        ((Spinner) col.getChildAt(2)).setSelection(script);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
    }

    /** The page limit that the scanner was asked for. */
    int pageLimit() {
        // FLAG_NO_CREATE returns the PendingIntent that the app already made for ACTION_SCAN
        // without making a new one, and its saved intent carries the pageLimit extra.
        PendingIntent scan = PendingIntent.getActivity(app, 0, new Intent(GmsDocumentScanner.ACTION_SCAN),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return shadowOf(scan).getSavedIntent().getIntExtra("pageLimit", 0);
    }

    /** Answers the scan request, as the scanner does when it closes. */
    void answer(int resultCode, Intent data) {
        // Replies to the last IntentSender launch with that launch's own request code.
        shadowOf(app).callOnActivityResult(shadowOf(app).getLastIntentSenderRequest().requestCode, resultCode, data);
    }

    /** Plays the camera: answers the scan request with these pictures. */
    void camera(byte[]... pictures) {
        ArrayList<Uri> pages = new ArrayList<>();
        for (byte[] p : pictures) pages.add(serve("scan" + served++ + ".jpg", p));
        // The pages go to the app as a parcelable list of Uris under "pages".
        answer(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("pages", pages));
    }

    /** A book spread: white pages with a dark gutter from column `from` to `to`. */
    static byte[] spread(int w, int h, int from, int to) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint dark = new Paint();
        dark.setColor(Color.rgb(20, 20, 20));
        new Canvas(b).drawRect(from, 0, to, h, dark);
        return jpeg(b);
    }

    static float[] heights(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            float[] h = new float[doc.getNumberOfPages()];
            for (int i = 0; i < h.length; i++) {
                assertEquals(595, doc.getPage(i).getMediaBox().getWidth(), 0.01);
                h[i] = doc.getPage(i).getMediaBox().getHeight();
            }
            return h;
        }
    }

    AlertDialog scanReady() throws InterruptedException {
        // The PDF is built on a worker thread, so this polls until the newest dialog is titled
        // "Scan ready".
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && "Scan ready".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theWizardLaunchesTheScannerAndRemembersTheChoice() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        wizard(DOC, true, 0);
        // Document mode asks for up to 60 pages, and ID mode for 2 with a toast that asks for the
        // front, then the back.
        assertEquals(60, pageLimit());
        wizard(ID, false, 3);
        assertEquals(2, pageLimit());
        assertEquals("Scan the front, then the back.", ShadowToast.getTextOfLatestToast());
        SharedPreferences sp = app.getSharedPreferences("scan", Activity.MODE_PRIVATE);
        assertEquals("id", sp.getString("mode", null));
        assertFalse(sp.getBoolean("ocr", true));
        // The choices are stored in the "scan" preferences. Script position 3 is stored as
        // "korean", and the wizard starts from these choices the next time.
        assertEquals("korean", sp.getString("script", null));

        ViewGroup col = wizard();
        assertTrue(((RadioButton) col.findViewById(1000 + ID)).isChecked());
        assertFalse(((CheckBox) col.getChildAt(1)).isChecked());
        assertEquals(3, ((Spinner) col.getChildAt(2)).getSelectedItemPosition());

        // A cancelled scan loads nothing and leaves no scans directory.
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("https://localhost", loaded());
        assertFalse(new File(app.getCacheDir(), "scans").exists());
    }

    @Test
    public void documentPagesAreA4WideAndTurnedByTheirExif() throws Exception {
        File turned = File.createTempFile("turned", ".jpg");
        Files.write(turned.toPath(), page(400, 200));
        ExifInterface exif = new ExifInterface(turned.getPath());
        // The picture is 400 by 200, tagged to be turned a quarter turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        start(new Intent(Intent.ACTION_MAIN));
        wizard(DOC, false, 0);
        camera(page(400, 600), Files.readAllBytes(turned.toPath()));
        File pdf = opened();
        // The name is "Scan ", then groups of 4, 2, 2 and 4 digits, then ".pdf".
        assertTrue(pdf.getName().matches("Scan \\d{4}-\\d\\d-\\d\\d \\d{4}\\.pdf"));
        assertEquals(new File(app.getCacheDir(), "scans"), pdf.getParentFile());
        // Pages are scaled to 595 points wide. 400 × 600 gives 595 × 600 / 400 = 892.5, about 893.
        // The turned picture is 200 × 400 and gives 595 × 2 = 1190.
        assertArrayEquals(new float[] { 893, 1190 }, heights(pdf), 0.01f);
        assertEquals("2 pages. Use Save to keep it.", shadowOf(scanReady()).getMessage());
    }

    @Test
    public void bookSpreadsAreSplitAtTheirGutter() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        wizard(BOOK, false, 0);
        // The gutter is at 370 of 800: the left page is 370 wide, the right one 430.
        camera(spread(800, 500, 360, 380), spread(800, 500, 360, 380));
        float[] h = heights(opened());
        assertEquals(4, h.length);
        // 595 × 500 / 370 ≈ 804 and 595 × 500 / 430 ≈ 692. The 12-point margin allows for a
        // binding found a few pixels off.
        assertEquals(804, h[0], 12);
        assertEquals(692, h[1], 12);
        assertEquals(h[0], h[2], 0.01);
        assertEquals(h[1], h[3], 0.01);

        blank(); // the next PDF has the same name
        wizard(BOOKRTL, false, 0);
        camera(spread(800, 500, 360, 380), spread(800, 500, 360, 380));
        float[] rtl = heights(opened());
        assertEquals(4, rtl.length);
        // Right-to-left puts the right half first, so the first two heights swap.
        assertEquals(h[1], rtl[0], 0.01);
        assertEquals(h[0], rtl[1], 0.01);
    }

    @Test
    public void idCardsShareOneA4Page() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        wizard(ID, false, 0);
        // Two 856 by 540 cards end up on one A4 page, 842 points high, as two images.
        camera(page(856, 540), page(856, 540));
        try (PDDocument doc = Loader.loadPDF(opened())) {
            assertEquals(1, doc.getNumberOfPages());
            assertEquals(842, doc.getPage(0).getMediaBox().getHeight(), 0.01);
            int images = 0;
            for (Object name : doc.getPage(0).getResources().getXObjectNames()) images++;
            assertEquals(2, images);
        }
        assertEquals("1 page. Use Save to keep it.", shadowOf(scanReady()).getMessage());
    }

    @Test
    public void recognisedTextIsLaidOverThePages() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        wizard(DOC, true, 0);
        // With recognition on, the found text is written into the PDF, so PDFTextStripper can read
        // it, and the message counts the lines.
        camera(page(1200, 400, "HELLO WORLD"), page(1200, 400, "SEARCH ME"));
        try (PDDocument doc = Loader.loadPDF(opened())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("HELLO WORLD"));
            assertTrue(text, text.contains("SEARCH ME"));
        }
        assertEquals("2 pages, text found (2 lines): search and copy work. Use Save to keep it.",
            shadowOf(scanReady()).getMessage());
    }

    @Test
    public void aRetakenPageTakesItsPlace() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        wizard(DOC, false, 0);
        camera(page(400, 600), page(400, 800));
        assertArrayEquals(new float[] { 893, 1190 }, heights(opened()), 0.01f);
        AlertDialog ready = scanReady();
        blank(); // the rebuilt PDF has the same name
        // The neutral button lists the pages as "Page 1", "Page 2". Picking page 2 relaunches the
        // scanner with a limit of 1, and its one picture (400 × 400, so 595 high) replaces page 2.
        ready.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(app.getMainLooper()).idle();
        AlertDialog which = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Page 2", shadowOf(which).getItems()[1].toString());
        shadowOf(which).clickOnItem(1);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1, pageLimit());
        camera(page(400, 400));
        assertArrayEquals(new float[] { 893, 595 }, heights(opened()), 0.01f);
    }

    @Test
    public void undecodablePagesMakeNoPdf() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        wizard(DOC, false, 0);
        // Bytes that decode to no picture give a toast and no PDF.
        camera(new byte[] { 1, 2, 3 }, new byte[] { 4, 5, 6 });
        until(() -> "The scanner gave no pages.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The scanner gave no pages.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://localhost", loaded());
        assertEquals(1, new File(app.getCacheDir(), "scans").list().length); // only src/
    }

    @Test
    public void theBindingIsTheDarkGutterOrElseTheMiddle() {
        int w = 400, h = 100;
        int[] px = new int[w * h];
        Arrays.fill(px, Color.WHITE);
        // A plain white page gives the middle, 400 / 2 = 200.
        assertEquals(200, Scan.bindingOf(px, w, h));
        for (int y = 0; y < h; y++) for (int x = 250; x < 260; x++) px[y * w + x] = Color.BLACK;
        // A black band over columns 250 to 259 gives its centre, about 255.
        assertEquals(255, Scan.bindingOf(px, w, h), 2);
        // A gutter outside the middle band (30% to 70% of the width) is not the binding.
        Arrays.fill(px, Color.WHITE);
        // Columns 20 to 29 lie outside 120 to 280, which is 30% to 70% of 400, so the middle wins
        // again.
        for (int y = 0; y < h; y++) for (int x = 20; x < 30; x++) px[y * w + x] = Color.BLACK;
        assertEquals(200, Scan.bindingOf(px, w, h));
    }
}
