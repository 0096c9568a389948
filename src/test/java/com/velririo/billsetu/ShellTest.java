/*
 * Drives MainActivity's WebView shell through the WebViewClient it installs and through its views.
 * It checks link routing, the error view, blank-page recovery, window insets, back handling and
 * how replies reach the page. Each test starts from a fully set-up activity, and the client is
 * taken from the WebView's shadow so its callbacks can be called with hand-made requests and
 * errors.
 */
package com.velririo.billsetu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.auth.AndroidBridge;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The WebView shell as MainActivity sets it up. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.binding.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * A minimal request; only the URL and the main-frame flag vary between calls.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void themeLinksSetTheBarIconsAndBillsetuLinksAreSwallowed() {
        // A controller over the same window, used only to read back the bar appearance that a
        // theme link set.
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.binding.root);
        // The dark theme turns light bar icons off and the light theme turns them on, for both the
        // status and navigation bars. Every billsetu link returns true, and one with another
        // action, such as print, is swallowed without starting an activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("billsetu://theme/dark", true)));
        assertFalse(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("billsetu://theme/light", true)));
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("billsetu://print/now", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theAppOriginStaysAndOtherLinksGoToTheSystem() {
        // A link on the app's own origin, with its path and query, returns false so the WebView
        // loads it in place. A link to any other origin is consumed and handed to the system as
        // ACTION_VIEW with the URL unchanged.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://webshell.example/invoices/7?x=1", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://bank.example/pay", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://bank.example/pay", intent.getDataString());
    }

    @Test
    public void aMainFrameErrorShowsTheErrorViewAndRetryReloads() {
        // An error for a subresource rather than the main frame leaves the page shown and the
        // error view hidden.
        client.onReceivedError(webView, request("https://webshell.example/logo.png", false), OFFLINE);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.binding.errorGroup.getVisibility());

        client.onReceivedError(webView, request("https://webshell.example", true), OFFLINE);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.errorGroup.getVisibility());

        // The retry button shows the WebView again, hides the error group and reloads exactly
        // once.
        activity.binding.button.performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, activity.binding.errorGroup.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void aBlankPageIsReloadedOnceWithAClearedCache() {
        client.onPageFinished(webView, "https://webshell.example");
        // The page check runs after a delay; idling 2500 ms lets it run, and it evaluates a script
        // that looks for the root element.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("getElementById('root')"));
        ValueCallback<String> check = shadowOf(webView).getLastEvaluatedJavascriptCallback();

        // The callback is called by hand while the WebView is on about:blank. A result of "false"
        // loads nothing, while "true" clears the cache and loads the app URL again.
        webView.loadUrl("about:blank");
        check.onReceiveValue("false");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        check.onReceiveValue("true");
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals("https://webshell.example", shadowOf(webView).getLastLoadedUrl());

        // A second "true" from the same check loads nothing, so the recovery happens only once.
        webView.loadUrl("about:blank");
        check.onReceiveValue("true");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "de-rDE") // a comma decimal separator must not reach the CSS
    public void insetsPadTheContainerLiftTheWebViewAndReachThePageAsCss() {
        // With the keyboard shown, the container's bottom padding and the WebView's bottom margin
        // both follow the keyboard's 300 px, and the top padding takes the bars' 48 px.
        FrameLayout root = activity.binding.root;
        float density = activity.getResources().getDisplayMetrics().density;
        WindowInsetsCompat keyboardShown = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 32))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        ViewCompat.dispatchApplyWindowInsets(root, keyboardShown);
        assertEquals(48, activity.binding.container.getPaddingTop());
        assertEquals(300, activity.binding.container.getPaddingBottom());
        assertEquals(300, ((FrameLayout.LayoutParams) webView.getLayoutParams()).bottomMargin);
        // Insets reach the page in CSS pixels: raw pixels divided by density, with two decimals in
        // Locale.ROOT. At a density of 2, 48 becomes 24.00px, where a German default format would
        // write 24,00px. The bottom inset is 0.00px while the keyboard covers it.
        String css = activity.insetsCss;
        assertTrue(css, css.contains("--android-inset-top:" + String.format(Locale.ROOT, "%.2fpx", 48 / density)));
        assertTrue(css, css.contains("--android-inset-bottom:0.00px"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("billsetu-insets"));

        WindowInsetsCompat keyboardHidden = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 32))
                .build();
        // With the keyboard gone, the margin drops to 0 and the page's bottom inset becomes the
        // bars' 32 px divided by density.
        ViewCompat.dispatchApplyWindowInsets(root, keyboardHidden);
        assertEquals(0, ((FrameLayout.LayoutParams) webView.getLayoutParams()).bottomMargin);
        assertTrue(activity.insetsCss.contains("--android-inset-bottom:" + String.format(Locale.ROOT, "%.2fpx", 32 / density)));

        // Another script is evaluated first, so the next assert proves that the finished page
        // re-ran the current insets CSS rather than an earlier evaluation.
        webView.evaluateJavascript("other()", null);
        client.onPageFinished(webView, "https://webshell.example/next");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(activity.insetsCss));
    }

    @Test
    public void backWalksTheHistoryThenClosesAtTheFirstPage() {
        // With history to go back to, back goes back one page and the activity stays; with none,
        // back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCloseAskedForWhileSignedInWaitsForSignOut() throws Exception {
        // While signed in, a back press that would close the activity does not finish it. The
        // close waits until sign-out has replied to the page and cleared the flag.
        activity.isAccountSignedIn = true;
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());

        AndroidBridge bridge = (AndroidBridge) shadowOf(webView).getJavascriptInterface("billsetuAuth");
        bridge.signOut(1);
        // Waiting for the reply to request 1 pumps the main looper, so the deferred close can also
        // run.
        PageReplies.await(activity, 1);
        assertFalse(activity.isAccountSignedIn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReplyReachesThePageAsJsonText() throws Exception {
        // The JSON is written to text and then quoted again as a JavaScript string literal, so the
        // quote in the account is escaped twice. PageReplies undoes both layers and gets the
        // original account back.
        MainActivity.sendJsonToWeb(activity, 42, new JSONObject().put("account", "a\"b@example.com"));
        assertEquals("window.__billsetuAuthReply(42, \"{\\\"account\\\":\\\"a\\\\\\\"b@example.com\\\"}\")",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("a\"b@example.com", PageReplies.await(activity, 42).getString("account"));
    }
}
