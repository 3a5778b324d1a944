/*
 * Shows Firebase Cloud Messaging data messages as Android notifications, or forwards them to a
 * Unity GameObject, and reports the FCM registration token and the launch-notification payload to
 * Unity. onMessageReceived is the entry point: it stores the Context that the notification, icon
 * and launch-activity lookups later use, so those paths depend on it having run first. When no
 * Unity activity exists or the game is unfocused, sendNotification builds a notification whose tap
 * intent carries the message extras, which getLastNotificationIntent later reads back from the
 * activity's intent. Results reach Unity as JSON strings sent through UnitySendMessage to one
 * fixed GameObject name.
 */
package com.obvero.pushnotifications;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Random;

public class NotificationManager {
    /**
     * Created lazily by getInstance; this one object holds the focus flag, the context and the
     * cached activity name for all callers.
     */
    private static NotificationManager instance;
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final String NOTIFICATION_CHANNEL_ID = "fcm_fallback_notification_channel";
    private static final String NOTIFICATION_CHANNEL_NAME = "Miscellaneous";
    private static final String UNITY_GO_NAME = "NotificationManagerCallbacksBehaviour";
    /**
     * Starts false, so until onApplicationFocus(true) arrives every message goes to the system
     * tray rather than to Unity.
     */
    private boolean isFocused;
    private Random random = new Random();
    /**
     * Cached result of getLaunchActivityClassName; it stays null while the lookup fails, so the
     * lookup is retried on each call.
     */
    private String launchActivityClassName = null;
    /**
     * Set only by onMessageReceived, and dereferenced by the notification helpers and by
     * getLaunchActivityClassName.
     */
    private Context currentContext;

    /**
     * Builds the tap action that reopens the app's launcher activity with the message data. It
     * returns null when that activity cannot be resolved, which makes sendNotification skip the
     * notification.
     */
    private PendingIntent createPendingIntent(RemoteMessage remoteMessage, int notificationId) {
        String activityClassName = getLaunchActivityClassName();
        if (activityClassName == null) {
            Log.e("tdssdk",
                    "[TDSSDK][PushNotifications] Failed to get launchActivity class name");
            return null;
        }

        Intent intent = new Intent().setClassName(currentContext.getPackageName(), activityClassName);
        // The RemoteMessage extras include the sender and the message id, and
        // getLastNotificationIntent needs both before it reports anything.
        intent.putExtras(remoteMessage.toIntent());
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("channel_id", NOTIFICATION_CHANNEL_ID);
        // Brings an existing instance of the activity to the front instead of stacking a new one
        // on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Android 12 and later require an explicit mutability flag; UPDATE_CURRENT refreshes the
        // extras if a PendingIntent with the same request code already exists.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Using the notification id as the request code keeps each notification's PendingIntent
        // distinct, so tapping one opens the app with that notification's own extras.
        return PendingIntent.getActivity(currentContext.getApplicationContext(), notificationId, intent, pendingFlags);
    }

    /**
     * Returns null when the name resolves to no drawable or when decoding throws; errors are
     * swallowed so that a bad icon name never stops a notification.
     */
    private Bitmap getBitmapFromResourceName(String resourceName) {
        Bitmap bitmap = null;
        try {
            int id = getResourceIcon(resourceName);
            if (id != 0) {
                bitmap = BitmapFactory.decodeResource(currentContext.getResources(), id);
            }
        } catch (Throwable exception) {
        }
        return bitmap;
    }

    private int getDrawableId(String resourceName) {
        return currentContext.getResources().getIdentifier(resourceName, "drawable", currentContext.getPackageName());
    }

    public static NotificationManager getInstance() {
        if (instance == null)
            instance = new NotificationManager();

        return instance;
    }

    /**
     * The large icon is optional. With no "licon" key there is none; a name that fails to load
     * falls back to ic_stat_default_large, which may also be missing and yield null.
     */
    private Bitmap getLargeIcon(Map<String, String> data) {
        if (!data.containsKey("licon"))
            return null;
        Bitmap bitmap = getBitmapFromResourceName(data.get("licon"));
        if (bitmap == null) {
            bitmap = getBitmapFromResourceName("ic_stat_default_large");
        }
        return bitmap;
    }

    /**
     * nextInt(10000) yields 0..9999, so ids fall in 10001..20000; for example, 4242 gives 14243.
     * Two messages can draw the same id, and the later notify then replaces the earlier
     * notification.
     */
    private int getRandomNotificationId() {
        return random.nextInt(10000) + 10001;
    }

    /**
     * Resolves a drawable by name, first in the app's own package and then through a field of
     * Unity's R.drawable class found by reflection. 0 means not found, the same value
     * getIdentifier returns on a miss.
     */
    private int getResourceIcon(String resourceName) {
        if (resourceName == null) {
            return 0;
        }
        resourceName = resourceName.trim();
        if (!isValidResourceName(resourceName)) {
            return 0;
        }
        int id = getDrawableId(resourceName);
        if (id != 0) {
            return id;
        }
        try {
            java.lang.reflect.Field idField = R.drawable.class.getField(resourceName);
            return idField.getInt(null);
        } catch (Throwable exception) {
            return 0;
        }
    }

