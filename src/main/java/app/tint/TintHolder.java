package app.tint;

/**
 * Holds the tint state that an animated drawable follows.
 */
public class TintHolder {
    public TintState state;
}
