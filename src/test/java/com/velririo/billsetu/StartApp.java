package com.velririo.billsetu;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import keystore.AndroidKeyStoreStandIn;
import oauth.GoogleSignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part under Robolectric (creates MainActivity through its real
 * onCreate, with the stand-ins for the keystore and Google's sign-in servers in place) and prints
 * what the page is handed. Not part of the default test run; the README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        GoogleSignInServer google = GoogleSignInServer.start();
        System.setProperty("billsetu.google.origin", google.origin());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.binding.webView;
        System.out.println("loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("bridge billsetuAuth: " + shadowOf(webView).getJavascriptInterface("billsetuAuth"));
        System.out.println("JavaScript on: " + webView.getSettings().getJavaScriptEnabled());
        System.out.println("sign-in stand-in: " + google.origin());
        google.stop();
    }
}
