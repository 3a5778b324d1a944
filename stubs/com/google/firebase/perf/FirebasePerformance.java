/*
 * Unlike Firebase, getInstance here needs no initialized FirebaseApp, and the collection switch is
 * kept only in memory.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance Monitoring, which is not served here: hands out traces that
 * report themselves to the Android log while collection is enabled.
 */
public class FirebasePerformance {
    private static FirebasePerformance instance;
    private volatile boolean collectionEnabled = true;

    public static synchronized FirebasePerformance getInstance() {
        if (instance == null) {
            instance = new FirebasePerformance();
        }
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isPerformanceCollectionEnabled() {
        return collectionEnabled;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
