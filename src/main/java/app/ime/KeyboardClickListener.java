package app.ime;

import android.view.View;

import com.velririo.billsetu.MainActivity;

/**
 * Click listener acting on the activity, chosen by kind.
 */
public final class KeyboardClickListener implements View.OnClickListener {
    // 3: the error view's retry button, which shows the WebView again and reloads it
    public final int kind;
    public final MainActivity activity;

    public KeyboardClickListener(int kind, MainActivity mainActivity) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    public final void onClick(View view) {
        if (this.kind == 3) {
            this.activity.loadWebView(true);
        }
    }
}
