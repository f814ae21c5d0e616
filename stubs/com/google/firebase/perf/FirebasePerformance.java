/*
 * Stand-in for com.google.firebase.perf.FirebasePerformance (not served here): holds the collection
 * switch; nothing is measured or sent.
 */
package com.google.firebase.perf;

public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    /**
     * This starts false here, whereas Firebase Performance collects by default.
     */
    private volatile boolean enabled;

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPerformanceCollectionEnabled() {
        return enabled;
    }
}
