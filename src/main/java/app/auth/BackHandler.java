package app.auth;

import androidx.activity.t_2;
import androidx.fragment.app.F_2;

import com.velririo.billsetu.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Back-press state bound to either the activity or a fragment host.
 */
public final class BackHandler {
    public Object host;
    // 0 for the activity, 1 for a fragment host
    public int kind;
    public boolean enabled;
    public t_2 onBackCallback;
    public final CopyOnWriteArrayList listeners;

    public BackHandler(boolean z) {
        this.enabled = z;
        this.listeners = new CopyOnWriteArrayList();
    }

    public BackHandler(MainActivity mainActivity) {
        // Activity handlers start enabled.
        this(true);
        this.kind = 0;
        this.host = mainActivity;
    }

    public BackHandler(F_2 fragmentHost) {
        // Fragment host handlers start disabled.
        this(false);
        this.kind = 1;
        this.host = fragmentHost;
    }
}
