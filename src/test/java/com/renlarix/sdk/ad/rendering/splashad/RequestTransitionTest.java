/*
 * Checks the splash ad's request-transition actions on real Android views under Robolectric: the
 * completion makes the controller's web view visible and takes the placeholder out of its parent,
 * and the empty action changes nothing.
 */
package com.renlarix.sdk.ad.rendering.splashad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTransitionTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity to host
     * its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void completionShowsTheWebViewAndRemovesThePlaceholder() {
        FrameLayout container = new FrameLayout(activity);
        ImageView placeholder = new ImageView(activity);
        WebView webView = new WebView(activity);
        webView.setVisibility(View.INVISIBLE);
        container.addView(webView);
        // The placeholder is added after the web view, so removing it leaves the web view as the
        // container's single child.
        container.addView(placeholder);

        new RequestTransitionCompletion(placeholder, new SplashAdController(webView)).invoke();

        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNull(placeholder.getParent());
        assertEquals(1, container.getChildCount());

        RequestTransitionEmptyAction.INSTANCE.invoke();
        // Still one child: the shared empty action leaves the views untouched.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void completionWithoutPlaceholderStillShowsTheWebView() {
        WebView webView = new WebView(activity);
        webView.setVisibility(View.GONE);
        // A null placeholder must not stop the web view from being shown, even from GONE.
        new RequestTransitionCompletion(null, new SplashAdController(webView)).invoke();
        assertEquals(View.VISIBLE, webView.getVisibility());
    }
}
