/*
 * Runs the sign-in bridge end to end. The page's calls on the billsetuAuth interface start a
 * browser sign-in, the redirect returns to the activity as a new intent, and each test then waits
 * for the JSON reply the page receives. A GoogleSignInServer started per test answers consent and
 * token requests, and its origin reaches the app through a system property. Its live grant count
 * shows exchanges, revocations and forgotten grants.
 */
package com.velririo.billsetu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.auth.AndroidBridge;

import keystore.AndroidKeyStoreStandIn;
import oauth.GoogleSignInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sign-in bridge against the stand-ins for Google's servers and the keystore. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String DRIVE = "https://www.googleapis.com/auth/drive.appdata";

    private GoogleSignInServer google;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AndroidBridge bridge;

    @Before
    public void startApp() throws Exception {
        // The keystore is prepared and the server started before the activity is built.
        AndroidKeyStoreStandIn.install();
        google = GoogleSignInServer.start();
        System.setProperty("billsetu.google.origin", google.origin());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (AndroidBridge) shadowOf(activity.binding.webView).getJavascriptInterface("billsetuAuth");
    }

    @After
    public void stopServer() {
        // Clearing the property and stopping the server keep one test's server out of the next
        // test.
        System.clearProperty("billsetu.google.origin");
        google.stop();
    }

    /** The page asks to sign in; returns the redirect that Google's answer comes back on. */
    private Intent startSignIn(int id) throws Exception {
        bridge.signIn(id);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // consent answers the browser's sign-in URL with the redirect URI, which carries code and
        // state. The URI is wrapped as the VIEW intent the app would be opened with.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(google.consent(browser.getDataString())));
    }

    private JSONObject finishSignIn(int id, Intent redirect) throws Exception {
        // Delivers the redirect to the running activity through onNewIntent, then pumps the looper
        // until the reply for id appears.
        controller.newIntent(redirect);
        return PageReplies.await(activity, id);
    }

    private JSONObject signIn(int id) throws Exception {
        return finishSignIn(id, startSignIn(id));
    }

    private static Intent withQuery(Intent redirect, String query) {
        String uri = redirect.getDataString();
        // Keeps the redirect up to and including its '?' and swaps in the given query. For
        // example, "cb?code=a&state=b" with "error=access_denied" becomes
        // "cb?error=access_denied". Without a '?', indexOf gives -1 and only the query is left.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri.substring(0, uri.indexOf('?') + 1) + query));
    }

    @Test
    public void accountRepliesTheSignedInAccountOrNothing() throws Exception {
        bridge.account(1);
        // Before any sign-in, the reply is an empty object, not an error.
        assertEquals(0, PageReplies.await(activity, 1).length());
        signIn(2);
        bridge.account(3);
        assertEquals("user@example.com", PageReplies.await(activity, 3).getString("account"));
    }

    @Test
    public void signInOpensThePkceSignInPage() {
        bridge.signIn(4);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri url = browser.getData();
        assertEquals(google.origin() + "/o/oauth2/v2/auth", url.getScheme() + "://" + url.getAuthority() + url.getPath());
        assertEquals("S256", url.getQueryParameter("code_challenge_method"));
        // A base64url SHA-256 digest without padding is 43 characters long, so this length is what
        // S256 produces.
        assertEquals(43, url.getQueryParameter("code_challenge").length());
        assertTrue(url.getQueryParameter("scope").contains(DRIVE));
        assertEquals(Integer.valueOf(4), activity.pendingRequestCode);
    }

    @Test
    public void signInWithoutABrowserRepliesItsError() throws Exception {
        // checkActivities makes startActivity throw when no activity resolves the intent. The
        // reply then carries the error, and no request stays pending.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.signIn(5);
        assertEquals("no browser on this phone", PageReplies.await(activity, 5).getString("error"));
        assertNull(activity.pendingRequestCode);
    }

    @Test
    public void redirectExchangesTheCodeAndSealsTheRefreshToken() throws Exception {
        assertEquals("user@example.com", signIn(6).getString("account"));
        assertEquals(1, google.liveGrants());
        String sealed = activity.auth.store.prefs.getString("refresh", null);
        String refresh = activity.auth.store.readRefresh();
        assertTrue(refresh != null && !refresh.isEmpty());
        // The stored value is the sealed form, so the plain refresh token must not appear in it,
        // yet readRefresh opens it back to a non-empty token.
        assertFalse(sealed.contains(refresh));
    }

    @Test
    public void redirectsThatDoNotFinishTheSignInReplyTheirReason() throws Exception {
        Intent redirect = startSignIn(7);
        String code = redirect.getData().getQueryParameter("code");
        // Trace: a wrong state is refused, and an error parameter is passed through as the reply's
        // error. A matching state with no code gives no-code, and replaying the first redirect's
        // code gets the server's refusal text.
        assertEquals("state-mismatch", finishSignIn(7, withQuery(redirect, "code=" + code + "&state=other")).getString("error"));
        assertEquals("access_denied", finishSignIn(8, withQuery(startSignIn(8), "error=access_denied")).getString("error"));
        Intent noCode = startSignIn(9);
        String noCodeState = noCode.getData().getQueryParameter("state");
        assertEquals("no-code", finishSignIn(9, withQuery(noCode, "state=" + noCodeState)).getString("error"));
        // The used code of the first answer: Google refuses it, and its reason reaches the page.
        Intent replay = startSignIn(10);
        String replayState = replay.getData().getQueryParameter("state");
        assertEquals("Bad code or verifier.",
                finishSignIn(10, withQuery(replay, "code=" + code + "&state=" + replayState)).getString("error"));
        // None of these sign-ins leaves a grant on the server.
        assertEquals(0, google.liveGrants());
    }

    @Test
    public void aRepeatedRedirectIsNotUsedTwice() throws Exception {
        Intent redirect = startSignIn(11);
        finishSignIn(11, redirect);
        String reply = shadowOf(activity.binding.webView).getLastEvaluatedJavascript();
        // Delivering the same redirect again changes nothing: the last script is still the first
        // reply, and the grant count stays at one.
        controller.newIntent(redirect);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reply, shadowOf(activity.binding.webView).getLastEvaluatedJavascript());
        assertEquals(1, google.liveGrants());
    }

    @Test
    public void aGrantWithoutDriveIsRevokedAndRepliesNoDrive() throws Exception {
        // The server leaves out the Drive scope, so the finished sign-in is revoked, replies
        // no-drive and leaves no account.
        google.withheldScope = DRIVE;
        assertEquals("no-drive", signIn(12).getString("error"));
        assertEquals(0, google.liveGrants());
        bridge.account(13);
        assertFalse(PageReplies.await(activity, 13).has("account"));
    }

    @Test
    public void tokenRepliesAnAccessTokenOrSignedOut() throws Exception {
        // While signed out, token replies the signed-out error instead of a token.
        bridge.token(14);
        assertEquals("signed-out", PageReplies.await(activity, 14).getString("error"));
        signIn(15);
        bridge.token(16);
        assertTrue(PageReplies.await(activity, 16).getString("token").length() > 0);
    }

    @Test
    public void tokenIsReusedUntilAMinuteBeforeExpiryThenMinted() throws Exception {
        signIn(17);
        bridge.token(18);
        String first = PageReplies.await(activity, 18).getString("token");
        bridge.token(19);
        assertEquals(first, PageReplies.await(activity, 19).getString("token"));

        bridge.signOut(20);
        PageReplies.await(activity, 20);
        // With a 60 second lifetime, the token is already within a minute of expiry when it is
        // issued: 60 s left minus the 60 s margin leaves nothing to reuse. Each call therefore
        // mints a new token.
        google.accessTokenSeconds = 60;
        signIn(21);
        bridge.token(22);
        String minted = PageReplies.await(activity, 22).getString("token");
        bridge.token(23);
        String mintedAgain = PageReplies.await(activity, 23).getString("token");
        assertNotEquals(minted, mintedAgain);
    }

    @Test
    public void invalidGrantForgetsTheGrant() throws Exception {
        // The 60 second lifetime means the next token call cannot reuse the token and has to
        // refresh it. After removeAccess that refresh fails, so the reply is signed-out, the
        // account is forgotten and the sealed refresh token is removed.
        google.accessTokenSeconds = 60;
        signIn(24);
        google.removeAccess();
        bridge.token(25);
        assertEquals("signed-out", PageReplies.await(activity, 25).getString("error"));
        bridge.account(26);
        assertFalse(PageReplies.await(activity, 26).has("account"));
        assertNull(activity.auth.store.prefs.getString("refresh", null));
    }

    @Test
    public void signOutClearsTheAccountRevokesTheGrantAndRepliesEmpty() throws Exception {
        signIn(27);
        // The flag is set by hand so the test can see sign-out clear it.
        activity.isAccountSignedIn = true;
        bridge.signOut(28);
        assertEquals(0, PageReplies.await(activity, 28).length());
        assertEquals(0, google.liveGrants());
        assertFalse(activity.isAccountSignedIn);
        bridge.account(29);
        assertFalse(PageReplies.await(activity, 29).has("account"));
    }
}
