package net.fenmeno.docs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DocumentsTest extends AppTest {
    /**
     * Only the header and the end marker, enough for the leading-byte check when the name has no
     * extension, as with "report".
     */
    static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * The zip local-header signature "PK\3\4", padded to eight bytes.
     */
    static final byte[] DOCX = { 'P', 'K', 3, 4, 0, 0, 0, 0 };

    @Test
    public void startRegistersTheBridges() {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://localhost", app.getBridge().getLocalUrl());
        assertNotNull(bridge("PDocsPrint"));
        assertNotNull(bridge("PDocsScan"));
        assertNotNull(bridge("PDocsRecent"));
    }

    @Test
    public void backAsksThePageFirst() {
        start(new Intent(Intent.ACTION_MAIN));
        app.getOnBackPressedDispatcher().onBackPressed();
        // Back runs window.appBack in the page first. The callback gets the JSON-quoted string
        // that evaluateJavascript returns: "yes" keeps the app in front and "no" moves the task to
        // the back.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("window.appBack"));
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        assertFalse(shadowOf(app).isTaskMovedToBack());
        app.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    @Test
    public void viewingAPdfWithoutItsExtensionRenamesIt() throws Exception {
        // The name has no extension, so the kind comes from the bytes: the copy is named
        // report.pdf and passed as ?file=.
        start(view(serve("report", PDF)));
        File f = opened();
        assertTrue(loaded().startsWith("https://localhost/?file="));
        assertEquals("report.pdf", f.getName());
        assertArrayEquals(PDF, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void viewingADocxHandsOnItsName() throws Exception {
        start(view(serve("letter.docx", DOCX)));
        File f = opened();
        // A docx goes to ?docx= instead, and its original name travels in the name parameter.
        assertTrue(loaded().startsWith("https://localhost/?docx="));
        assertEquals("letter.docx", Uri.parse(loaded()).getQueryParameter("name"));
        assertArrayEquals(DOCX, Files.readAllBytes(f.toPath()));
    }

    @Test
    public void sharingAFileOpensIt() throws Exception {
        // A shared EXTRA_STREAM is handled as a viewed file, and gets the same renaming.
        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, serve("minutes", PDF));
        start(share);
        assertEquals("minutes.pdf", opened().getName());
        assertTrue(loaded().startsWith("https://localhost/?file="));
    }

    @Test
    public void sharedTextIsSavedAndOpenedAsText() throws Exception {
        // Text with no stream is written to "Shared text.txt" and opened with kind=text.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk"));
        File f = opened();
        assertEquals("Shared text.txt", f.getName());
        assertEquals("Buy milk", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        Uri page = Uri.parse(loaded());
        assertEquals("Shared text.txt", page.getQueryParameter("name"));
        assertEquals("text", page.getQueryParameter("kind"));
    }

    @Test
    public void unknownKindsAndOldWordFilesAreRefused() throws Exception {
        // Eight bytes that match no known leading bytes and come with an unknown extension.
        start(view(serve("blob.bin", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 })));
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("P-Docs can't open this kind of file (blob.bin)"));
        // newIntent delivers a second intent to the running activity. These are the same leading
        // bytes that kindOf reports as "doc".
        controller.newIntent(view(serve("old.doc", new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 })));
        until(() -> ShadowToast.getTextOfLatestToast().startsWith("Old Word files (.doc)"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Old Word files (.doc) can't be opened yet."));
        // The page's URL has not changed, so neither refused file reached the page.
        assertEquals("https://localhost", loaded());
    }

    @Test
    public void theTestFileExtraOpensThatFile() throws Exception {
        // The extra names a file in the external files directory, and that file is opened where it
        // is, not copied.
        File notes = new File(org.robolectric.RuntimeEnvironment.getApplication()
            .getExternalFilesDir(null), "notes.txt");
        Files.write(notes.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        start(new Intent(Intent.ACTION_MAIN).putExtra("docs_test_file", "notes.txt"));
        assertEquals(notes, opened());
        assertEquals("text", Uri.parse(loaded()).getQueryParameter("kind"));
    }

    @Test
    public void recentFilesAreListedNewestFirstAndReopened() throws Exception {
        start(view(serve("a.pdf", PDF)));
        opened();
        MainActivity.RecentBridge recent = bridge("PDocsRecent");
        // The recent list is updated on a worker thread, so each check polls.
        until(() -> names(recent).equals("a.pdf"));
        controller.newIntent(view(serve("b.docx", DOCX)));
        opened();
        until(() -> names(recent).startsWith("b.docx"));
        assertEquals("b.docx,a.pdf", names(recent));
        // The same name and size shared again counts once, and moves to the front.
        controller.newIntent(view(serve("a.pdf", PDF)));
        opened();
        until(() -> names(recent).startsWith("a.pdf"));
        assertEquals("a.pdf,b.docx", names(recent));
        // Each entry keeps one copy under files/recent, so the repeated a.pdf adds no second copy.
        File[] kept = new File(app.getFilesDir(), "recent").listFiles();
        assertEquals(2, kept.length);

        // The index counts into the list as listed, so 1 is b.docx. It opens the kept copy in
        // files/recent and moves that entry to the front.
        recent.open(1);
        File again = opened();
        assertTrue(loaded().contains("?docx="));
        assertEquals(new File(app.getFilesDir(), "recent"), again.getParentFile());
        until(() -> names(recent).startsWith("b.docx"));
        assertEquals("b.docx,a.pdf", names(recent));

        // An index past the end gives a toast, not an exception.
        recent.open(7);
        until(() -> "Couldn't open that recent file.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Couldn't open that recent file.", ShadowToast.getTextOfLatestToast());

        // clear empties the list at once and deletes the kept copies.
        recent.clear();
        assertEquals("[]", recent.list());
        assertEquals(0, new File(app.getFilesDir(), "recent").listFiles().length);
    }

    /**
     * Joins the entry names in list order, for example "b.docx,a.pdf". The checked JSONException
     * becomes an AssertionError, so this can be called inside until's lambda.
     */
    static String names(MainActivity.RecentBridge recent) {
        try {
            JSONArray list = new JSONArray(recent.list());
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < list.length(); i++) s.append(i > 0 ? "," : "").append(list.getJSONObject(i).getString("name"));
            return s.toString();
        } catch (org.json.JSONException e) { throw new AssertionError(e); }
    }

    @Test
    public void kindsGoByNameThenTypeThenLeadingBytes() {
        // An extension wins over both the type and the bytes, and case does not matter.
        assertEquals("pdf", MainActivity.kindOf("a.PDF", "text/plain", DOCX));
        // With no extension, the type decides, even against PDF bytes.
        assertEquals("docx", MainActivity.kindOf("a", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", PDF));
        assertEquals("html", MainActivity.kindOf(null, "application/xhtml+xml", null));
        assertEquals("text", MainActivity.kindOf("x", "text/csv", PDF));
        // A generic octet-stream type gives way to the leading bytes.
        assertEquals("pdf", MainActivity.kindOf("x", "application/octet-stream", PDF));
        assertEquals("rtf", MainActivity.kindOf(null, null, "{\\rtf1".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("doc", MainActivity.kindOf(null, null, new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 }));
        // Pictures are not a kind for kindOf: they give null here and are caught by isImage
        // instead.
        assertNull(MainActivity.kindOf("photo.jpg", "image/jpeg", new byte[] { 'P', 'K' }));
        assertTrue(MainActivity.isImage("scan.JPEG", null, null));
        assertTrue(MainActivity.isImage(null, "image/heic", null));
        // With no usable name or type, the leading bytes FF D8 mark a picture.
        assertTrue(MainActivity.isImage("x", null, new byte[] { (byte) 0xFF, (byte) 0xD8, 0, 0 }));
        assertFalse(MainActivity.isImage("x", "application/octet-stream", PDF));
    }
}
