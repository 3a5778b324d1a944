/*
 * Has a single method, so UnityHostExample implements it with a lambda that records each status.
 */
package com.obvero.telemetry;

/**
 * Unity hands this in through AndroidJavaProxy to receive each thermal status change.
 */
public interface ThermalStatusListener {
    void onThermalStatusChanged(int status);
}
