/*
 * Holds the main layout's views that the activity and tests use: the root that receives window
 * insets, the padded container, the retry button, the error group and the WebView.
 */
package databinding;

import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.button.MaterialButton;

/**
 * The views of layout activity_main that the activity works with.
 */
public final class ActivityMainBinding {
    public final FrameLayout root;
    public final ConstraintLayout container;
    public final MaterialButton button;
    public final Group errorGroup;
    public final WebView webView;

    /**
     * Stores each view as given; nothing is looked up or checked here.
     */
    public ActivityMainBinding(FrameLayout root, ConstraintLayout container, MaterialButton button,
            Group errorGroup, WebView webView) {
        this.root = root;
        this.container = container;
        this.button = button;
        this.errorGroup = errorGroup;
        this.webView = webView;
    }
}
