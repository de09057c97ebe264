/*
 * Hosts a Capacitor web app and feeds it documents from three sources: files or text shared into
 * the app, camera scans, and a recent-files list. A shared item is copied into a per-share cache
 * folder and its kind is worked out from name, content type and leading bytes; a picture is first
 * turned into a one-page PDF. open then loads the page with the file's local URL in the query
 * string, retrying until the bridge's WebView exists, and records the file in the recent list. The
 * page reaches the native side through three JavaScript bridges, for printing HTML, starting the
 * scan wizard and listing or opening recent files. The scan fields (mode, OCR flag, script, cached
 * source pages, retake index) are set by the wizard and read by the scanner's result callback.
 */
package net.fenmeno.docs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fenmeno.crash.CrashPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    /**
     * Content type of .docx files; kindOf compares the lower-cased intent or resolver type against
     * it.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    /**
     * Main-thread handler. JavascriptInterface methods and the worker threads here run off the
     * main thread, so any dialog, toast or WebView work is posted through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // reference to the WebView being printed
    private WebView printView;

    /**
     * The crash plugin is registered before super.onCreate, which builds the bridge, so that the
     * plugin is part of it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CrashPlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Let the page handle back first; if it doesn't, send the
                // app to the background instead of finishing the activity.
                WebView wv = getBridge() == null ? null : getBridge().getWebView();
                if (wv == null) { moveTaskToBack(true); return; }
                // evaluateJavascript hands back the result JSON-encoded, so a "yes" arrives with
                // its quotes. That is why the test is contains rather than equals. A null result,
                // 'no' or an error all send the task to the background.
                wv.evaluateJavascript(
                    "(function(){try{return window.appBack?String(window.appBack()):'no'}catch(e){return 'no'}})()",
                    (res) -> { if (res == null || !res.contains("yes")) moveTaskToBack(true); });
            }
        });
        // Handles the intent that started the activity; open retries until the bridge's WebView is
        // available, so it can be called this early.
        handle(getIntent());
        WebView wv = getBridge() == null ? null : getBridge().getWebView();
        // The page reaches PrintBridge.print as window.PDocsPrint.
        if (wv != null)
            wv.addJavascriptInterface(new PrintBridge(), "PDocsPrint");
        // "Scan" builds a PDF from the scanner's pages, optionally with
        // the recognised text.
        scanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            (ActivityResult res) -> {
                // A cancelled scan, or one with no result data, changes nothing, including
                // retakeIdx.
                if (res.getResultCode() != RESULT_OK || res.getData() == null) return;
                GmsDocumentScanningResult r = GmsDocumentScanningResult
                    .fromActivityResultIntent(res.getData());
                if (r == null || r.getPages() == null || r.getPages().isEmpty()) return;
                List<Uri> pages = new ArrayList<>();
                for (GmsDocumentScanningResult.Page p : r.getPages()) pages.add(p.getImageUri());
                // The wizard fields are copied into finals before the worker starts, so a wizard
                // opened meanwhile can't change this build. retakeIdx is reset at once, so the
                // next scan replaces the whole page list unless a retake is chosen again.
                final int retake = retakeIdx;
                retakeIdx = -1;
                final String m = scanMode;
                final boolean doOcr = scanOcr;
                final String sc = scanScript;
                Scan.toast(this, "Making the PDF" + (doOcr ? " and reading the text" : "") + "\u2026");
                new Thread(() -> {
                    // Copy the source pages into our cache so a page can be
                    // retaken later; a page that can't be copied keeps its
                    // original uri.
                    List<Uri> cached = new ArrayList<>();
                    File srcDir = new File(new File(getCacheDir(), "scans"), "src");
                    srcDir.mkdirs();
                    for (Uri u : pages) {
                        // nanoTime names keep copies from one batch, or from a later retake, from
                        // overwriting each other.
                        File f = new File(srcDir, System.nanoTime() + ".jpg");
                        try (InputStream in = getContentResolver().openInputStream(u);
                             OutputStream out = new FileOutputStream(f)) {
                            byte[] buf = new byte[65536];
                            // Copies until read reports no more bytes; read returns -1 at the end
                            // of the stream.
                            int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                            cached.add(Uri.fromFile(f));
                        } catch (Exception e) { cached.add(u); }
                    }
                    // A retake is launched with a page limit of 1, so only its first page replaces
                    // slot retake. For example, with three cached pages and retake 1, the new
                    // image replaces index 1 and all three pages are rebuilt. Any other result, or
                    // a retake index that is out of range, replaces the whole list.
                    if (retake >= 0 && retake < lastSrc.size() && !cached.isEmpty())
                        lastSrc.set(retake, cached.get(0));
                    else lastSrc = cached;
                    // Scan.build gets every source page along with the mode, OCR flag and script.
                    // A null result means nothing is opened and no retake is offered.
                    File pdf = Scan.build(this, lastSrc, m, doOcr, sc);
                    if (pdf != null) {
                        // open only starts a thread and posts to the ui handler, so it can be
                        // called from this worker thread.
                        open(pdf, "pdf", pdf.getName(), 0);
                        // offer a retake once the new document is up
                        ui.postDelayed(this::scanDone, 1500);
                    }
                }, "scan").start();
            });
        if (wv != null)
            wv.addJavascriptInterface(new ScanBridge(), "PDocsScan");
        if (wv != null)
            wv.addJavascriptInterface(new RecentBridge(), "PDocsRecent");
    }

    // ---- scan wizard ---------------------------------------------------
    private ActivityResultLauncher<IntentSenderRequest> scanLauncher;
    /**
     * One of the keys in chooseScan: doc, book, bookrtl or id; saved in the "scan" preferences.
     */
    private String scanMode = "doc";
    private boolean scanOcr = true;
    private String scanScript = "latin";
    /**
     * Source pages of the latest scan as local cache URIs, or as the scanner's own URIs where
     * copying failed. Retakes index into this list.
     */
    private List<Uri> lastSrc = new ArrayList<>();
    /**
     * Index of the page being retaken, or -1 for a full scan. It is set by the retake picker and
     * consumed by the scan result callback.
     */
    private int retakeIdx = -1;

    /** The scan is done: show the summary and offer to retake a page. */
    private void scanDone() {
        // Nothing is offered if the activity is closing or no pages are kept.
        if (isFinishing() || lastSrc.isEmpty()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle("Scan ready").setMessage(Scan.summary)
            .setPositiveButton("Done", null);
        b.setNeutralButton("Retake a page…", (d, w) -> {
            String[] labels = new String[lastSrc.size()];
            // Labels follow the scan mode. In id mode index 0 is "Front" and every later index is
            // "Back". In both book modes photo i holds pages 2i+1 and 2i+2, so i=1 gives "Photo 2
            // (pages 3–4)".
            for (int i = 0; i < labels.length; i++)
                labels[i] = scanMode.equals("id") ? i == 0 ? "Front" : "Back"
                    : scanMode.startsWith("book")
                        ? "Photo " + (i + 1) + " (pages " + (i * 2 + 1) + "\u2013" + (i * 2 + 2) + ")"
                        : "Page " + (i + 1);
            new AlertDialog.Builder(this).setTitle("Retake which one?")
                .setItems(labels, (d2, w2) -> { retakeIdx = w2; launchScan(1); })
                .setNegativeButton("Cancel", null).show();
        });
        b.show();
    }

    // ---- recent files ---------------------------------------------------
    // Recent files are kept as local copies in the app's own storage.

    private File recentDir() {
        // Created on every call, so callers never see a missing folder.
        File d = new File(getFilesDir(), "recent");
        d.mkdirs();
        return d;
    }

    /**
     * Entries are JSON objects with path, kind, name and when (epoch ms), newest first. Missing or
     * unparsable preferences give an empty list. The method is synchronized on the activity, like
     * remember and RecentBridge.clear, so their read-modify-write steps don't interleave.
     */
    private synchronized JSONArray recentList() {
        try {
            SharedPreferences sp = getSharedPreferences("docs", MODE_PRIVATE);
            return new JSONArray(sp.getString("recent", "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Puts the file at the head of the recent list. A file outside recentDir is first copied in
     * under a millisecond-time prefix; a file already inside, such as one opened from the recent
     * list, is used as it is. On any failure the error is logged and the stored list is left as it
     * was.
     */
    private synchronized void remember(File src, String kind, String name) {
        try {
            File d = recentDir();
            if (!src.getAbsolutePath().startsWith(d.getAbsolutePath())) {
                File copy = new File(d, System.currentTimeMillis() + "-" + src.getName());
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                src = copy;
            }
            // The new entry goes first. Old entries are then kept, dropped or deleted in their
            // stored order.
            JSONArray old = recentList(), fresh = new JSONArray();
            JSONObject first = new JSONObject()
                .put("path", src.getAbsolutePath()).put("kind", kind)
                .put("name", name == null ? src.getName() : name)
                .put("when", System.currentTimeMillis());
            fresh.put(first);
            // The running total starts with the new file, so the 300 MiB cap counts it too.
            long total = src.length();
            for (int i = 0; i < old.length(); i++) {
                JSONObject o = old.getJSONObject(i);
                File f = new File(o.getString("path"));
                // An old entry is a duplicate if it has the same path, or the same display name
                // and byte length. Its copy is deleted unless it is the very file just recorded,
                // which is the case when a recent item is reopened.
                if (f.getAbsolutePath().equals(src.getAbsolutePath()) ||
                    (o.optString("name").equals(first.getString("name")) && f.length() == src.length())) {
                    if (!f.equals(src)) f.delete();
                } else if (!f.exists()) {
                    // gone: drop the entry
                } else if (fresh.length() < 12 && total + f.length() <= 300L * 1024 * 1024) {
                    total += f.length();
                    fresh.put(o);
                } else {
                    f.delete();
                }
            }
            // apply writes the preferences in the background. The synchronized lock is what orders
            // updates within this process.
            getSharedPreferences("docs", MODE_PRIVATE).edit()
                .putString("recent", fresh.toString()).apply();
        } catch (Exception e) { Log.w("Docs", "recent", e); }
    }

    /** Recent-file copies for the library. Opening sends only the selected
     * index across the bridge. */
    final class RecentBridge {
        /**
         * Returns the stored JSON array as a string for the page to parse.
         */
        @JavascriptInterface public String list() { return recentList().toString(); }
        /**
         * An index out of range throws a JSONException, which is caught and reported by toast.
         * Opening goes through open with tries 0, so the entry is recorded again and moves to the
         * front without a second copy.
         */
        @JavascriptInterface public void open(int index) {
            try {
                JSONObject o = recentList().getJSONObject(index);
                File f = new File(o.getString("path"));
                if (!f.exists()) { toast("That file is no longer kept here."); return; }
                ui.post(() -> MainActivity.this.open(f, o.optString("kind", "pdf"),
                    o.optString("name", f.getName()), 0));
            } catch (Exception e) { toast("Couldn't open that recent file."); }
        }
        /**
         * Locks the activity, the same monitor the synchronized recent methods use, so clearing
         * can't interleave with remember. It deletes every kept copy and resets the stored list.
         */
        @JavascriptInterface public void clear() {
            synchronized (MainActivity.this) {
                File[] files = recentDir().listFiles();
                if (files != null) for (File f : files) f.delete();
                getSharedPreferences("docs", MODE_PRIVATE).edit().putString("recent", "[]").apply();
            }
        }
    }

    /** The wizard: what kind of document, then the scanner itself. */
    private void chooseScan() {
        // The "scan" preferences hold the last chosen mode, OCR flag and script, so the wizard
        // reopens with them selected.
        SharedPreferences sp = getSharedPreferences("scan", MODE_PRIVATE);
        final String[] keys = { "doc", "book", "bookrtl", "id" };
        final String[] names = {
            "Document (one or more pages)",
            "Book: two pages per photo (left page first)",
            "Book: two pages per photo (right page first)",
            "ID card: front and back on one page" };
        // A stored mode that isn't one of the keys falls back to index 0, "doc".
        int sel = Arrays.asList(keys).indexOf(sp.getString("mode", "doc"));
        if (sel < 0) sel = 0;
        // A one-element array so the radio listener lambda can update the choice.
        final int[] choice = { sel };
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels for the dialog padding.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad / 2, pad, 0);
        RadioGroup rg = new RadioGroup(this);
        for (int i = 0; i < names.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Button ids are 1000 plus the index, so a checked id maps straight back to keys; for
            // example id 1002 gives "bookrtl".
            rb.setText(names[i]); rb.setId(1000 + i);
            rg.addView(rb);
        }
        rg.check(1000 + sel);
        rg.setOnCheckedChangeListener((g, id) -> choice[0] = id - 1000);
        col.addView(rg);
        final CheckBox ocr = new CheckBox(this);
        ocr.setText("Recognise the text (search and copy it in the PDF; on the phone)");
        ocr.setChecked(sp.getBoolean("ocr", true));
        col.addView(ocr);
        final String[] scripts = { "latin", "chinese", "japanese", "korean", "devanagari" };
        Spinner script = new Spinner(this);
        script.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
            new String[] { "Text: English and other Latin-alphabet languages", "Text: Chinese",
                "Text: Japanese", "Text: Korean", "Text: Hindi, Marathi, Nepali (Devanagari)" }));
        // An unknown stored script gives indexOf -1, which Math.max turns into the first entry,
        // latin.
        script.setSelection(Math.max(0, Arrays.asList(scripts).indexOf(sp.getString("script", "latin"))));
        col.addView(script);
        // The script choice only matters for text recognition, so it is enabled only while OCR is
        // ticked.
        ocr.setOnCheckedChangeListener((b, on) -> script.setEnabled(on));
        script.setEnabled(ocr.isChecked());
        TextView tip = new TextView(this);
        tip.setText("The scanner finds the page edges and straightens them. "
            + "Before you finish you can retake, crop or turn any page.");
        tip.setAlpha(0.7f); tip.setPadding(0, pad / 2, 0, 0);
        col.addView(tip);
        new AlertDialog.Builder(this).setTitle("Scan").setView(col)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Open the camera", (d, w) -> {
                // The choices become the current scan settings and are saved before the scanner
                // opens.
                scanMode = keys[choice[0]];
                scanOcr = ocr.isChecked();
                scanScript = scripts[Math.max(0, script.getSelectedItemPosition())];
                sp.edit().putString("mode", scanMode).putBoolean("ocr", scanOcr)
                    .putString("script", scanScript).apply();
                launchScan();
            }).show();
    }

    /**
     * Starts a full new scan. ID cards take two pages (front and back); other modes allow up to
     * 60.
     */
    private void launchScan() { retakeIdx = -1; launchScan(scanMode.equals("id") ? 2 : 60); }

    private void launchScan(int pages) {
        GmsDocumentScannerOptions opts = new GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setPageLimit(pages)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            // FULL is the mode with the crop-and-adjust screen, where the
            // user can fix the corners of every page.
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build();
        // Getting the scanner intent is asynchronous. On success the intent is launched through
        // scanLauncher, whose callback builds the PDF. On failure the error message is shown in a
        // toast.
        GmsDocumentScanning.getClient(opts).getStartScanIntent(this)
            .addOnSuccessListener(s -> scanLauncher.launch(
                new IntentSenderRequest.Builder(s).build()))
            .addOnFailureListener(e -> toast("The camera scanner isn't available on this phone "
                + "(it needs Google Play services): " + e.getMessage()));
        // The front-then-back hint is shown only for a full ID scan, not for a one-page retake.
        if (scanMode.equals("id") && pages > 1)
            Scan.toast(this, "Scan the front, then the back.");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so later reads see the latest request.
        setIntent(intent);
        handle(intent);
    }

    /**
     * What kind of document a file is, from its name and content type and
     * its leading bytes — some apps hand over a file with a vague or missing
     * type, and the bytes do not lie.
     */
    static String kindOf(String name, String mime, byte[] head) {
        String n = (name == null ? "" : name.toLowerCase(Locale.ROOT));
        String m = (mime == null ? "" : mime.toLowerCase(Locale.ROOT));
        // The file extension decides first, then the content type, then the leading bytes. For
        // example, a name with no extension, type application/octet-stream and bytes starting
        // "%PDF" gives "pdf".
        if (n.endsWith(".pdf")) return "pdf";
        if (n.endsWith(".docx")) return "docx";
        if (n.endsWith(".doc")) return "doc";
        if (n.endsWith(".odt")) return "odt";
        if (n.endsWith(".rtf")) return "rtf";
        if (n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".xhtml")) return "html";
        if (n.endsWith(".txt") || n.endsWith(".md") || n.endsWith(".markdown")
                || n.endsWith(".csv") || n.endsWith(".log")) return "text";
        if (m.equals("application/pdf")) return "pdf";
        if (m.equals(DOCX)) return "docx";
        if (m.equals("application/msword")) return "doc";
        if (m.equals("application/vnd.oasis.opendocument.text")) return "odt";
        if (m.equals("application/rtf") || m.equals("text/rtf")) return "rtf";
        if (m.equals("text/html") || m.equals("application/xhtml+xml")) return "html";
        // Any other text/ type, such as text/plain, counts as plain text.
        if (m.startsWith("text/")) return "text";
        if (head != null && head.length >= 4) {
            if (head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') return "pdf";
            if (head[0] == '{' && head[1] == '\\' && head[2] == 'r' && head[3] == 't') return "rtf";
            // Any PK-signature archive is reported as "zip"; callers here have no branch for it,
            // so it reaches open's generic doc URL.
            if (head[0] == 'P' && head[1] == 'K') return "zip"; // docx is a zip
            if (head[0] == (byte) 0xD0 && head[1] == (byte) 0xCF) return "doc"; // OLE
        }
        // null covers anything unrecognised, including fewer than four header bytes.
        return null; // unknown: let the caller decide
    }

    /** A picture we can turn into a one-page PDF, judged by name, content
     * type or the PNG/JPEG signature. */
    static boolean isImage(String name, String mime, byte[] head) {
        String n = (name == null ? "" : name.toLowerCase(Locale.ROOT));
        // The extension test is case-insensitive because the name was lower-cased; "jpe?g" matches
        // both .jpg and .jpeg.
        if (n.matches(".*\\.(png|jpe?g|webp|gif|bmp|heic|heif)$")) return true;
        if (mime != null && mime.toLowerCase(Locale.ROOT).startsWith("image/")) return true;
        // The byte check is used only when neither name nor type shows a picture. It recognises
        // the PNG signature and the two-byte JPEG start marker.
        if (head != null && head.length >= 4)
            if ((head[0] == (byte) 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G')
                    || (head[0] == (byte) 0xFF && head[1] == (byte) 0xD8)) return true;
        return false;
    }

    /** One picture on one page: the page holds the photo edge to edge. */
    File imageToPdf(File src, File dir, String name) {
        try {
            // The first decode reads only the dimensions, without allocating pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
            int sample = 1;
            int longSide = 3000; // a letter sheet at 300 dpi is ~2550 px
            // Doubles the sample size until the long side fits in 3000 px; inSampleSize works best
            // with powers of two. For 8000×6000, 8000 and 4000 are too big, so the sample is 4 and
            // the picture decodes at about 2000×1500.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > longSide)
                sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
            if (bmp == null) { toast("P-Docs couldn't read that picture."); return null; }
            // page size with the picture at 150 dpi
            int w = Math.max(72, Math.round(bmp.getWidth() * 72f / 150));
            int h = Math.max(72, Math.round(bmp.getHeight() * 72f / 150));
            PdfDocument doc = new PdfDocument();
            PdfDocument.Page page = doc.startPage(
                new PdfDocument.PageInfo.Builder(w, h, 1).create());
            // A null source rect draws the whole bitmap, scaled to fill the page.
            page.getCanvas().drawBitmap(bmp, null, new Rect(0, 0, w, h),
                new Paint(Paint.FILTER_BITMAP_FLAG));
            doc.finishPage(page);
            bmp.recycle();
            // Removes an extension of one to five characters and replaces unusual characters. For
            // example, "IMG 1.jpeg" becomes "IMG 1.pdf", and a null or empty name gives
            // "picture.pdf".
            String base = (name == null || name.isEmpty() ? "picture" : name)
                .replaceAll("\\.[A-Za-z0-9]{1,5}$", "").replaceAll("[^A-Za-z0-9._ ()-]", "_");
            File out = new File(dir, base + ".pdf");
            // An existing file with the same name in dir is overwritten.
            try (OutputStream os = new FileOutputStream(out)) { doc.writeTo(os); }
            doc.close();
            return out;
        } catch (Exception | OutOfMemoryError e) {
            toast("P-Docs couldn't turn that picture into a page: " + e.getMessage());
            return null;
        }
    }

    private void toast(final String msg) {
        // Posting lets worker threads and bridge calls raise toasts.
        ui.post(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    private void handle(Intent intent) {
        if (intent == null) return;
        // A file named by the "docs_test_file" extra, looked up in our own
        // external files dir, is opened directly.
        final String testName = intent.getStringExtra("docs_test_file");
        // The name may only be 1 to 80 letters, digits, dots, underscores or dashes, with no path
        // separators, so it always names a file directly inside the external files dir.
        if (testName != null && testName.matches("[A-Za-z0-9._-]{1,80}")) {
            File root = getExternalFilesDir(null);
            File dbg = root == null ? null : new File(root, testName);
            intent.removeExtra("docs_test_file"); // consume. Never shown twice
            if (dbg != null && dbg.isFile()) {
                // Only the name is available here, so the kind comes from the extension alone. A
                // name that is neither a known document nor a picture falls through to the normal
                // share handling below.
                String dbgKind = kindOf(testName, null, null);
                if (dbgKind == null && isImage(testName, null, null)) {
                    final File img = dbg;
                    // Decoding and writing the PDF happen off the main thread; open then posts
                    // back to it.
                    new Thread(() -> { File pdf = imageToPdf(img, getCacheDir(), testName);
                        if (pdf != null) open(pdf, "pdf", pdf.getName(), 0); }).start();
                    return;
                }
                if (dbgKind != null) {
                    open(dbg, dbgKind, testName, 0);
                    return;
                }
            }
        }
        final Uri uri;
        final String text; // shared without a file (selected text)
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Text is taken only when no stream is attached; a missing or null EXTRA_TEXT leaves
            // text null.
            text = (uri == null && intent.hasExtra(Intent.EXTRA_TEXT))
                ? intent.getCharSequenceExtra(Intent.EXTRA_TEXT) == null ? null
                    : intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                : null;
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
            text = null;
        } else {
            uri = null;
            text = null;
        }
        // Any other action, or a share with neither file nor text, is ignored.
        if (uri == null && text == null) return;
        final String mime = intent.getType();
        // Clearing the action means that handling this same intent object again returns at the
        // action checks and does not open the file a second time.
        intent.setAction(null);

        new Thread(() -> {
            try {
                // Each share gets its own timestamped folder under cache/shared, so files with the
                // same name from different shares don't overwrite each other.
                File dir = new File(new File(getCacheDir(), "shared"),
                    String.valueOf(System.currentTimeMillis()));
                dir.mkdirs();

                // shared text is saved as a txt file and opened like a doc
                if (uri == null) {
                    File sf = new File(dir, "Shared text.txt");
                    try (OutputStream os = new FileOutputStream(sf)) {
                        os.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                    byte[] head = new byte[8]; try (InputStream in = new FileInputStream(sf)) { int n = in.read(head); if (n < 4) head = null; }
                    // The fixed .txt name always makes kindOf return "text", whatever the mime
                    // type is.
                    String kind = kindOf("Shared text.txt", mime, head);
                    if (kind != null) open(sf, kind, "Shared text.txt", 0);
                    return;
                }
                // the display name, if the provider gives one
                String name = displayName(uri);
                // The resolver's type replaces the intent's unless it is missing, generic
                // octet-stream, or the lookup throws.
                String type = mime;
                try {
                    String resolved = getContentResolver().getType(uri);
                    if (resolved != null && !resolved.equals("application/octet-stream")) type = resolved;
                } catch (Exception ignored) {}
                // Characters outside the allowed set become underscores, so a display name like
                // "Résumé.pdf" is stored as "R_sum_.pdf".
                String safe = (name == null || name.isEmpty() ? "document" : name)
                    .replaceAll("[^A-Za-z0-9._ ()-]", "_");
                File f = new File(dir, safe);
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream os = new FileOutputStream(f)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
                // A read of fewer than four bytes leaves no header, so only the name and type can
                // decide the kind.
                byte[] head = new byte[8];
                try (InputStream in = new FileInputStream(f)) {
                    int n = in.read(head);
                    if (n < 4) head = null;
                }
                // Detection uses the provider's display name, not the sanitised file name.
                String kind = kindOf(name, type, head);
                // a shared picture becomes a one-page PDF
                if (kind == null && isImage(name, type, head)) {
                    File pdf = imageToPdf(f, dir, name);
                    if (pdf != null) { open(pdf, "pdf", pdf.getName(), 0); return; }
                }
                if (kind == null) {
                    toast("P-Docs can't open this kind of file"
                        + (name != null ? " (" + name + ")" : "")
                        + ". It opens PDF, Word (.docx), text, web pages, RTF and OpenDocument text.");
                    return;
                }
                if (kind.equals("doc")) {
                    // old binary .doc isn't supported
                    toast("Old Word files (.doc) can't be opened yet. "
                        + "Save it as .docx (Word, Google Docs or WPS can do that) and open that.");
                    return;
                }
                // A nameless file gets a default name, shown by the page.
                if (name == null || name.isEmpty())
                    name = kind.equals("pdf") ? "document.pdf" : kind.equals("docx") ? "document.docx" : "document";
                if (kind.equals("pdf")) {
                    // give the file a .pdf extension if it lacks one
                    String fn = f.getName().toLowerCase();
                    // For example, a file saved as "download" that holds PDF bytes becomes
                    // "download.pdf". If the rename fails, the original file is opened.
                    if (!fn.endsWith(".pdf")) {
                        File g = new File(dir, f.getName() + ".pdf");
                        if (f.renameTo(g)) f = g;
                    }
                }
                open(f, kind, name, 0);
            } catch (Exception e) {
                Log.w("Docs", "shared file failed", e);
                toast("P-Docs couldn't read that file: " + e.getMessage());
            }
        }).start();
    }

    /** Hand the opened file and its kind to the page, retrying until the
     * bridge's WebView is up. */
    private void open(final File pdf, final String kind, final String name, final int tries) {
        // The first attempt waits 200 ms and each retry 500 ms, so 60 retries come to about 30 s.
        if (tries > 60) return; // ~30s, then give up quietly
        // Only the first attempt records the file, on its own thread, because remember may copy a
        // large file.
        if (tries == 0) new Thread(() -> remember(pdf, kind, name), "recent").start();
        ui.postDelayed(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                String base = getBridge().getLocalUrl();
                // Capacitor serves local files under its local URL with the "/_capacitor_file_"
                // prefix followed by the absolute path.
                String url = base + "/_capacitor_file_" + pdf.getAbsolutePath();
                // The query parameter depends on the kind. PDFs use file, .docx uses docx plus
                // name, and every other kind uses doc plus name and kind. For example, shared text
                // loads "?doc=…&name=Shared%20text.txt&kind=text".
                if (kind.equals("pdf"))
                    getBridge().getWebView().loadUrl(base + "/?file=" + Uri.encode(url));
                else if (kind.equals("docx"))
                    getBridge().getWebView().loadUrl(base + "/?docx=" + Uri.encode(url)
                        + "&name=" + Uri.encode(name));
                else
                    getBridge().getWebView().loadUrl(base + "/?doc=" + Uri.encode(url)
                        + "&name=" + Uri.encode(name) + "&kind=" + kind);
            } else {
                // The bridge or its WebView isn't ready yet, so it tries again after 500 ms.
                open(pdf, kind, name, tries + 1);
            }
        }, tries == 0 ? 200 : 500);
    }

    private String displayName(Uri uri) {
        // The provider's DISPLAY_NAME is preferred. A null cursor, an empty result or a failing
        // query falls back to the URI itself.
        try (Cursor c = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {}
        String p = uri.getLastPathSegment();
        // Only the part after the last slash is kept; for example, a segment
        // "primary:Download/a.pdf" gives "a.pdf".
        return p == null ? null : p.substring(p.lastIndexOf('/') + 1);
    }

    /** Printing and saving as PDF, via the framework's WebView print
     * support. */
    final class PrintBridge {
        /**
         * WebViews must be created and used on the main thread, but bridge calls arrive on another
         * thread, so all the work is posted.
         */
        @JavascriptInterface public void print(final String html, final String title) {
            ui.post(() -> {
                try {
                    WebView wv = new WebView(MainActivity.this);
                    printView = wv; // keep alive
                    WebSettings s = wv.getSettings();
                    // File access is off for the print view, so the HTML can't load local files
                    // through file URLs.
                    s.setAllowFileAccess(false);
                    final String jobName = (title == null || title.trim().isEmpty())
                        ? "P-Docs" : title.trim();
                    wv.setWebViewClient(new WebViewClient() {
                        // onPageFinished can fire more than once for a page; the flag makes sure
                        // only one print job starts.
                        boolean sent;
                        @Override public void onPageFinished(WebView view, String url) {
                            if (sent) return; sent = true;
                            PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                            // Uses default print attributes; the job name also titles the
                            // framework's print adapter.
                            pm.print(jobName, view.createPrintDocumentAdapter(jobName),
                                new PrintAttributes.Builder().build());
                        }
                    });
                    // base url gives relative references a place to resolve
                    wv.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
                } catch (RuntimeException e) {
                    // This runs inside the posted block, already on the main thread, so the toast
                    // is shown directly.
                    Toast.makeText(MainActivity.this, "Couldn't print: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    final class ScanBridge {
        /**
         * Bridge calls run off the main thread, and the wizard builds a dialog, so chooseScan is
         * posted to the main thread.
         */
        @JavascriptInterface public void start() { ui.post(MainActivity.this::chooseScan); }
    }
}
