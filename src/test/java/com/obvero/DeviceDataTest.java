/*
 * Drives the plug-in's static device-data entry points under Robolectric and checks the exact
 * strings they return. setUp gives every test a fresh activity, published as
 * UnityPlayer.currentActivity, and a handle on its shadow package manager. Each test then plants
 * system settings, shadow service state or package records before it calls the helper it checks.
 * The referrer tests also register a store referrer service and idle the main looper, because that
 * result arrives through a callback rather than as a return value.
 */
package com.obvero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    /**
     * Class name of the store component that the referrer tests declare and bind to.
     */
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private Activity activity;
    private ShadowPackageManager packageManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Most helpers called below take no Context, so the activity must be published here before
        // any of them runs.
        UnityPlayer.currentActivity = activity;
        packageManager = shadowOf(activity.getPackageManager());
    }

    @Test
    public void amazonAdvertisingIdComesFromSecureSettingsUnlessLimitedOrElsewhere() {
        ContentResolver resolver = activity.getContentResolver();
        Settings.Secure.putString(resolver, "advertising_id", "amazon-ad-id");
        // An id needs both values: the stored advertising_id and a limit_ad_tracking flag of 0.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);

        ShadowBuild.setManufacturer("Amazon");
        assertTrue(AmazonAdIdHelper.isAmazonManufacturer());
        assertEquals("amazon-ad-id", AmazonAdIdHelper.getAdvertisementId());

        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        // A flag of 1 hides the id even though the setting still holds it.
        assertNull(AmazonAdIdHelper.getAdvertisementId());

        // The flag goes back to 0 first, so the null below can only come from the manufacturer
        // check.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        ShadowBuild.setManufacturer("Google");
        assertFalse(AmazonAdIdHelper.isAmazonManufacturer());
        assertNull(AmazonAdIdHelper.getAdvertisementId());
    }

    @Test
    public void hapticsVibrateShapesPresetsAndStop() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        vibrator.setHasVibrator(true);
        vibrator.setHasAmplitudeControl(true);
        HapticHelper haptics = new HapticHelper();
        assertTrue(haptics.hasVibrator(activity));
        assertTrue(haptics.hasAmplitudeControl(activity));
        // A null Context yields false rather than an exception.
        assertFalse(haptics.hasVibrator(null));

        // Shape ids start at 1 and rise by one per registration, and amplitudes may be null, as
        // the second shape shows.
        assertEquals(1, haptics.registerShape(new long[] {0, 50}, new int[] {0, 255}));
        assertEquals(2, haptics.registerShape(new long[] {0, 70, 30}, null));
        haptics.triggerShape(2);
        assertArrayEquals(new long[] {0, 70, 30}, vibrator.getPattern());
        // Ids 3 and 0 were never registered, so both calls leave the vibrator's pattern as shape 2
        // set it.
        haptics.triggerShape(3);
        haptics.triggerShape(0);
        assertArrayEquals(new long[] {0, 70, 30}, vibrator.getPattern());

        // Raw timings and amplitudes play without any registration; the shadow keeps only the
        // timings as its pattern.
        haptics.triggerRaw(new long[] {10, 20}, new int[] {100, 200});
        assertArrayEquals(new long[] {10, 20}, vibrator.getPattern());

        // A preset plays a predefined effect, which has no fixed length, unlike the default one-shot.
        haptics.trigger(3);
        assertEquals(-1, vibrator.getMilliseconds());
        haptics.trigger(4);
        // Preset 4 goes through the view system rather than the vibrator, so it is checked on the
        // window's root view.
        View root = activity.findViewById(android.R.id.content).getRootView();
        assertEquals(HapticFeedbackConstants.REJECT, shadowOf(root).lastHapticFeedbackPerformed());
        // 42 falls back to a plain one-shot of 100 ms.
        haptics.trigger(42);
        assertEquals(100, vibrator.getMilliseconds());

        haptics.stopVibrating();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void carrierDataIsJsonWithTelephonyAndNullWithout() {
        // With telephony declared, the JSON carries both operator names and the data state as a
        // string: DATA_CONNECTED is 2, giving "2".
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Net One");
        shadowOf(telephony).setSimOperatorName("Sim Two");
        shadowOf(telephony).setDataState(TelephonyManager.DATA_CONNECTED);
        assertEquals("{\"networkOperatorName\":\"Net One\",\"simOperatorName\":\"Sim Two\",\"dataState\":\"2\"}",
                NativeCarrierData.getCarrierData());

        // Once the feature is off, the helper returns null instead of a JSON object.
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertNull(NativeCarrierData.getCarrierData());
    }

    @Test
    public void deviceInstallDataGivesLocationAndUtcTimes() {
        PackageInfo info = packageManager.getInternalMutablePackageInfo(activity.getPackageName());
        // PREFER_EXTERNAL has the value 2, which the JSON gives as a bare number, unlike the
        // quoted carrier data state.
        info.installLocation = PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL;
        info.firstInstallTime = 1_700_000_000_000L;
        // This is exactly 86,400,000 ms after the first install, so the two expected strings show
        // the same clock time one day apart, both formatted in UTC.
        info.lastUpdateTime = 1_700_086_400_000L;
        assertEquals("{\"install_location\":2,\"first_install_time\":\"2023-11-14 22:13:20\","
                + "\"last_update_time\":\"2023-11-15 22:13:20\"}", NativeInstallData.getDeviceInstallData());
    }

    @Test
    public void playStoreIsReachableOnlyWhenAMarketLinkResolves() {
        // With no activity that handles a market link, can_connect is the string false.
        assertEquals("{\"can_connect\":\"false\"}", NativeInstallData.getPlayStoreAvailableData());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        packageManager.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        // An ACTION_VIEW filter with the default category and the market scheme is enough for the
        // link to resolve, and the answer flips to true.
        packageManager.addIntentFilterForActivity(store, filter);
        assertEquals("{\"can_connect\":\"true\"}", NativeInstallData.getPlayStoreAvailableData());
    }

    @Test
    public void installSourceDataNamesThePackages() {
        packageManager.setInstallSourceInfo(activity.getPackageName(), "com.initiator", "com.android.vending");
        // The originating package was never set, so it appears as the string null rather than as a
        // JSON null.
        assertEquals("{\"initiatingPackageName\":\"com.initiator\",\"installingPackageName\":\"com.android.vending\","
                + "\"originatingPackageName\":\"null\"}", NativeInstallSourceData.getInstallSourceData());
    }

    @Test
    public void installReferrerComesFromThePlayStoreService() {
        GetInstallReferrerService service = installPlayStore();
        // The referrer holds a quote and a backslash, so the expected JSON shows each of them
        // escaped with a backslash.
        service.record(activity.getPackageName(), "utm_source=test&utm_term=\"a\\b\"", 1_700_000_000L, 1_700_000_060L,
                1_700_000_001L, 1_700_000_061L, "1.2.3", true);

        List<String> results = requestReferrer();
        assertEquals(1, results.size());
        // The second values are formatted like the millisecond ones: install begin, 60 s after the
        // click, reads one minute later, and each server time reads one second after its device
        // time. google_play_instant stays a JSON boolean.
        assertEquals("{\"install_referrer\":\"utm_source=test&utm_term=\\\"a\\\\b\\\"\","
                + "\"referrer_click_timestamp_seconds\":\"2023-11-14 22:13:20\","
                + "\"install_begin_timestamp_seconds\":\"2023-11-14 22:14:20\","
                + "\"referrer_click_timestamp_server_seconds\":\"2023-11-14 22:13:21\","
                + "\"install_begin_timestamp_server_seconds\":\"2023-11-14 22:14:21\","
                + "\"install_version\":\"1.2.3\",\"google_play_instant\":true}", results.get(0));

        // Once the details are read, the store service is let go.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void installReferrerWithoutThePlayStoreCallsBackWithNull() {
        // With no store service registered, the callback still fires exactly once, with null
        // instead of JSON.
        List<String> results = requestReferrer();
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    private GetInstallReferrerService installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        packageManager.installPackage(store);
        ComponentName component = new ComponentName("com.android.vending", SERVICE);
        packageManager.addServiceIfNotPresent(component);
        // The bind intent resolves through this action filter to the component declared above.
        packageManager.addIntentFilterForService(component,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        GetInstallReferrerService service = new GetInstallReferrerService();
        // Any bind to that component now connects to this service object, and the details recorded
        // on it are what the plug-in reports.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(component, service);
        // As on a device, unbinding reports no disconnect.
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    private List<String> requestReferrer() {
        List<String> results = new ArrayList<>();
        // The callback only appends, so results shows both how many times it fired and with what.
        NativeInstallData.requestReferrerInstallData(results::add);
        // Binding and the connection callback run as main-looper tasks, and idling runs them
        // before the results are returned.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }
}
