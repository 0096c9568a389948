/*
 * Receives the result of the blank-page script run by PageCheckRunnable. When the page's root
 * element is missing or empty, it clears the WebView cache and reloads the app URL. This happens
 * at most once while the activity's blankPageRetried flag stays set.
 */
package app.auth;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;
import databinding.ActivityMainBinding;

import com.velririo.billsetu.MainActivity;

public final class BlankPageCallback implements ValueCallback {
    public final MainActivity activity;

    public BlankPageCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onReceiveValue(Object value) {
        String result = (String) value;
        // evaluateJavascript hands back the script's value as JSON text, so boolean true arrives
        // as the string "true"; any other result, null included, leaves the page alone.
        if (Intrinsics.areEqual(result, "true")) {
            MainActivity mainActivity = this.activity;
            // a blank page is retried once with a cleared cache
            if (!mainActivity.blankPageRetried) {
                // Set before the reload so the next onPageFinished skips scheduling another blank
                // check.
                mainActivity.blankPageRetried = true;
                ActivityMainBinding binding = mainActivity.binding;
                if (binding != null) {
                    ((WebView) binding.webView).clearCache(true);
                    ActivityMainBinding binding2 = mainActivity.binding;
                    if (binding2 != null) {
                        ((WebView) binding2.webView).loadUrl("https://webshell.example");
                        return;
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
    }
}
