/*
 * Stop measures from SystemClock.elapsedRealtime even when start never ran, whereas Firebase
 * refuses to stop a trace that was not started.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Firebase Performance trace: keeps its attributes and metrics, times itself from
 * start to stop, and on stop reports its name, duration, attributes and metrics to the Android log
 * under the tag "FirebasePerformance", unless collection is off.
 */
public class Trace {
    private final String name;
    private final Map<String, String> attributes = new TreeMap<>();
    private final Map<String, Long> metrics = new TreeMap<>();
    private long startMillis;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        long durationMillis = SystemClock.elapsedRealtime() - startMillis;
        if (FirebasePerformance.getInstance().isPerformanceCollectionEnabled()) {
            Log.i("FirebasePerformance", "Trace " + name + ": " + durationMillis + " ms, attributes "
                    + attributes + ", metrics " + metrics);
        }
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }
}
