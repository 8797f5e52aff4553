/*
 * The app's start here, where Robolectric stands in for Android: places the network stand-in as
 * the native library, registers the keystore stand-in, launches the manifest's launcher activity,
 * lets its page finish loading, writes that page to target/launcher.html and prints each script
 * call the activity makes on it. The network stand-in opens desktops at the LEKA_DESKTOP_PORT
 * setting. Not a test: surefire's default run leaves it out; the README gives its command.
 */
package com.lannefen.lekaremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import stubs.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LekaStart.PrintingWebView.class)
public class LekaStart {
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page <- " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ApplicationInfo info = application.getApplicationInfo();
        info.nativeLibraryDir = new File("stubs").getAbsolutePath();
        // Android reads this manifest attribute; Robolectric's parser skips it.
        info.setEnableOnBackInvokedCallback(true);
        AndroidKeyStoreStandIn.register();
        var launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        var launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView web = ((WebActivity) activity).web;
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://launcher.invalid/");
        Files.writeString(new File("target/launcher.html").toPath(), shadowOf(web).getLastLoadDataWithBaseURL().data);
        System.out.println("Wrote target/launcher.html");
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
