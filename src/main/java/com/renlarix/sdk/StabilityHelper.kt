/*
 * A stateless singleton object that logs an error and its stack trace under tag StabilityHelper.
 */
package com.renlarix.sdk

import android.util.Log

object StabilityHelper {
    private const val TAG = "StabilityHelper"

    fun logException(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
