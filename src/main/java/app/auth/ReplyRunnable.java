/*
 * Runnable with two jobs chosen by kind. Kind 0 delivers an auth reply by calling a global page
 * callback with the request id and the payload. That payload is spliced in as source text, so it
 * must already be valid JSON. Any other kind passes id and payload to a PendingResult's registry.
 */
package app.auth;

import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;
import databinding.ActivityMainBinding;
import results.PendingResult;

import com.velririo.billsetu.MainActivity;

import java.io.Serializable;

public final class ReplyRunnable implements Runnable {
    // 0: sends an auth reply to the web page; otherwise dispatches a pending result
    public final int kind;
    public final Object target;
    public final int id;
    public final Serializable payload;

    public ReplyRunnable(Object target, int id, Serializable payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.id = id;
        this.payload = payload;
    }

    public final void run() {
        switch (this.kind) {
            case 0:
                // For id 7 and payload {"ok":true}, the page's callback runs with arguments 7 and
                // {"ok":true}; no result callback is given because nothing is read back.
                ActivityMainBinding binding = ((MainActivity) this.target).binding;
                if (binding != null) {
                    ((WebView) binding.webView).evaluateJavascript("window.__billsetuAuthReply(" + this.id + ", " + (String) this.payload + ")", null);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            default:
                ((PendingResult) this.target).registry.dispatchResult(this.id, this.payload);
                return;
        }
    }
}
