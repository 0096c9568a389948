/*
 * Hands Google's redirect URI to the activity's auth service and answers the web request with the
 * account or an error code.
 */
package app.auth

import android.net.Uri
import com.velririo.billsetu.MainActivity
import org.json.JSONObject

/**
 * Handle [`handleRedirect`]: finish the sign-in Google answered on this app's own
 * URL scheme.
 */
internal class HandleRedirectAction(
    private val activity: MainActivity,
    private val redirectUri: Uri,
    private val requestId: Int,
) {
    /**
     * Needs a sign-in begun by buildAuthUrl; otherwise the result is "no sign-in was started".
     */
    suspend fun run() {
        // SignedOut here means the grant lacked the Drive scope and was revoked, so the web gets
        // "no-drive".
        when (val outcome = activity.auth.handleRedirect(redirectUri)) {
            is SignedIn ->
                MainActivity.sendJsonToWeb(activity, requestId, JSONObject().put("account", outcome.account))
            is SignedOut ->
                MainActivity.sendJsonToWeb(activity, requestId, JSONObject().put("error", "no-drive"))
            is SignInFailed ->
                MainActivity.sendJsonToWeb(activity, requestId, JSONObject().put("error", outcome.reason))
        }
    }
}
