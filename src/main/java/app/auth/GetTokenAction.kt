package app.auth

import com.velririo.billsetu.MainActivity
import org.json.JSONObject

/** Handle `getToken`: hand the web the access token, or the honest fact no grant exists. */
internal class GetTokenAction(private val activity: MainActivity, private val requestId: Int) {
    suspend fun run() {
        val token = activity.auth.getAccessToken()
        val reply = JSONObject()
        // With no token the reply carries "signed-out" in place of a token; it does not tell apart
        // a missing grant from a failed refresh.
        if (token == null) reply.put("error", "signed-out") else reply.put("token", token)
        MainActivity.sendJsonToWeb(activity, requestId, reply)
    }
}
