/*
 * Starts the app from the launch intent that the package manager resolves for this package, then
 * prints the component and the URL of the bridge's WebView.
 */
package ru.zalvaro.zchat;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** README's start: the launcher's intent, resolved as Android resolves it, starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The test has no assertions, so it fails only if something throws, for example when no
        // launcher activity resolves and launch is null.
        MainActivity a = Host.launch(launch).get();
        System.out.println("Started " + launch.getComponent().flattenToShortString()
                + ", page " + a.getBridge().getWebView().getUrl());
    }
}
