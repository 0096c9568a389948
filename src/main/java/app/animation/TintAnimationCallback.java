package app.animation;

import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

import app.tint.TintHolder;
import app.tint.TintState;

/**
 * Keeps an animated drawable tinted with the holder's tint list.
 */
public final class TintAnimationCallback extends Animatable2.AnimationCallback {

    public final TintHolder target;

    /**
     * @param target tint holder whose tint state is applied
     */
    public TintAnimationCallback(TintHolder target) {
        this.target = target;
    }

    /**
     * Restores the tint list after the animation has run to completion.
     *
     * @param drawable the drawable that finished animating
     */
    @Override
    public final void onAnimationEnd(Drawable drawable) {
        // Restores the full tint list so the drawable follows state changes again; with no tint
        // list its tint is left alone.
        ColorStateList tintList = target.state.tintList;
        if (tintList != null) {
            drawable.setTintList(tintList);
        }
    }

    /**
     * Applies the tint color for the current state before the animation starts.
     *
     * @param drawable the drawable that is about to animate
     */
    @Override
    public final void onAnimationStart(Drawable drawable) {
        TintState state = target.state;
        ColorStateList tintList = state.tintList;
        if (tintList != null) {
            // Applies one colour for the current state set while animating, or the default colour
            // when no state matches.
            drawable.setTint(tintList.getColorForState(state.tintStateSet, tintList.getDefaultColor()));
        }
    }
}
