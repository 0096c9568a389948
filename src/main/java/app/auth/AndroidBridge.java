/*
 * Exposes four methods to JavaScript in the activity's WebView. Each method takes a request id
 * that is sent back with its reply. account answers at once from stored preferences. signIn opens
 * the authorization URL in an external browser and parks the id in the activity's
 * pendingRequestCode. signOut and token start coroutines on the activity's lifecycle scope, and
 * those coroutines reply when they finish. Replies built here go through
 * MainActivity.sendJsonToWeb.
 */
package app.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.Unit;
import outcome.Failure;
import outcome.Outcomes;

import com.velririo.billsetu.MainActivity;

import org.json.JSONObject;

public final class AndroidBridge {
    /**
     * Every call reaches the activity's auth service, pending request id and reply helper through
     * this reference.
     */
    public final MainActivity activity;

    public AndroidBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Replies with an empty JSON object when no account is stored, otherwise with an object
     * holding the stored account string.
     */
    @JavascriptInterface
    public final void account(int requestId) {
        try {
            JSONObject reply = new JSONObject();
            MainActivity mainActivity = this.activity;
            AuthService authService = mainActivity.auth;
            if (authService == null) {
                // Raises Kotlin's uninitialized-property error for auth; the throw null after it
                // is never reached.
                Intrinsics.throwUninitializedPropertyAccessException("auth");
                throw null;
            }
            String account = ((SharedPreferences) authService.store.prefs).getString("account", null);
            if (account != null) {
                reply.put("account", account);
            }
            MainActivity.sendJsonToWeb(mainActivity, requestId, reply);
        } catch (Throwable undeclared) {
            // Rethrows through rethrow, so checked exceptions such as JSONException from put leave
            // unchanged without a throws clause.
            throw rethrow(undeclared);
        }
    }

    @JavascriptInterface
    public final void signIn(int requestId) {
        try {
            Object outcome;
            MainActivity mainActivity = this.activity;
            // Set before the browser opens so the later redirect can be matched to this request;
            // cleared below if the browser could not be started, so no stale id stays behind.
            mainActivity.pendingRequestCode = Integer.valueOf(requestId);
            try {
                AuthService authService = mainActivity.auth;
                if (authService != null) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(authService.buildAuthUrl()));
                    mainActivity.startActivity(intent);
                    // Unit marks success; any throw, including a missing browser, becomes a
                    // Failure.
                    outcome = Unit.INSTANCE;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("auth");
                    throw null;
                }
            } catch (Throwable thrown) {
                outcome = new Failure(thrown);
            }
            // Only a failure gets a reply here; on success nothing is sent back yet.
            if (Outcomes.errorOrNull(outcome) != null) {
                mainActivity.pendingRequestCode = null;
                JSONObject reply = new JSONObject().put("error", "no browser on this phone");
                Intrinsics.checkNotNullExpressionValue(reply, "put(...)");
                MainActivity.sendJsonToWeb(mainActivity, requestId, reply);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @JavascriptInterface
    public final void signOut(int requestId) {
        MainActivity mainActivity = this.activity;
        // Runs as a coroutine on the activity's lifecycle scope, so the JavaScript call returns at
        // once and the work is cancelled with that lifecycle; SignOutAction gets the request id to
        // reply under.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new SignOutAction(mainActivity, requestId).run(continuation));
    }

    @JavascriptInterface
    public final void token(int requestId) {
        MainActivity mainActivity = this.activity;
        // Same pattern as signOut, with GetTokenAction doing the work and the reply.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(mainActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new GetTokenAction(mainActivity, requestId).run(continuation));
    }

    // rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
