/*
 * Stand-in for the crash-report service's SDK, an outside service that cannot be reached here.
 * init only records that it was called; nothing is collected or sent.
 */
package sdk.crash.report.core;

import android.content.Context;

public final class CrashReporter {

    private static boolean initialized;

    private CrashReporter() {
    }

    public static void init(Context context, String appId, boolean debug) {
        initialized = context != null && appId != null;
    }
}
