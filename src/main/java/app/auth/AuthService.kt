package app.auth

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import com.velririo.billsetu.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import storage.SecureStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher

/** What sign-in came to, as the web sees it. */
abstract class AuthState

/**
 * Who is signed in, and the access token for the account's app-private Drive folder
 * (`drive.appdata`), through a PKCE authorization-code flow that redirects back to
 * this app's own URL scheme.
 */
internal class AuthService(activity: MainActivity) {
    @JvmField val store = SecureStore(activity.applicationContext, 3)

    // The PKCE verifier and the expected state of the sign-in in progress.
    var codeVerifier: String? = null
    var state: String? = null

    private var accessToken: String? = null
    private var expiresAtMs: Long = 0

    /** Build the sign-in URL for a fresh sign-in, holding the proof it needs. */
    fun buildAuthUrl(): String {
        // 32 random bytes give a 43-character base64url verifier, inside the 43 to 128 characters
        // PKCE allows.
        val verifier = Base64.encodeToString(
            ByteArray(32).also { SecureRandom().nextBytes(it) },
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        codeVerifier = verifier
        val state = Base64.encodeToString(
            ByteArray(16).also { SecureRandom().nextBytes(it) },
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        this.state = state
        // S256 challenge: base64url of the SHA-256 of the verifier's ASCII bytes, unpadded, which
        // is what the token endpoint recomputes from code_verifier.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        return Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
            .appendQueryParameter("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com")
            .appendQueryParameter("redirect_uri", "com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", "https://www.googleapis.com/auth/drive.appdata openid email")
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .appendQueryParameter("state", state)
            .appendQueryParameter("access_type", "offline")
            .appendQueryParameter("prompt", "consent")
            .build().toString()
            .let(::google)
    }

    /**
     * Finish a sign-in from Google's redirect to this app's own URL scheme.
     */
    suspend fun handleRedirect(uri: Uri): AuthState {
        val verifier = codeVerifier ?: return SignInFailed("no sign-in was started")
        val state = state ?: return SignInFailed("no sign-in was started")
        // Both are cleared before the answer is checked, so one redirect uses up the sign-in and a
        // replayed or second redirect fails with "no sign-in was started".
        codeVerifier = null
        this.state = null

        uri.getQueryParameter("error")?.let { return SignInFailed(it) }
        // The state ties this answer to the request this app sent.
        if (uri.getQueryParameter("state") != state) return SignInFailed("state-mismatch")
        val code = uri.getQueryParameter("code") ?: return SignInFailed("no-code")

        val response = runCatching {
            postForm(
                "https://oauth2.googleapis.com/token",
                mapOf(
                    "client_id" to "YOUR_CLIENT_ID.apps.googleusercontent.com",
                    "code" to code,
                    "code_verifier" to verifier,
                    "grant_type" to "authorization_code",
                    "redirect_uri" to "com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect",
                ),
            )
        }.getOrElse { return SignInFailed(it.message ?: "no answer from Google") }

        val json = runCatching { JSONObject(response) }
            .getOrElse { return SignInFailed("Google sent something that is not a token response") }
        // A grant with no refresh token counts as failed, since nothing could mint later access
        // tokens; Google's error_description is preferred over its error code.
        val refresh = json.optString("refresh_token").ifBlank { null }
            ?: run {
                val reason = json.optString("error_description").ifBlank { json.optString("error", "no refresh token") }
                return SignInFailed(reason)
            }

        // The account is the id_token's email claim (needs the `openid email` scope
        // above); without one it is empty.
        val idToken = json.optString("id_token").split(".")
        // Only the payload segment is decoded, and its signature is not checked; a missing segment
        // or bad JSON leaves the account empty rather than failing sign-in.
        val account = idToken.getOrNull(1)?.let { payload ->
            runCatching {
                val claims = JSONObject(
                    String(
                        Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP),
                        Charsets.UTF_8,
                    )
                )
                claims.optString("email").trim().lowercase()
            }.getOrDefault("")
        } ?: ""

        // Without the Drive scope the grant is of no use: revoke it.
        val scope = json.optString("scope")
        // The scope field is space-separated; an absent field splits to a single empty string, so
        // that too counts as missing the Drive scope.
        return if (!scope.split(" ").contains("https://www.googleapis.com/auth/drive.appdata")) {
            val revoke = mapOf("token" to refresh)
            // Revoking is best effort: a failed call is ignored and the outcome is still
            // SignedOut.
            runCatching { postForm("https://oauth2.googleapis.com/revoke", revoke) }
            SignedOut.INSTANCE
        } else {
            // The refresh token is kept sealed with the store's key, its IV in front.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecureStore.secretKey())
            val sealed = cipher.doFinal(refresh.toByteArray(Charsets.UTF_8))
            // The cipher picks a fresh IV on init; stored as IV followed by ciphertext plus GCM
            // tag, so decryption reads the IV from the front of the blob.
            val blob = cipher.iv + sealed
            (store.prefs as SharedPreferences).edit()
                .putString("refresh", Base64.encodeToString(blob, Base64.NO_WRAP)).apply()
            (store.prefs as SharedPreferences).edit().putString("account", account).apply()
            // Hold the access token from the same answer.
            storeToken(json)
            SignedIn(account)
        }
    }

    /** An access token for the account, minting one only when what is held has lapsed. */
    suspend fun getAccessToken(): String? {
        // A token is reused only while now is before the early expiry set in storeToken.
        accessToken?.let { if (System.currentTimeMillis() < expiresAtMs) return it }
        // Nothing to mint without a refresh token.
        val refresh = store.readRefresh() ?: return null

        val response = runCatching {
            postForm(
                "https://oauth2.googleapis.com/token",
                mapOf(
                    "client_id" to "YOUR_CLIENT_ID.apps.googleusercontent.com",
                    "refresh_token" to refresh,
                    "grant_type" to "refresh_token",
                ),
            )
        }.getOrElse { return null }

        val json = runCatching { JSONObject(response) }.getOrElse { return null }
        // Only invalid_grant drops the stored grant; other errors or network failures keep it, so
        // a later call can try again.
        if (json.optString("error") == "invalid_grant") {
            store.clear()
            return null
        }
        return storeToken(json)
    }

    /** Forget the account here, then revoke its grant with Google. */
    suspend fun signOut() {
        // The refresh token is read before clearing, since the revoke call needs it after local
        // state is gone.
        val token = store.readRefresh()
        store.clear()
        accessToken = null
        expiresAtMs = 0
        // Revoke is best effort; local sign-out stands even if Google cannot be reached.
        token?.let { runCatching { postForm("https://oauth2.googleapis.com/revoke", mapOf("token" to it)) } }
    }

    // Google answers errors with a JSON body too.
    private suspend fun postForm(url: String, params: Map<String, String>): String =
        withContext(Dispatchers.IO) {
            FormPostRequest(params, google(url)).invoke(this)
        }

    /**
     * Google's [url], or, when the system property `billsetu.google.origin` is set (for a
     * stand-in server), the same path and query on that origin.
     */
    private fun google(url: String): String {
        val origin = System.getProperty("billsetu.google.origin") ?: return url
        return origin + url.substring(url.indexOf('/', "https://".length))
    }

    private fun storeToken(json: JSONObject): String? {
        val token = json.optString("access_token").ifBlank { return null }
        accessToken = token
        // Counts the token as expired a minute early.
        expiresAtMs = System.currentTimeMillis() + (json.optLong("expires_in", 3600) - 60) * 1000
        return token
    }
}
