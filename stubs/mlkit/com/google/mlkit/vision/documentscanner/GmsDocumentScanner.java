package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for ML Kit's document scanner, a camera program of Google Play services that cannot
 * run here. Its start intent is a request carrying the options; whoever answers it (a camera on a
 * phone, a test here) returns the pages as GmsDocumentScanningResult reads them. It keeps no pages
 * of its own.
 */
public final class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN)
            .putExtra("pageLimit", options.pageLimit)
            .putExtra("galleryImportAllowed", options.galleryImportAllowed)
            .putExtra("resultFormats", options.resultFormats)
            .putExtra("scannerMode", options.scannerMode);
        // Unlike ML Kit, whose intent opens the Play services scanner, this stub's intent only
        // names ACTION_SCAN and carries the options as extras.
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
    }
}
