/*
 * Keeps each job in a list for tests; print shows no dialog and returns null, not a PrintJob.
 */
package net.fenmeno.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host's print service, which Robolectric lacks (its PrintManager drops every
 * job): it keeps each job it is given, as a phone's print spooler lists them, and does nothing more.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    public record Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {}

    private static final List<Job> JOBS = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        JOBS.add(new Job(name, adapter, attributes));
        return null;
    }

    public static List<Job> jobs() { return JOBS; }

    @Resetter
    public static void reset() { JOBS.clear(); }
}
