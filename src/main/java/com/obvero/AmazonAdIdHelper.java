/*
 * Reads the device advertising ID from secure settings on Amazon-made devices, for calls from
 * Unity. The manufacturer check gates the lookup, and any failure yields null.
 */
package com.obvero;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AmazonAdIdHelper {
    
    static String LogTag = "AmazonAdIdHelper";

    public static boolean isAmazonManufacturer() {
        // Case-insensitive match on the build manufacturer, so "Amazon" and "amazon" both pass.
        return Build.MANUFACTURER.toLowerCase().equals("amazon");
    }


    public static String getAdvertisementId() {
        try {
            if (!isAmazonManufacturer())
                return null;

            ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
            //Any non-zero value means "limit ad tracking" is enabled.
            boolean isUserAdTrackingDisallowed = (Settings.Secure.getInt(cr, "limit_ad_tracking") != 0);
            // When tracking is limited the ID is never read, so the method returns null; a missing
            // setting makes getInt throw, which the catch also turns into null.
            String advertisingId = isUserAdTrackingDisallowed ? null : Settings.Secure.getString(cr, "advertising_id");
            if (isUserAdTrackingDisallowed)
                Log.w(LogTag, "User tracking for ads is not allowed");

            Log.i(LogTag, String.format("Advertising Id = %s", advertisingId));
            return advertisingId;
        } catch (Exception e) {
            Log.e(LogTag, "Exception when trying to get AdId, e: " + e);
            return null;
        }
    }
    
}
