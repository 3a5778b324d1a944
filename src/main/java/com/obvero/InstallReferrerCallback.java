/*
 * Has a single method, so Java code can pass a lambda or method reference such as results::add.
 */
package com.obvero;

/**
 * Unity hands this in through AndroidJavaProxy to receive the install referrer JSON, or null.
 */
public interface InstallReferrerCallback {
    void onCompleted(String data);
}
