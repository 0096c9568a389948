/*
 * Hosts the web app in a WebView and links it to native sign-in, window insets and back handling.
 * onCreate looks up each required view, builds the binding, and then sets up insets, the auth
 * service, the retry button and the back callback before the first load. Two pieces of state link
 * calls made at different times. pendingRequestCode must be set before an OAuth redirect intent
 * arrives, or handleIntent ignores the redirect. insetsCss must be non-empty before
 * injectInsetsScript does anything. Replies to the page go through sendJsonToWeb, which posts to
 * the UI thread.
 */
package com.velririo.billsetu;

import app.ime.InsetsListener;
import app.ime.KeyboardClickListener;

import app.auth.AuthService;
import app.auth.ReplyRunnable;
import app.auth.AndroidBridge;
import app.auth.HandleRedirectAction;
import app.auth.BackHandler;
import app.auth.ShellWebViewClient;

import androidx.core.view.ViewCompat;

import databinding.ActivityMainBinding;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import com.google.android.material.button.MaterialButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

import androidx.viewbinding.ViewBindings;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.core.view.WindowCompat;

/**
 * Hosts the BillSetu web app in a full-screen WebView.
 */
public final class MainActivity extends AppCompatActivity {
    public static final int NO_FLAGS;

    public boolean blankPageRetried;
    public ActivityMainBinding binding;
    public AuthService auth;
    /**
     * Read together with closeRequested: the activity closes only when a close was asked for and
     * no account is signed in.
     */
    public boolean isAccountSignedIn;
    // Set when back at the first page asks the activity to close.
    public boolean closeRequested;
    /**
     * Holds the request code of the sign-in that is waiting for its redirect, or null when none is
     * pending.
     */
    public Integer pendingRequestCode;
    /**
     * Starts empty rather than null so the length check in injectInsetsScript needs no null test.
     */
    public String insetsCss;

    static {
        NO_FLAGS = 0;
    }

    public MainActivity() {
        insetsCss = "";
    }

    /** Hands a JSON result to the page on the UI thread, quoted as a JS string literal. */
    public static final void sendJsonToWeb(MainActivity activity, int callbackId, JSONObject result) {
        // result.toString() is quoted as a JSON string, which makes it a valid JavaScript string
        // literal that the page can parse back into an object.
        String quoted = JSONObject.quote(result.toString());
        activity.runOnUiThread(new ReplyRunnable(activity, callbackId, quoted, 0));
    }

