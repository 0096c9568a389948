/*
 * Handles back presses in one of two modes, chosen by the constructor. For the activity, it steps
 * back through WebView history and, at the first page, flags the activity to close. For a fragment
 * host, it pops the back stack. The activity form starts enabled and the fragment form starts
 * disabled.
 */
package app.auth;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import kotlin.jvm.functions.Function0;

import com.velririo.billsetu.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BackHandler extends OnBackPressedCallback {
    /**
     * Either a MainActivity or a FragmentManager, matching kind; handleOnBackPressed casts it
     * accordingly.
     */
    public Object host;
    // 0 for the activity, 1 for a fragment host
    public int kind;
    public boolean enabled;
    public Function0 onBackCallback;
    public final CopyOnWriteArrayList listeners;

    public BackHandler(boolean enabled) {
        super(enabled);
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    public BackHandler(MainActivity mainActivity) {
        this(true);
        this.kind = 0;
        this.host = mainActivity;
    }

    public BackHandler(FragmentManager fragmentHost) {
        this(false);
        this.kind = 1;
        this.host = fragmentHost;
    }

    @Override
    public final void handleOnBackPressed() {
        // The fragment form pops synchronously and returns without touching any WebView.
        if (this.kind == 1) {
            ((FragmentManager) this.host).popBackStackImmediate();
            return;
        }
        MainActivity mainActivity = (MainActivity) this.host;
        WebView webView = mainActivity.binding.webView;
        // WebView history first; at the first page the activity is asked to close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            mainActivity.closeRequested = true;
            mainActivity.checkIfAppCanCloseNow();
        }
    }
}
