/*
 * Returns basic mobile carrier details as a JSON string for Unity, or null when the device has no
 * telephony feature.
 */
package com.obvero;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeCarrierData {

    private static void logWarning(String message){
        Log.w("tdssdk", "[TDSSDK][CarrierData] " + message);
    }

    private static String buildCarrierDataJson(TelephonyManager telephonyManager){
        // Values are concatenated into the JSON text as returned; dataState is the
        // TelephonyManager integer code written as a JSON string, for example "2".
        return "{" +
            "\"networkOperatorName\":\"" + telephonyManager.getNetworkOperatorName() + "\"," +
            "\"simOperatorName\":\"" + telephonyManager.getSimOperatorName() + "\"," +
            "\"dataState\":\"" + telephonyManager.getDataState() + "\"" +
            "}";
    }

    public static String getCarrierData() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        
        // The feature check comes first, so devices without telephony log a warning and return
        // null.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return buildCarrierDataJson(telephonyManager);
        }
        else {
            logWarning("Failed to get carrier data - device does not implement FEATURE_TELEPHONY.");
        }
        return null;
    }
}