    /** Converts physical pixels to a CSS pixel length. */
    public static final String formatPx(int px, float density) {
        // Locale.ROOT keeps the decimal point a dot in every locale, as CSS requires; for example,
        // 84 px at density 2.625 gives "32.00px".
        return String.format(Locale.ROOT, "%.2fpx", Float.valueOf(px / density));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(2131427356, null, false);
        // missingId always holds the ID being looked up, so the exception at the end names the
        // first required view that was not found.
        int missingId = 2131231025;
        ConstraintLayout errorLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, 2131231025);
        if (errorLayout != null) {
            missingId = 2131231085;
            MaterialButton button = (MaterialButton) ViewBindings.findChildViewById(rootView, 2131231085);
            if (button != null) {
                missingId = 2131231147;
                if ((TextView) ViewBindings.findChildViewById(rootView, 2131231147) != null) {
                    missingId = 2131231148;
                    Group group = (Group) ViewBindings.findChildViewById(rootView, 2131231148);
                    if (group != null) {
                        missingId = 2131231149;
                        if ((TextView) ViewBindings.findChildViewById(rootView, 2131231149) != null) {
                            missingId = 2131231221;
                            WebView webView = (WebView) ViewBindings.findChildViewById(rootView, 2131231221);
                            if (webView != null) {
                                FrameLayout root = (FrameLayout) rootView;
                                binding = new ActivityMainBinding(root, errorLayout, button, group, webView);
                                setContentView(root);

                                // Below Android R, the root view fits system windows itself; from
                                // R on, the window draws edge to edge and InsetsListener receives
                                // the insets instead.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                    ((FrameLayout) binding.root).setFitsSystemWindows(true);
                                } else {
                                    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
                                    InsetsListener listener = new InsetsListener(this);
                                    ViewCompat.setOnApplyWindowInsetsListener((FrameLayout) binding.root, listener);
                                }

                                auth = new AuthService(this);
                                KeyboardClickListener clickListener = new KeyboardClickListener(3, this);
                                ((MaterialButton) binding.button).setOnClickListener(clickListener);

                                getOnBackPressedDispatcher().addCallback(this, new BackHandler(this));
                                // On first creation the WebView has no URL yet, so this call
                                // configures it and loads the start page.
                                loadWebView(false);
                                // The launching intent goes through the same redirect check as the
                                // intents delivered later through onNewIntent.
                                handleIntent(getIntent());
                                return;
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Finishes a pending sign-in when the OAuth redirect comes back to the activity. */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;
        Uri uri = intent.getData();
        // Only the scheme, the part before the colon, is compared; host and path do not matter.
        if (uri == null || !Objects.equals(uri.getScheme(),
                Uri.parse("com.googleusercontent.apps.YOUR_CLIENT_ID:/oauth2redirect").getScheme())) return;
        Integer requestCode = this.pendingRequestCode;
        if (requestCode == null) return;
        // The pending code is cleared before the coroutine starts, so a second redirect with the
        // same scheme is ignored instead of being handled twice.
        pendingRequestCode = null;
        // lifecycleScope cancels the redirect handling if the activity is destroyed before it
        // finishes.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, continuation) ->
                        new HandleRedirectAction(this, uri, requestCode.intValue()).run(continuation));
    }

    /**
     * Injects the inset CSS into the page as a style element.
     */
    public final void injectInsetsScript() {
        // Nothing is sent until inset CSS exists, so the page never gets an empty style element.
        if (insetsCss.length() == 0) return;
        // The element with a fixed id is reused, so repeated calls replace its text instead of
        // adding new style elements; appendChild moves an existing element to the end of head.
        String script = "\n"
                + "            (function () {\n"
                + "              if (!document.head) return;\n"
                + "              var el = document.getElementById('billsetu-insets');\n"
                + "              if (!el) { el = document.createElement('style'); el.id = 'billsetu-insets'; }\n"
                + "              el.textContent = " + JSONObject.quote(insetsCss) + ";\n"
                + "              document.head.appendChild(el);\n"
                + "            })();\n"
                + "            ";
        ((WebView) binding.webView).evaluateJavascript(trimIndent(script), null);
    }

    /** Removes the common leading indent and a blank first and last line. */
    private static String trimIndent(String script) {
        // Limit -1 keeps trailing empty strings, so the blank last line stays in the list and
        // reindent can drop it.
        List<String> lines = Arrays.asList(script.split("\n", -1));
        ArrayList<String> nonBlankLines = new ArrayList<>();
        for (String l : lines) {
            if (!isBlank(l)) nonBlankLines.add(l);
        }
        ArrayList<Integer> lens = new ArrayList<>();
        for (String line : nonBlankLines) {
            int len = line.length();
            int i;
            // Counts the leading whitespace characters, so a line that starts with twelve spaces
            // gives twelve.
            for (i = 0; i < len && isSpace(line.charAt(i)); ++i);
            lens.add(i);
        }
        // When every line is blank there is no indent to remove, so zero is used instead of
        // calling min on an empty list.
        int minIndent = lens.isEmpty() ? 0 : Collections.min(lens);
        return reindent(script, lines, minIndent);
    }

    private static String reindent(String script, List<String> lines, int minIndent) {
        ArrayList<String> kept = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String element = lines.get(i);
            // Only a blank first or last line is dropped; blank lines in the middle are kept but
            // shortened.
            String reindented = (i == 0 || i == lines.size() - 1) && isBlank(element)
                    ? null : element;
            if (reindented != null) {
                // Math.min guards against blank middle lines shorter than the shared indent; for
                // example, with an indent of 12, a line of 4 spaces becomes empty instead of
                // throwing.
                int startIndex = Math.min(minIndent, element.length());
                reindented = element.substring(startIndex);
            }
            if (reindented != null) kept.add(reindented);
        }
        StringBuilder sb = new StringBuilder(script.length());
        for (int i = 0; i < kept.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(kept.get(i));
        }
        return sb.toString();
    }

    private static boolean isBlank(String line) {
        for (int i = 0; i < line.length(); i++) {
            if (!isSpace(line.charAt(i))) return false;
        }
        return true;
    }

    private static boolean isSpace(char c) {
        // Character.isWhitespace leaves out no-break spaces, and isSpaceChar covers them, so both
        // kinds count as indentation.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Shows the WebView; configures and loads it on first use, otherwise reloads it when asked.
     */
    public final void loadWebView(boolean loadAgain) {
        ((Group) binding.errorGroup).setVisibility(View.GONE);
        ((WebView) binding.webView).setVisibility(View.VISIBLE);

        // A non-null URL means the WebView was already set up, so the settings, bridge and client
        // are not added twice; it only reloads when asked.
        if (((WebView) binding.webView).getUrl() != null) {
            if (loadAgain) ((WebView) binding.webView).reload();
            return;
        }

        WebSettings settings = ((WebView) binding.webView).getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets page media play without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);

        ((WebView) binding.webView).addJavascriptInterface(new AndroidBridge(this), "billsetuAuth");

        // Marks the page as running inside the native shell before its own scripts run.
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            // The document-start script runs only for pages from this origin, not for any other
            // site the WebView goes to.
            Set<String> allowedOrigins = Collections.singleton("https://webshell.example");
            WebViewCompat.addDocumentStartJavaScript((WebView) binding.webView,
                    "window.billsetuNativeShell = true;", allowedOrigins);
        }

        ((WebView) binding.webView).setWebViewClient(new ShellWebViewClient(this));
        ((WebView) binding.webView).loadUrl("https://webshell.example");
    }

    /** Closes the activity when a close was asked for and no account is signed in. */
    public final void checkIfAppCanCloseNow() {
        // A close request alone is not enough; while an account is signed in the activity stays
        // open.
        if (closeRequested && !isAccountSignedIn) finish();
    }
}
