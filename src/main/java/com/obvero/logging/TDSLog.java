/*
 * Writes an error and its stack trace to the Android log under tag tdssdk, where AdProviderTest
 * reads it back.
 */
package com.obvero.logging;

import android.util.Log;

public class TDSLog {
    private static final String TAG = "tdssdk";

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
