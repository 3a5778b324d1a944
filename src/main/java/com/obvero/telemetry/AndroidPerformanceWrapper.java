/*
 * Keeps Firebase Performance traces open by name so that callers can start, annotate and stop them
 * through string handles. startTrace creates and starts a trace and records it in a map.
 * setAttribute, setMetric and stopTrace look the trace up by the same name, and when it is absent
 * they log a warning and do nothing. stopTrace also removes the entry, so that name can be started
 * again.
 */
package com.obvero.telemetry;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

public class AndroidPerformanceWrapper {
    private static AndroidPerformanceWrapper instance;

    /**
     * Holds only running traces, keyed by the name given to startTrace.
     */
    private HashMap<String, Trace> traceMap;

    private FirebasePerformance performance;
    private final static String TAG = "[TDSSDK][Telemetry]";

    private AndroidPerformanceWrapper() {
        this.traceMap = new HashMap<>();

        initialize();
    }

    private Trace findTraceByHandle(String traceHandle) {
        Trace trace = this.traceMap.get(traceHandle);

        if (trace == null) {
            Log.w(TAG, String.format("Trace %s not found", traceHandle));
        }

        return trace;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance and one trace
     * map.
     */
    public static synchronized AndroidPerformanceWrapper getInstance() {
        if (instance == null) {
            instance = new AndroidPerformanceWrapper();
        }

        return instance;
    }

    public void initialize() {
        performance = FirebasePerformance.getInstance();
        Log.i(TAG, "Performance Monitoring Initialized");
    }

    public void setAttribute(String traceHandle, String attributeName, String value) {
        Trace trace = findTraceByHandle(traceHandle);
        if (trace != null) {
            trace.putAttribute(attributeName, value);
        }
    }

    public void setEnabled(boolean enabled) {
        Log.i(TAG, String.format("Performance Monitoring setEnabled: %s", enabled));
        // Goes through the library's instance directly rather than the stored field; the setting
        // applies to the whole app.
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enabled);
    }

    public void setMetric(String traceHandle, String metricName, long value) {
        Trace trace = findTraceByHandle(traceHandle);
        if (trace != null) {
            trace.putMetric(metricName, value);
        }
    }

    public void startTrace(String traceName) {
        // A second start under a running name is refused, which keeps the first trace and its
        // metrics intact.
        if (this.traceMap.containsKey(traceName)) {
            Log.e(TAG, String.format("startTrace: Trace with name %s already exists, aborting...", traceName));
            return;
        }

        Trace trace = performance.newTrace(traceName);
        trace.start();

        this.traceMap.put(traceName, trace);
    }

    public void stopTrace(String traceHandle) {
        Trace trace = findTraceByHandle(traceHandle);
        if (trace != null) {
            trace.stop();
            this.traceMap.remove(traceHandle);
        }
    }
}
