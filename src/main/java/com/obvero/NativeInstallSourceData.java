/*
 * Reports which packages initiated, performed and originated this app's installation as a JSON
 * string for Unity, or null when the package lookup fails.
 */
package com.obvero;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NativeInstallSourceData {

    private static void logWarning(String message){
        Log.w("tdssdk", "[TDSSDK][InstallData] " + message);
    }

    private static void logError(String message){
        Log.e("tdssdk", "[TDSSDK][InstallData] " + message);
    }

    /**
     * Each package name is quoted as returned, so an absent name appears as the text null inside
     * quotes.
     */
    private static String buildInstallSourceDataJson(InstallSourceInfo info){
        return "{" +
            "\"initiatingPackageName\":\"" + info.getInitiatingPackageName() + "\"," +
            "\"installingPackageName\":\"" + info.getInstallingPackageName() + "\"," +
            "\"originatingPackageName\":\"" + info.getOriginatingPackageName() + "\"" +
        "}";
    }

    public static String getInstallSourceData(){
        try{
            Context context = UnityPlayer.currentActivity;
            PackageManager pm = context.getPackageManager();

            // PackageManager.getInstallSourceInfo exists from API 30, and it is looked up for this
            // app's own package name.
            InstallSourceInfo installSourceInfo = pm.getInstallSourceInfo(context.getPackageName());

            return buildInstallSourceDataJson(installSourceInfo);
        } catch (PackageManager.NameNotFoundException e) {
            logError("Failed to get InstallSourceInfo. Exception: " + e);
            return null;
        }
    }
}
