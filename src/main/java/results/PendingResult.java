package results;

import androidx.activity.result.ActivityResultRegistry;

/**
 * An activity result waiting to be dispatched through its registry.
 */
public final class PendingResult {
    public final ActivityResultRegistry registry;

    public PendingResult(ActivityResultRegistry registry) {
        this.registry = registry;
    }
}
