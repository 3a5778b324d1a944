/*
 * One long method walks every public entry point in turn on a single activity, so later sections
 * reuse state left by earlier ones, such as the store already known to the package manager. Each
 * call is followed by print, which shows the result together with whatever the call produced
 * elsewhere: callbacks it fired, messages sent to Unity and performance log lines. Some sections
 * swap UnityPlayer.currentActivity for a moment and then restore it, so the sections after them
 * read the original activity again.
 */
package com.obvero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.RemoteMessage;
import com.obvero.adprovider.AdProvider;
import com.obvero.pushnotifications.NotificationManager;
import com.obvero.pushnotifications.PushMessagingService;
import com.obvero.telemetry.AndroidPerformanceWrapper;
import com.obvero.telemetry.AndroidThermalStatus;
import com.renlarix.sdk.ad.rendering.splashad.RequestTransitionCompletion;
import com.renlarix.sdk.ad.rendering.splashad.RequestTransitionEmptyAction;
import com.renlarix.sdk.ad.rendering.splashad.SplashAdController;
import com.unity3d.player.UnityPlayer;

import io.bidmachine.rendering.internal.controller.AdElementTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does Unity's part, under Robolectric: sets UnityPlayer.currentActivity and the device state
 * that the plug-in reads, calls each of its public entry points, and prints what comes back.
 * Run it with the README's example command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** What the callbacks that Unity hands in (through AndroidJavaProxy) receive, printed with the call. */
    private static final List<String> callbacks = new ArrayList<>();

    /**
     * Prints the call, then the callbacks fired since the last print, then log lines under the
     * Unity and FirebasePerformance tags, where messages to Unity and trace output land. Clearing
     * both afterwards keeps each block to the output of one call.
     */
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
        callbacks.forEach(line -> System.out.println("    " + line));
        callbacks.clear();
        ShadowLog.getLogsForTag("Unity").forEach(item -> System.out.println("    UnitySendMessage " + item.msg));
        ShadowLog.getLogsForTag("FirebasePerformance").forEach(item -> System.out.println("    " + item.msg));
        ShadowLog.clear();
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        String game = activity.getPackageName();

        // Amazon advertising id
        org.robolectric.shadows.ShadowBuild.setManufacturer("Amazon");
        // An id comes back only with this manufacturer, the stored id and a limit flag of 0, as
        // DeviceDataTest checks.
        Settings.Secure.putInt(activity.getContentResolver(), "limit_ad_tracking", 0);
        Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "amzn-1234");
        print("AmazonAdIdHelper.isAmazonManufacturer()", AmazonAdIdHelper.isAmazonManufacturer());
        print("AmazonAdIdHelper.getAdvertisementId()", AmazonAdIdHelper.getAdvertisementId());

        // Haptics
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // Only the vibrator flag is set here, so hasAmplitudeControl prints the shadow's default.
        vibrator.setHasVibrator(true);
        HapticHelper haptics = new HapticHelper();
        print("hasVibrator", haptics.hasVibrator(activity));
        print("hasAmplitudeControl", haptics.hasAmplitudeControl(activity));
        // Four timings with four amplitudes; the returned id, 1 for a first shape, is what
        // triggerShape needs.
        int shape = haptics.registerShape(new long[] {0, 40, 60, 40}, new int[] {0, 255, 0, 128});
        print("registerShape", shape);
        haptics.triggerShape(shape);
        print("triggerShape(" + shape + ") vibrates", Arrays.toString(vibrator.getPattern()));
        // Null amplitudes are accepted for raw timings, as they are for shapes.
        haptics.triggerRaw(new long[] {30, 30}, null);
        print("triggerRaw vibrates", Arrays.toString(vibrator.getPattern()));
        haptics.trigger(9);
        print("trigger(9) vibrates ms", vibrator.getMilliseconds());
        haptics.trigger(1);
        // The decor view is the window's root view, where DeviceDataTest also reads the feedback a
        // preset performs.
        print("trigger(1) haptic feedback", shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        haptics.stopVibrating();
        print("stopVibrating cancelled", vibrator.isCancelled());
        print("GetManufacturer", haptics.GetManufacturer());

        // Carrier data
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The telephony feature was declared just above; without it the carrier call would print
        // null.
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperatorName("Example Mobile");
        shadowOf(telephony).setSimOperatorName("Example SIM");
        shadowOf(telephony).setDataState(TelephonyManager.DATA_CONNECTED);
        print("NativeCarrierData.getCarrierData()", NativeCarrierData.getCarrierData());

        // Device install data
        PackageInfo self = packageManager.getInternalMutablePackageInfo(game);
        // The install location stays at its default, and the update comes 2,678,400,000 ms,
        // exactly 31 days, after the first install.
        self.firstInstallTime = 1_735_689_600_000L;
        self.lastUpdateTime = 1_738_368_000_000L;
        print("NativeInstallData.getDeviceInstallData()", NativeInstallData.getDeviceInstallData());

        // Play Store reachable, and install referrer, from a device with the Play Store
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        packageManager.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // A market link now resolves, so the reachability JSON reads true.
        packageManager.addIntentFilterForActivity(store, market);
        print("NativeInstallData.getPlayStoreAvailableData()", NativeInstallData.getPlayStoreAvailableData());

        // Registering the store activity above already put the store package in place, so it is
        // edited here rather than installed as in DeviceDataTest.
        packageManager.getInternalMutablePackageInfo("com.android.vending").setLongVersionCode(80837300);
        ComponentName referrerService = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packageManager.addServiceIfNotPresent(referrerService);
        packageManager.addIntentFilterForService(referrerService,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        GetInstallReferrerService referrer = new GetInstallReferrerService();
        // The click is at 1_735_689_000 s and install begin 100 s later; each server time is one
        // second after its device time, and the install is not instant.
        referrer.record(game, "utm_source=example&utm_medium=cpc", 1_735_689_000L, 1_735_689_100L,
                1_735_689_001L, 1_735_689_101L, "1.0.0", false);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(referrerService, referrer);
        shadowOf(activity.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // The result arrives only through this callback, so it is queued in callbacks and shows up
        // under the print below, whose own result is empty.
        NativeInstallData.requestReferrerInstallData(data -> callbacks.add("InstallReferrerCallback.onCompleted " + data));
        // Runs the bind and its connection callback, which wait on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        print("NativeInstallData.requestReferrerInstallData", "");

        // Install source
        packageManager.setInstallSourceInfo(game, "com.android.vending", "com.android.vending");
        // The same package both initiated and performed the install, and the originating one stays
        // unset.
        print("NativeInstallSourceData.getInstallSourceData()", NativeInstallSourceData.getInstallSourceData());

        // Ad events
        AdProvider ads = new AdProvider();
        // Events go out either as messages to the named Unity object or through this receiver.
        // AdProviderTest shows loaded and failure events taking the first path and revenue-paid
        // events the second.
        ads.configure("AdsManager", message -> callbacks.add("CallbackReceiver.Notify " + message));
        ads.sendInterstitialLoaded("inter-1", "ExampleNetwork", 0.02f);
        print("sendInterstitialLoaded", "");
        ads.notifyInterstitialRevenuePaid("inter-1", "ExampleNetwork", 0.02f);
        print("notifyInterstitialRevenuePaid", "");
        ads.sendRewardedVideoFailedToLoad("reward-1", "no fill");
        print("sendRewardedVideoFailedToLoad", "");
        // Prints as a Unity message whose JSON carries the token key last.
        ads.sendTokenCollected("reward-1", "bid-token");
        print("sendTokenCollected", "");

        // Push notifications: FCM hands messages and tokens to the plug-in's service
        Bundle metaData = new Bundle();
        // Play services code expects the app to declare this meta-data version, so the library's
        // own code is declared, as NotificationManagerTest also does.
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        activity.getApplicationInfo().metaData = metaData;
        NotificationManager push = NotificationManager.getInstance();
        // Built and created through Robolectric, so the service is attached to the application it
        // hands on with each message.
        PushMessagingService fcm = Robolectric.buildService(PushMessagingService.class).create().get();
        // Laid out as FCM delivers data: the sender and message id beside the title, the alert
        // text and a custom JSON string.
        Bundle delivered = new Bundle();
        delivered.putString("from", "1234567890");
        delivered.putString("google.message_id", "m-1");
        delivered.putString("title", "Daily reward");
        delivered.putString("alert", "Come back for 50 coins");
        delivered.putString("custom", "{\"coins\":50}");
        RemoteMessage remote = new RemoteMessage(delivered);
        // With focus, the message goes to Unity as OnMessageReceived with id -1, an empty channel
        // and the custom data as an object, and nothing is posted.
        push.onApplicationFocus(true);
        fcm.onMessageReceived(remote);
        print("focused: onMessageReceived", "");

        ComponentName launcher = new ComponentName(game, "com.unity3d.player.UnityPlayerActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, main);
        // Posting needs the notification permission, and the posted tap then opens the launcher
        // declared just above.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push.onApplicationFocus(false);
        fcm.onMessageReceived(remote);
        // The focused delivery posted nothing, so the first notification is this one.
        Notification posted = shadowOf(activity.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().get(0);
        // Title and text come from the message's title and alert, on the
        // fcm_fallback_notification_channel channel.
        print("unfocused: notification posted", posted.getChannelId() + " \""
                + posted.extras.getString(Notification.EXTRA_TITLE) + "\" \""
                + posted.extras.getString(Notification.EXTRA_TEXT) + "\"");
        print("getLaunchActivityClassName()", push.getLaunchActivityClassName());
        // The current activity was started without notification extras, so this prints null.
        print("getLastNotificationIntent() on a plain start", push.getLastNotificationIntent());
        // An activity started from the notification's saved tap intent becomes current, as when
        // the tap opens the game, so the next call reads the id, channel and data back from it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class,
                shadowOf(posted.contentIntent).getSavedIntent()).setup().get();
        print("getLastNotificationIntent() after the tap", push.getLastNotificationIntent());
        // Restored so that the sections below read the original activity again.
        UnityPlayer.currentActivity = activity;

        // Requesting alone sends nothing to Unity; a token reaches it only when FCM calls
        // onNewToken, below.
        push.requestToken();
        print("requestToken() without Play services", "");
        // Prints as a Unity OnTokenReceived message carrying the raw token, not JSON.
        fcm.onNewToken("new-fcm-token");
        print("FCM onNewToken", "");

        // Performance traces
        AndroidPerformanceWrapper performance = AndroidPerformanceWrapper.getInstance();
        performance.startTrace("level_load");
        performance.setAttribute("level_load", "level", "7");
        performance.setMetric("level_load", "assets", 42);
        // Advances the main looper clock by 320 ms between start and stop, so the trace spans a
        // measurable time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(320));
        performance.stopTrace("level_load");
        print("startTrace/setAttribute/setMetric/stopTrace", "");
        // Called after the print, so any log line it writes appears under the next call's output.
        performance.setEnabled(false);

        // Thermal status
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        // LIGHT was set just above, before any listener exists, and getThermalStatus reads it
        // directly.
        AndroidThermalStatus thermal = new AndroidThermalStatus();
        print("getThermalStatus()", thermal.getThermalStatus());
        thermal.addStatusListener(status -> callbacks.add("ThermalStatusListener.onThermalStatusChanged " + status));
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // Idling the main looper lets any status callback queued there run before the print.
        shadowOf(Looper.getMainLooper()).idle();
        print("addStatusListener, then the device heats up", "");

        // Splash ad transition
        FrameLayout splash = new FrameLayout(activity);
        ImageView placeholder = new ImageView(activity);
        WebView webView = new WebView(activity);
        // The web view starts hidden and is added before the placeholder, giving two children
        // whose count and visibility the prints compare after each action.
        webView.setVisibility(android.view.View.INVISIBLE);
        splash.addView(webView);
        splash.addView(placeholder);
        // A Kotlin object, reached from Java through its INSTANCE field.
        RequestTransitionEmptyAction.INSTANCE.invoke();
        print("RequestTransitionEmptyAction children", splash.getChildCount());
        new RequestTransitionCompletion(placeholder, new SplashAdController(webView)).invoke();
        print("RequestTransitionCompletion web view visible, children",
                (webView.getVisibility() == android.view.View.VISIBLE) + ", " + splash.getChildCount());

        // Ad element task
        new AdElementTask(() -> callbacks.add("AdElement.execute()")).run();
        print("AdElementTask.run()", "");
        // An element that throws does not end the run; the exception goes to the log under tag
        // ErrorLogger instead.
        new AdElementTask(() -> {
            throw new IllegalStateException("element failed");
        }).run();
        // The ErrorLogger line is read while the argument is built, before print clears the log,
        // and its throwable carries the element's message.
        print("AdElementTask.run() on a failing element logged",
                ShadowLog.getLogsForTag("ErrorLogger").get(0).throwable.getMessage());
    }
}
