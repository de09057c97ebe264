/*
 * Tests that a viewed picture becomes a one-page PDF, that an unreadable picture ends in a toast,
 * and that PDocsPrint loads the given HTML into a separate WebView and gives it to the print
 * manager once that page has loaded. PDFs are read back with PDFBox, and print jobs are read from
 * ShadowPrintManager's list.
 */
package net.fenmeno.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import net.fenmeno.stubs.ShadowPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class PictureAndPrintTest extends AppTest {
    @Test
    public void aViewedPictureBecomesAOnePagePdfAt150Dpi() throws Exception {
        start(view(serve("holiday photo.jpg", page(600, 300))));
        File pdf = opened();
        assertTrue(loaded().startsWith("https://localhost/?file="));
        assertEquals("holiday photo.pdf", pdf.getName());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(1, doc.getNumberOfPages());
            PDRectangle box = doc.getPage(0).getMediaBox();
            // 600 by 300 pixels at 150 dpi gives 600 / 150 × 72 = 288 points wide and 300 / 150 ×
            // 72 = 144 points high.
            assertEquals(288, box.getWidth(), 0.01);
            assertEquals(144, box.getHeight(), 0.01);
        }
    }

    @Test
    public void anUnreadablePictureEndsInItsToast() throws Exception {
        // The name says PNG, but the bytes decode to no picture.
        start(view(serve("broken.png", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 })));
        until(() -> ShadowToast.showedToast("P-Docs couldn't read that picture."));
        assertTrue(ShadowToast.showedToast("P-Docs couldn't read that picture."));
        assertEquals("https://localhost", loaded());
    }

    @Test
    public void printSendsOneJobOnceThePageHasLoaded() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        MainActivity.PrintBridge print = bridge("PDocsPrint");
        print.print("<h1>Minutes</h1>", " Minutes 3 May ");
        // Idling lets the main thread run the load before printView is read.
        shadowOf(app.getMainLooper()).idle();
        WebView page = ReflectionHelpers.getField(app, "printView");
        assertEquals("https://localhost/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<h1>Minutes</h1>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // No job is sent before the page has finished loading.
        assertTrue(ShadowPrintManager.jobs().isEmpty());
        // The page has loaded: the WebView tells its client, maybe more than once.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://localhost/");
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://localhost/");
        assertEquals(1, ShadowPrintManager.jobs().size());
        // The job's name is the title trimmed.
        assertEquals("Minutes 3 May", ShadowPrintManager.jobs().get(0).name());

        // A blank title falls back to "P-Docs". printView is read again because each print uses a
        // new WebView.
        print.print("<p>x</p>", "  ");
        shadowOf(app.getMainLooper()).idle();
        page = ReflectionHelpers.getField(app, "printView");
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://localhost/");
        assertEquals("P-Docs", ShadowPrintManager.jobs().get(1).name());
    }
}
