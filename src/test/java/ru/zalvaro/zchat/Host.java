/*
 * Shared setup for the activity tests. launch registers a WebView package with Robolectric's
 * WebView shadow before building the activity, then runs it through setup(). bridge wraps an
 * activity in a new NativeBridge. lastJs first runs pending main-looper tasks, so JavaScript the
 * activity has posted is evaluated before the last script is read.
 */
package ru.zalvaro.zchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The host's part in tests: a WebView package, as a device has, then the activity launched. */
final class Host {
    private Host() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity.NativeBridge bridge(MainActivity a) {
        return new MainActivity.NativeBridge(a);
    }

    static String lastJs(MainActivity a) {
        ShadowLooper.idleMainLooper();
        WebView wv = a.getBridge().getWebView();
        return shadowOf(wv).getLastEvaluatedJavascript();
    }
}
