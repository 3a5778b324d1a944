/*
 * Exposes Android's device thermal status and thermal-change callbacks, which exist only from
 * Android 10 (API 29); on older versions each method logs a warning and does nothing or returns
 * -1. The constructor obtains the PowerManager from the Unity activity's application context. The
 * listener methods register at most one wrapper object with that manager, and the wrapper forwards
 * each status change to the ThermalStatusListener it holds.
 */
package com.obvero.telemetry;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidThermalStatus {
    private PowerManager powerManager;
    private ThermalStatusListenerWrapper thermalListenerWrapper;
    private final static String TAG = "[TDSSDK][Telemetry]";
    
    public AndroidThermalStatus() {
        this.powerManager = null;
        this.thermalListenerWrapper = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "ThermalStatus API not supported on this Android version.");
            return;
        }

        // On API 29 and later, construction requires UnityPlayer.currentActivity to exist.
        this.powerManager = (PowerManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    }

    public void addStatusListener(ThermalStatusListener thermalListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "ThermalStatus API not supported on this Android version.");
            return;
        }

        if (this.powerManager == null) {
            Log.w(TAG, "Adding Thermal Status Listener: powerManager is null, abort...");
            return;
        }
        try {
            // A wrapper is created only when none exists, so a later call with a different
            // listener re-registers the existing wrapper and keeps forwarding to the first
            // listener. The catch treats IllegalArgumentException as a wrapper that is already
            // registered.
            if (this.thermalListenerWrapper == null) {
                this.thermalListenerWrapper = new ThermalStatusListenerWrapper(thermalListener);
            }
            this.powerManager.addThermalStatusListener(this.thermalListenerWrapper);
        } catch (IllegalArgumentException exc) {
            Log.d(TAG, "ThermalStatusListener was already registered");
        }
    }

    /**
     * Returns PowerManager's status constant, from 0 for none up to 6 for shutdown, or -1, which
     * matches none of them, when the API or the manager is unavailable.
     */
    public int getThermalStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "ThermalStatus API not supported on this Android version.");
            return -1;
        }

        if (powerManager == null) {
            Log.w(TAG, "Retrieving ThermalStatus: powerManager is null, abort...");
            return -1;
        }
        return powerManager.getCurrentThermalStatus();
    }

    /**
     * The argument is not used: the single stored wrapper is unregistered and cleared, so the next
     * add call wraps whichever listener it is given.
     */
    public void removeStatusListener(ThermalStatusListener thermalListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.w(TAG, "ThermalStatus API not supported on this Android version.");
            return;
        }

        if (powerManager == null || this.thermalListenerWrapper == null) {
            Log.w(TAG, "Removing ThermalStatusListener: powerManager or wrapper is null, abort...");
            return;
        }

        try {
            this.powerManager.removeThermalStatusListener(this.thermalListenerWrapper);
            // Cleared only after a successful removal, so a failed removal leaves the wrapper in
            // place.
            this.thermalListenerWrapper = null;
        } catch (IllegalArgumentException exc) {
            Log.d(TAG, "ThermalStatusListener was not previously registered");
        }
    }

    /**
     * Adapts the platform callback to the app's listener type; an instance is only created on the
     * API 29+ path inside addStatusListener.
     */
    private class ThermalStatusListenerWrapper implements PowerManager.OnThermalStatusChangedListener {
        private final ThermalStatusListener listener;

        ThermalStatusListenerWrapper(ThermalStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void onThermalStatusChanged(int status) {
            this.listener.onThermalStatusChanged(status);
        }

    }
}
