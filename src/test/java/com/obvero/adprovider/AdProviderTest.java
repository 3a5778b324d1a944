/*
 * Checks where AdProvider sends each ad event and in what JSON. Loaded, failure and token events
 * are expected as ObjectName.MessageFromNative(json) lines in the log under the Unity tag.
 * Revenue-paid events arrive only as bare JSON through the receiver passed to configure, and an
 * event whose JSON cannot be built reaches neither.
 */
package com.obvero.adprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdProviderTest {
    private final List<String> received = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh provider and an
     * empty list.
     */
    private final AdProvider provider = new AdProvider();

    @Before
    public void setUp() {
        // AdsManager becomes the Unity object name prefixed to every message below.
        provider.configure("AdsManager", received::add);
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void loadedEventReachesTheConfiguredObject() {
        provider.sendInterstitialLoaded("unit-1", "NetA", 0.25f);
        assertEquals(List.of("AdsManager.MessageFromNative({\"name\":\"OnInterstitialLoadedEvent\","
                + "\"adUnitId\":\"unit-1\",\"adNetwork\":\"NetA\",\"revenue\":0.25})"), unityMessages());
        assertTrue(received.isEmpty());
    }

    @Test
    public void revenuePaidGoesToTheCallbackReceiverOnly() {
        provider.notifyInterstitialRevenuePaid("unit-2", "NetB", 1.5f);
        assertEquals(List.of("{\"name\":\"OnInterstitialAdRevenuePaidEvent\",\"adUnitId\":\"unit-2\","
                + "\"adNetwork\":\"NetB\",\"revenue\":1.5}"), received);
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void failureAndTokenEventsCarryOnlyTheirOwnFields() {
        // Each event carries only the keys that were set: failures an errorMessage, token events a
        // token, and none of them a network or revenue.
        provider.sendRewardedVideoFailedToLoad("unit-3", "no fill");
        provider.sendTokenCollected("unit-4", "tok");
        provider.sendTokenFailedToCollect("unit-5", "timeout");
        assertEquals(List.of(
                "AdsManager.MessageFromNative({\"name\":\"OnRewardedAdLoadFailedEvent\",\"adUnitId\":\"unit-3\",\"errorMessage\":\"no fill\"})",
                "AdsManager.MessageFromNative({\"name\":\"OnTokenCollected\",\"adUnitId\":\"unit-4\",\"token\":\"tok\"})",
                "AdsManager.MessageFromNative({\"name\":\"OnTokenFailedToCollect\",\"adUnitId\":\"unit-5\",\"errorMessage\":\"timeout\"})"),
                unityMessages());
    }

    @Test
    public void anEventThatCannotBeMadeJsonIsLoggedNotSent() {
        // The conversion fails on this revenue, so the provider logs under tdssdk and sends
        // nothing.
        provider.sendRewardedVideoRevenuePaid("unit-6", "NetC", Float.NaN);
        assertTrue(unityMessages().isEmpty());
        assertEquals("[TDSSDK][Ads] Error converting to JSON", ShadowLog.getLogsForTag("tdssdk").get(0).msg);
    }
}
