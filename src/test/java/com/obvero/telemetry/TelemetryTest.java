/*
 * Exercises the telemetry plug-in under Robolectric by reading back what it writes to the Android
 * log. The performance tests drive the shared AndroidPerformanceWrapper and check the lines that
 * the Trace stub logs under FirebasePerformance on stop. The thermal test points
 * UnityPlayer.currentActivity at a built activity, then changes its shadowed PowerManager status
 * to see what AndroidThermalStatus reports and forwards to a listener.
 */
package com.obvero.telemetry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    /**
     * Gives just the message text of every FirebasePerformance line, in logging order; Robolectric
     * clears ShadowLog between tests, so only this test's traces appear.
     */
    private static List<String> reports() {
        return ShadowLog.getLogsForTag("FirebasePerformance").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * The wrapper is one shared instance, so collection switched off in one test would otherwise
     * stay off for the tests after it.
     */
    @After
    public void enableCollection() {
        AndroidPerformanceWrapper.getInstance().setEnabled(true);
    }

    @Test
    public void stoppedTraceIsReportedWithItsAttributesAndMetrics() {
        AndroidPerformanceWrapper performance = AndroidPerformanceWrapper.getInstance();
        performance.startTrace("level_load");
        performance.setAttribute("level_load", "level", "3");
        performance.setMetric("level_load", "enemies", 12);
        // Advances the Robolectric clock that SystemClock.elapsedRealtime reads, so the Trace stub
        // measures exactly 250 ms between start and stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        performance.stopTrace("level_load");
        assertEquals(List.of("Trace level_load: 250 ms, attributes {level=3}, metrics {enemies=12}"), reports());
    }

    @Test
    public void runningNameIsRefusedAndUnknownNameIgnored() {
        AndroidPerformanceWrapper performance = AndroidPerformanceWrapper.getInstance();
        performance.startTrace("boot");
        performance.setAttribute("boot", "phase", "first");
        // Starting a name that is already running must leave the first trace in place: the only
        // report still carries its phase attribute.
        performance.startTrace("boot");
        performance.stopTrace("unknown");
        performance.stopTrace("boot");
        // Once stopped, the name is no longer running, so this second stop reports nothing more.
        performance.stopTrace("boot");
        // The clock was never advanced, hence 0 ms; the empty metrics map prints as {}.
        assertEquals(List.of("Trace boot: 0 ms, attributes {phase=first}, metrics {}"), reports());
        // findFirst needs the unknown-name warning to be the first WARN under this tag, so the
        // refused start above must log no warning there.
        assertEquals("Trace unknown not found", ShadowLog.getLogsForTag("[TDSSDK][Telemetry]").stream()
                .filter(item -> item.type == Log.WARN).findFirst().get().msg);
    }

    @Test
    public void disabledCollectionReportsNothing() {
        AndroidPerformanceWrapper performance = AndroidPerformanceWrapper.getInstance();
        performance.setEnabled(false);
        performance.startTrace("menu");
        performance.stopTrace("menu");
        assertEquals(List.of(), reports());
    }

    @Test
    public void thermalStatusAndItsChangesReachTheListenerUntilRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // AndroidThermalStatus reads the status set on this shadow, because it is built after
        // currentActivity points at this activity.
        ShadowPowerManager power = shadowOf(activity.getSystemService(PowerManager.class));
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);

        AndroidThermalStatus thermal = new AndroidThermalStatus();
        assertEquals(PowerManager.THERMAL_STATUS_LIGHT, thermal.getThermalStatus());

        List<Integer> changes = new ArrayList<>();
        ThermalStatusListener listener = changes::add;
        thermal.addStatusListener(listener);
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Idling runs any change callbacks posted to the main looper before the listener is
        // removed, so SEVERE arrives and the later NONE does not.
        shadowOf(Looper.getMainLooper()).idle();
        thermal.removeStatusListener(listener);
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PowerManager.THERMAL_STATUS_SEVERE), changes);
    }
}
