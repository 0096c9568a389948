package app.tint;

import android.content.res.ColorStateList;

/**
 * A tint list and the state set it is read for.
 */
public class TintState {
    public ColorStateList tintList;
    public int[] tintStateSet;
}
