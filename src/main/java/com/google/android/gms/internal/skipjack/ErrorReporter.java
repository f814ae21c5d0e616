/*
 * Sends analytics events and exception reports for one client and search id through the
 * RequestQueue, building each request with ReportRequestFactory. reportException logs every
 * exception but sends a server report only when enough time has passed since lastReportTime,
 * checked under a lock. It catches anything thrown while reporting, so nothing escapes to callers,
 * which are often catch blocks themselves.
 */
package com.google.android.gms.internal.skipjack;

import android.util.Log;

public final class ErrorReporter {
    private final String clientId;
    private final Object lock = new Object();
    /**
     * Starts one hour in the past, so the first exception is reported at once: for any current
     * time t greater than 0, t minus -3600000 exceeds 3600000.
     */
    private long lastReportTime = -3600000L;
    private final RequestQueue requestSender;
    private final String searchId;

    public ErrorReporter(String clientId, String searchId, RequestQueue requestSender) {
        this.clientId = clientId;
        this.searchId = searchId;
        this.requestSender = requestSender;
    }

    public final void sendEvent(String category, String value) {
        RequestQueue queue = this.requestSender;
        queue.enqueue(ReportRequestFactory.create(this.clientId, this.searchId, category, value, queue));
    }

    public final void reportException(Throwable error) {
        try {
            Log.e("AdSense for Search", "Exception caught", error);
            // Sends at most one exception report per hour.
            synchronized (this.lock) {
                // The comparison is strict, so a report exactly 3600000 ms after the last one is
                // still skipped.
                if (System.currentTimeMillis() - this.lastReportTime > 3600000L) {
                    this.lastReportTime = System.currentTimeMillis();
                    RequestQueue queue = this.requestSender;
                    queue.enqueue(ReportRequestFactory.createForException(this.clientId, this.searchId, error.getMessage(), queue));
                }
            }
        } catch (Throwable e) {
            Log.e("AdSense for Search", "Exception caught when trying to report exception", e);
        }

    }
}
