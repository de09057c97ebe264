package net.fenmeno.docs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does, on a host set up like a phone, and plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity app;
    String seen;

    /**
     * Runs before every test, so any code that asks which WebView package is installed gets this
     * package name and version.
     */
    @Before
    public void phone() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // bridge and its WebView exist before start returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return app = controller.get();
    }

    /** A content:// Uri that serves the bytes, as another app's provider would. */
    static Uri serve(String name, byte[] data) {
        // Encoding keeps a name as one path segment, so "holiday photo.jpg" becomes
        // "holiday%20photo.jpg".
        Uri uri = Uri.parse("content://net.fenmeno.test/files/" + Uri.encode(name));
        // The supplier makes a new stream on each call, so the app can open the same Uri more than
        // once and read all the bytes each time.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    /** A white JPEG picture of w by h pixels with these lines of text on it. */
    static byte[] page(int w, int h, String... lines) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text size is a sixth of the height, and line i has its baseline at (i+2)/5 of the
        // height in integer arithmetic. For example, with h = 400 the size is 66.7, the first
        // baseline is at 160 and the second at 240, and each line starts a tenth of the width in.
        ink.setTextSize(h / 6f);
        for (int i = 0; i < lines.length; i++) new Canvas(b).drawText(lines[i], w / 10f, h * (i + 2) / 5f, ink);
        return jpeg(b);
    }

    static byte[] jpeg(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static Intent view(Uri uri) { return new Intent(Intent.ACTION_VIEW, uri); }

    WebView webView() { return app.getBridge().getWebView(); }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) { return (T) shadowOf(webView()).getJavascriptInterface(name); }

    /** Idles the main looper until the app's worker threads have done what is asked, or 30 s. */
    void until(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 100 ms of real time, for the worker threads, then moves the paused
        // main looper on by 500 ms. When the 300 rounds run out it returns without failing, so
        // callers assert after it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    String loaded() { return shadowOf(webView()).getLastLoadedUrl(); }

    /** Forgets the page's document, so that opened() waits for the next one, even under the same name. */
    void blank() {
        webView().loadUrl("about:blank");
        seen = null;
    }

    /** Waits for the page to be loaded with another document, and gives the file that it names. */
    File opened() throws InterruptedException {
        String before = seen;
        // about:blank has no "?", so the load that blank makes never satisfies this wait.
        until(() -> loaded().contains("?") && !loaded().equals(before));
        Uri page = Uri.parse(seen = loaded());
        // Takes the first query parameter, whatever its name (file or docx), and keeps the path
        // after the marker. For example, ".../_capacitor_file_/x/report.pdf" gives
        // "/x/report.pdf".
        String file = page.getQueryParameter(page.getQueryParameterNames().iterator().next());
        return new File(file.substring(file.indexOf("/_capacitor_file_") + "/_capacitor_file_".length()));
    }
}
