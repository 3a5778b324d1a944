/*
 * Holds one WebView as a read-only property, with no further state or behaviour.
 */
package com.renlarix.sdk.ad.rendering.splashad

import android.webkit.WebView

class SplashAdController(val webView: WebView)
