package app.auth

import com.velririo.billsetu.MainActivity
import org.json.JSONObject

/** Handle [`signOut`]: revoke the grant with Google, drop the account with it. */
internal class SignOutAction(private val activity: MainActivity, private val requestId: Int) {
    suspend fun run() {
        activity.auth.signOut()
        // The web gets an empty object once local state is cleared, whether or not the revoke
        // reached Google.
        MainActivity.sendJsonToWeb(activity, requestId, JSONObject())
        // Flags are changed on the UI thread, after the reply, before checking whether the app may
        // close.
        activity.runOnUiThread {
            activity.isAccountSignedIn = false
            activity.checkIfAppCanCloseNow()
        }
    }
}
