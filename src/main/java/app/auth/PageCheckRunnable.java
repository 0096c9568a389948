/*
 * Runnable posted to the WebView that checks whether the loaded page rendered blank (kind 0) or
 * reloads it (any other kind). The check runs a script that reports true when there is no element
 * with id root or that element has no children. The answer is handed to BlankPageCallback.
 */
package app.auth;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;
import databinding.ActivityMainBinding;

import com.velririo.billsetu.MainActivity;

public final class PageCheckRunnable implements Runnable {
    public final MainActivity activity;
    // 0: checks whether the page rendered blank; otherwise reloads it
    public final int kind;

    public PageCheckRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                ActivityMainBinding binding = mainActivity.binding;
                // Both branches throw Kotlin's uninitialized-property error if the activity's
                // binding was never set.
                if (binding != null) {
                    ((WebView) binding.webView).evaluateJavascript("(function(){var r=document.getElementById('root');return !r || r.childElementCount === 0;})()", new BlankPageCallback(mainActivity));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            // Any nonzero kind reloads the current page.
            default:
                MainActivity mainActivity2 = this.activity;
                ActivityMainBinding binding2 = mainActivity2.binding;
                if (binding2 != null) {
                    ((WebView) binding2.webView).reload();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
        }
    }
}
