/*
 * Steers the activity's WebView. After each load it reapplies insets and, until a blank-page retry
 * has happened, schedules a blank check. At page start it sets a native-shell flag where
 * document-start scripts are unsupported. A main-frame error swaps the WebView for the error
 * views. Navigation splits three ways: the app's custom scheme (theme changes), the app's own
 * origin (loaded in place), and anything else (handed to other apps).
 */
package app.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.Group;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewFeature;

import kotlin.jvm.internal.Intrinsics;
import databinding.ActivityMainBinding;

import com.velririo.billsetu.MainActivity;

import java.util.WeakHashMap;

public final class ShellWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public ShellWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onPageFinished(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        MainActivity mainActivity = this.activity;
        // Runs after every finished load, since each new document starts without the earlier
        // page's scripts; requestApplyInsets then asks for the current insets to be dispatched
        // again.
        mainActivity.injectInsetsScript();
        ActivityMainBinding binding = mainActivity.binding;
        if (binding != null) {
            ViewCompat.requestApplyInsets((FrameLayout) binding.root);
            // Once a retry has happened no check is scheduled, so a page still blank after the
            // cache-cleared reload is left as is.
            if (!mainActivity.blankPageRetried) {
                ActivityMainBinding binding2 = mainActivity.binding;
                if (binding2 != null) {
                    // checks for a blank page a little after loading
                    ((WebView) binding2.webView).postDelayed(new PageCheckRunnable(mainActivity, 0), 2500L);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }

    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(webView, "view");
        // Fallback for WebViews without document-start script support: the global flag is set
        // through evaluateJavascript when each page starts loading.
        if (!WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            webView.evaluateJavascript("window.billsetuNativeShell = true;", null);
        }
    }

    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Intrinsics.checkNotNullParameter(webResourceError, "error");
        // Failed subresources such as images are ignored; only a failed main document hides the
        // WebView and shows the error group.
        if (webResourceRequest.isForMainFrame()) {
            MainActivity mainActivity = this.activity;
            ActivityMainBinding binding = mainActivity.binding;
            if (binding != null) {
                ((WebView) binding.webView).setVisibility(View.GONE);
                ActivityMainBinding binding2 = mainActivity.binding;
                if (binding2 != null) {
                    ((Group) binding2.errorGroup).setVisibility(View.VISIBLE);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
    }

    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(webResourceRequest, "request");
        Uri url = webResourceRequest.getUrl();
        // Custom-scheme URLs never load in the WebView, since true is returned for every host.
        // Only the theme host acts, and any last path segment other than dark, including none,
        // counts as light.
        if (Intrinsics.areEqual(url.getScheme(), "billsetu")) {
            if (Intrinsics.areEqual(url.getHost(), "theme")) {
                boolean dark = Intrinsics.areEqual(url.getLastPathSegment(), "dark");
                MainActivity mainActivity = this.activity;
                Window window = mainActivity.getWindow();
                ActivityMainBinding binding = mainActivity.binding;
                if (binding != null) {
                    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, (FrameLayout) binding.root);
                    // A light bar appearance means dark icons, so a dark page theme turns it off
                    // for both the status and navigation bars.
                    controller.setAppearanceLightStatusBars(!dark);
                    controller.setAppearanceLightNavigationBars(!dark);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
            return true;
        }
        // Built from scheme and host alone, so port, path and query play no part in the match; a
        // missing scheme or host appears as the text null and so never matches.
        String origin = url.getScheme() + "://" + url.getHost();
        // the app URL with trailing slashes removed
        CharSequence appUrl = "https://webshell.example";
        // Walks back from the last character past any slashes. With a value ending in one slash,
        // end stops one earlier and subSequence(0, end + 1) drops it. A value made only of slashes
        // becomes empty.
        int end = appUrl.length() - 1;
        while (true) {
            if (end < 0) {
                appUrl = "";
                break;
            } else if (appUrl.charAt(end) != '/') {
                appUrl = appUrl.subSequence(0, end + 1).toString();
                break;
            } else {
                end--;
            }
        }
        // A same-origin URL loads inside the WebView, because false lets it proceed; every other
        // origin is opened outside the app.
        if (Intrinsics.areEqual(origin, appUrl)) {
            return false;
        }
        try {
            MainActivity mainActivity = this.activity;
            mainActivity.startActivity(new Intent("android.intent.action.VIEW", url));
        } catch (Throwable unused) {
            // no app could open the link
        }
        // True is returned even when no app could open the link, so other origins never load in
        // the WebView.
        return true;
    }
}
