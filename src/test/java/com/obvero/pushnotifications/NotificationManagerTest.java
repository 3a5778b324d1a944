/*
 * Checks the two paths the shared NotificationManager gives an incoming push delivered through
 * PushMessagingService. With the game focused, the message goes to Unity as an OnMessageReceived
 * JSON. In the background, given a launcher activity and the notification permission, it is posted
 * as a notification. Its tap intent opens the launcher and carries the id, channel and custom
 * data, which getLastNotificationIntent later reads back from the current activity. Tokens reach
 * Unity only when FCM hands one over.
 */
package com.obvero.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    private static final String LAUNCHER = "com.example.game.UnityPlayerActivity";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single shared instance; each test sets focus itself before delivering a message, so none
     * relies on the focus state another test left.
     */
    private final NotificationManager manager = NotificationManager.getInstance();
    private PushMessagingService service;

    @Before
    public void setUp() {
        Bundle metaData = new Bundle();
        // Play services code expects the app to declare this meta-data version, so the library's
        // own value is set.
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        app.getApplicationInfo().metaData = metaData;
        // getLastNotificationIntent reads the current activity's intent, so a plain activity is
        // current, as after a normal start.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        service = Robolectric.buildService(PushMessagingService.class).create().get();
    }

    private static RemoteMessage message(boolean withTitle) {
        // As FCM delivers it: the sender and message id beside the data.
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("google.message_id", "msg-1");
        bundle.putString("alert", "Your energy is full");
        bundle.putString("custom", "{\"reward\":5}");
        // Leaving the title out lets a test check that such a message is dropped.
        if (withTitle) {
            bundle.putString("title", "Energy");
        }
        return new RemoteMessage(bundle);
    }

    private void registerLauncher() {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // A launcher activity in the app's own package, which the posted notification's tap intent
        // targets.
        ComponentName launcher = new ComponentName(app.getPackageName(), LAUNCHER);
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(launcher, filter);
    }

    /** The game in the background, allowed to notify: the message becomes a notification. */
    private List<Notification> receiveInBackground(boolean permitted) {
        registerLauncher();
        // Without the permission the same message posts nothing, as
        // nothingIsShownWithoutPermissionOrTitle checks.
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Loss of focus is what turns delivery into a posted notification.
        manager.onApplicationFocus(false);
        service.onMessageReceived(message(true));
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications();
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void focusedGameGetsTheMessageThroughUnity() {
        manager.onApplicationFocus(true);
        service.onMessageReceived(message(true));
        // In the focused path the id is -1 and the channel empty, and the custom string arrives
        // parsed into a nested object rather than as text.
        assertEquals(List.of("NotificationManagerCallbacksBehaviour.OnMessageReceived("
                + "{\"notification_id\":-1,\"channel_id\":\"\",\"data\":{\"reward\":5}})"), unityMessages());
    }

    @Test
    public void backgroundGamePostsANotificationThatOpensTheLauncher() {
        List<Notification> posted = receiveInBackground(true);
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // Title and text come from the message's title and alert keys.
        assertEquals("fcm_fallback_notification_channel", notification.getChannelId());
        assertEquals("Energy", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LAUNCHER, tap.getComponent().getClassName());
        // Posted ids are expected above 10000, unlike the -1 of the focused path, and the custom
        // data stays a string inside the intent.
        assertTrue(tap.getIntExtra("notification_id", 0) > 10000);
        assertEquals("fcm_fallback_notification_channel", tap.getStringExtra("channel_id"));
        assertEquals("{\"reward\":5}", tap.getStringExtra("custom"));
        // Nothing goes to Unity while the notification is posted.
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void gameOpenedFromTheNotificationReadsItBack() {
        Intent tap = shadowOf(receiveInBackground(true).get(0).contentIntent).getSavedIntent();
        assertEquals(LAUNCHER, manager.getLaunchActivityClassName());
        // The current activity was started without notification extras, so there is nothing to
        // read back yet.
        assertNull(manager.getLastNotificationIntent());

        // An activity started from the tap intent becomes current, as when the tap opens the game,
        // and the JSON then carries that intent's id and parsed data.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, tap).setup().get();
        assertEquals("{\"notification_id\":" + tap.getIntExtra("notification_id", 0)
                        + ",\"channel_id\":\"fcm_fallback_notification_channel\",\"data\":{\"reward\":5}}",
                manager.getLastNotificationIntent());

        // An intent carrying id 7 and the channel but no custom extra yields data as an empty
        // object.
        Intent fromServer = new Intent().putExtra("from", "1234567890").putExtra("message_id", "msg-2")
                .putExtra("notification_id", 7).putExtra("channel_id", "fcm_fallback_notification_channel");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, fromServer).setup().get();
        assertEquals("{\"notification_id\":7,\"channel_id\":\"fcm_fallback_notification_channel\",\"data\":{}}",
                manager.getLastNotificationIntent());
    }

    @Test
    public void nothingIsShownWithoutPermissionOrTitle() {
        assertTrue(receiveInBackground(false).isEmpty());

        // Even with focus, a message without a title sends nothing to Unity.
        manager.onApplicationFocus(true);
        service.onMessageReceived(message(false));
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void tokensReachUnityOnlyFromFcm() {
        // Requesting a token sends nothing by itself; only onNewToken from FCM produces the
        // callback, which carries the bare token rather than JSON.
        manager.requestToken();
        assertTrue(unityMessages().isEmpty());

        service.onNewToken("fcm-token");
        assertEquals(List.of("NotificationManagerCallbacksBehaviour.OnTokenReceived(fcm-token)"), unityMessages());
    }
}