    private int getSmallIcon() {
        // Falls back to the application's launcher icon because a notification needs a non-zero
        // small icon.
        int smallIcon = getResourceIcon("ic_stat_default_small");
        if (smallIcon == 0) {
            smallIcon = currentContext.getApplicationInfo().icon;
        }
        return smallIcon;
    }

    private boolean isValidResourceName(String resourceName) {
        return resourceName != null && !resourceName.matches("^[0-9]");
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        // Posting stops silently when notification permission is not granted; no permission
        // request is made here.
        if (ContextCompat.checkSelfPermission(currentContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(currentContext);
        // The channel is created only once, and later messages reuse it.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(NOTIFICATION_CHANNEL_NAME).build());
        }
        int notificationId = getRandomNotificationId();
        // Data elements should always be strings
        Map<String, String> data = remoteMessage.getData();
        // "title" is always present here because onMessageReceived filters on it; "alert" may be
        // absent, which gives a notification with no body text.
        String title = data.get("title");
        String message = data.get("alert");
        int smallIcon = getSmallIcon();
        Bitmap largeIcon = getLargeIcon(data);

        PendingIntent pendingIntent = createPendingIntent(remoteMessage, notificationId);
        if (pendingIntent == null) {
            return;
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(currentContext, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setSmallIcon(smallIcon)
                .setContentIntent(pendingIntent);


        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Builds JSON describing the notification that launched the current activity. It returns null
     * when the intent has no extras, no sender, or no message id under google.message_id or the
     * message_id fallback.
     */
    public String getLastNotificationIntent() {
        Bundle extras = UnityPlayer.currentActivity.getIntent().getExtras();
        if (extras == null) {
            return null;
        }

        String from = extras.getString(EXTRA_FROM);
        String msgId = extras.getString(EXTRA_MESSAGE_ID_KEY);
        if (msgId == null) {
            msgId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
        }
        // Reads 0 when the intent was not built by createPendingIntent.
        int notificationId = extras.getInt("notification_id");
        String channelId = extras.getString("channel_id");

        if (msgId == null || from == null) {
            return null;
        }

        // The "custom" string is inserted unquoted, so it must already be JSON text, and "{}" is
        // used when it is absent. For example, custom {"a":1} with id 14243 gives
        // {"notification_id":14243,"channel_id":"fcm_fallback_notification_channel","data":{"a":1}}.
        String data = extras.containsKey("custom") ? extras.getString("custom") : "{}";

        return String.format("{\"notification_id\":%s,\"channel_id\":\"%s\",\"data\":%s}", notificationId, channelId, data);
    }

    /**
     * Resolves the activity that the launcher starts for this package and caches its class name.
     */
    public String getLaunchActivityClassName() {
        if (this.launchActivityClassName != null) {
            return this.launchActivityClassName;
        }

        PackageManager manager = currentContext.getPackageManager();
        Intent launchIntent = manager.getLaunchIntentForPackage(currentContext.getPackageName());

        if (launchIntent == null) {
            return this.launchActivityClassName;
        }

        ResolveInfo info = manager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null && info.activityInfo != null) {
            this.launchActivityClassName = info.activityInfo.name;
        }

        return this.launchActivityClassName;
    }

    public void onApplicationFocus(boolean focusStatus) {
        this.isFocused = focusStatus;
    }

    public void onMessageReceived(RemoteMessage remoteMessage, Context context) {
        // Messages without a "title" data key are dropped entirely, before the context is even
        // stored.
        if (!remoteMessage.getData().containsKey("title")) {
            return;
        }

        this.currentContext = context;

        // Unity gets the message directly only while an activity exists and the game has reported
        // focus. The id -1 and the empty channel tell Unity that no notification was shown.
        if (UnityPlayer.currentActivity == null || !this.isFocused) {
            sendNotification(remoteMessage);
        } else {
            Map<String, String> unityData = remoteMessage.getData();

            UnityPlayer.UnitySendMessage(UNITY_GO_NAME, "OnMessageReceived", String.format("{\"notification_id\":%s,\"channel_id\":\"%s\",\"data\":%s}", -1, "", unityData.containsKey("custom") ? unityData.get("custom") : "{}"));
        }
    }

    public void onTokenReceived(String token) {
        UnityPlayer.UnitySendMessage(UNITY_GO_NAME, "OnTokenReceived", token);
    }

    /**
     * Needs UnityPlayer.currentActivity. If Google Play services are unavailable, the only result
     * is a log line, and Unity receives neither token callback.
     */
    public void requestToken() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                != ConnectionResult.SUCCESS) {
            Log.e("tdssdk",
                    "[TDSSDK][PushNotifications] Google services unavailable, skipping request token operation");
            return;
        }

        // The token arrives asynchronously: success goes to OnTokenReceived, and failure goes to
        // OnTokenFailedToReceive with an empty payload.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.e("tdssdk", "[TDSSDK][PushNotifications] Fetching FCM registration token failed", task.getException());
                    UnityPlayer.UnitySendMessage(UNITY_GO_NAME, "OnTokenFailedToReceive", "");
                    return;
                }
                String token = task.getResult();
                onTokenReceived(token);
            }
        });
    }
}
