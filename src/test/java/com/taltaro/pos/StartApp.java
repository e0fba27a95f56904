/*
 * Starts MainActivity under Robolectric through its whole startup, then prints the URL its WebView
 * loaded and whether an AndroidPrinter JavaScript interface is registered; with no assertions, it
 * fails only if startup throws.
 */
package com.taltaro.pos;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host here, Robolectric: mvn -B test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity hands its WebView straight to setContentView, so it is the content frame's
        // first child.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("AndroidPrinter registered: " + (shadowOf(webView).getJavascriptInterface("AndroidPrinter") != null));
    }
}
