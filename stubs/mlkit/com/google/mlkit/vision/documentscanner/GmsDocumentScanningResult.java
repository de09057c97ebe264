package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's scan result (ML Kit is not served here): the answer to a scan request
 * carries the pages' image Uris in its extra "pages".
 */
public final class GmsDocumentScanningResult {
    private final List<Page> pages = new ArrayList<>();

    /** Null when the Intent carries no pages. */
    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        // Only the "pages" extra is read and no PDF is kept, unlike ML Kit's result, which also
        // offers getPdf.
        ArrayList<Uri> uris = data == null ? null : data.getParcelableArrayListExtra("pages");
        if (uris == null) return null;
        GmsDocumentScanningResult r = new GmsDocumentScanningResult();
        for (Uri u : uris) r.pages.add(new Page(u));
        return r;
    }

    public List<Page> getPages() { return pages; }

    public static final class Page {
        private final Uri imageUri;

        Page(Uri imageUri) { this.imageUri = imageUri; }

        public Uri getImageUri() { return imageUri; }
    }
}
