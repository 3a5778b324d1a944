/*
 * Collects install facts for Unity as JSON strings: package install times and location, whether a
 * Play Store details link can be resolved, and Play install referrer details. The first two are
 * synchronous and return null on failure. The referrer path connects to the Install Referrer
 * service and reports once through a callback. All timestamps pass through convertEpochTime, which
 * formats milliseconds as UTC text.
 */
package com.obvero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NativeInstallData {

    private static void logWarning(String message){
        Log.w("tdssdk", "[TDSSDK][InstallData] " + message);
    }

    private static void logError(String message){
        Log.e("tdssdk", "[TDSSDK][InstallData] " + message);
    }

    private static String buildDeviceInstallDataJson(PackageInfo packageInfo){
        // install_location is written as a bare number, while the two times are quoted UTC
        // strings.
        return "{" +
            "\"install_location\":" + packageInfo.installLocation + "," +
            "\"first_install_time\":\"" + convertEpochTime(packageInfo.firstInstallTime) + "\"," +
            "\"last_update_time\":\"" + convertEpochTime(packageInfo.lastUpdateTime) + "\"" +
        "}";
    }

    private static String buildGooglePlayStoreAvailableJson(boolean canConnect){
        // canConnect becomes the quoted string "true" or "false", not a JSON boolean.
        return "{" +
            "\"can_connect\":\"" + canConnect + "\"" +
        "}";
    }

    private static String buildReferrerInstallationDataJson(ReferrerDetails referrerDetails){
        // Only the referrer string goes through JSONObject.quote, which adds the surrounding
        // quotes and escapes its content. The referrer API gives seconds, so each timestamp is
        // multiplied by 1000 before formatting; 90 seconds becomes 90000 ms. install_version is
        // quoted as given, and google_play_instant is appended as a bare boolean.
        return "{" +
            "\"install_referrer\":" + JSONObject.quote(referrerDetails.getInstallReferrer()) + "," +
            "\"referrer_click_timestamp_seconds\":\"" + 
                convertEpochTime(referrerDetails.getReferrerClickTimestampSeconds() * 1000) + "\"," +
            "\"install_begin_timestamp_seconds\":\"" + 
                convertEpochTime(referrerDetails.getInstallBeginTimestampSeconds() * 1000) + "\"," +
            "\"referrer_click_timestamp_server_seconds\":\"" + 
                convertEpochTime(referrerDetails.getReferrerClickTimestampServerSeconds() * 1000) + "\"," +
            "\"install_begin_timestamp_server_seconds\":\"" + 
                convertEpochTime(referrerDetails.getInstallBeginTimestampServerSeconds() * 1000) + "\"," +
            "\"install_version\":\"" + referrerDetails.getInstallVersion() + "\"," +
            "\"google_play_instant\":" + referrerDetails.getGooglePlayInstantParam() +
        "}";
    }

    private static String convertEpochTime(long epochTimeMillis) {
        Date date = new Date(epochTimeMillis);
        // A new formatter per call, pinned to UTC so output does not depend on the device time
        // zone; the pattern gives second precision.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }

    public static String getDeviceInstallData() {
        try {
            Context context = UnityPlayer.currentActivity;
            // Flags 0 request the basic PackageInfo, which already holds the install location and
            // times.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return buildDeviceInstallDataJson(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            logError("Failed to get PackageInfo. Exception: " + e);
            return null;
        }
    }

    public static String getPlayStoreAvailableData(){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // Resolving a Play Store details URI tests whether any activity can handle market
            // links; MATCH_DEFAULT_ONLY limits this to activities that accept the default
            // category.
            i.setData(Uri.parse("market://details?id=com.android.vending"));
            boolean canConnect = (context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null);
            
            return buildGooglePlayStoreAvailableJson(canConnect);
        } catch (Exception e) {
            e.printStackTrace();
            logError("Failed to connect to Play Store. Exception: " + e);
            return null;
        }
    }

    /**
     * The result arrives asynchronously. Every outcome ends the connection. On success the callback
     * gets JSON, and every other outcome passes null.
     */
    public static void requestReferrerInstallData(final InstallReferrerCallback callback)
    {

        InstallReferrerClient referrerClientTemp;
        referrerClientTemp = InstallReferrerClient.newBuilder(UnityPlayer.currentActivity).build();
        
        // A final reference so the anonymous listener below can use the client.
        final InstallReferrerClient referrerClient = referrerClientTemp;
 
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(final int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            // The connection is closed before the callback runs, and the return
                            // skips the shared failure path below.
                            referrerClient.endConnection();
                            callback.onCompleted(buildReferrerInstallationDataJson(response));
                            return;
                        }
                        catch (Exception e)
                        {
                            logError("Failed to get install referrer data after successful response. Exception: "+e);
                        }
                        // A failure while reading details falls through to the null callback.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        logWarning("Failed to get install referrer data - API not available on the current Play Store app.");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        logWarning("Failed to get install referrer data - Connection couldn't be established.");
                        break;
                }

                // Reached after the two listed failure codes, after a failed read on OK, and for
                // any unlisted code, which gets no log; each of them ends the connection and
                // reports null.
                referrerClient.endConnection();
                callback.onCompleted(null);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                logWarning("Failed to get install referrer data - Service disconnected.");
                referrerClient.endConnection();
                callback.onCompleted(null);
            }
        });
    }
}
