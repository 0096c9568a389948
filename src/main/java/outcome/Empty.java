package outcome;

/**
 * The value of an outcome that succeeded with nothing to carry.
 */
public final class Empty {
    public static final Empty VALUE = new Empty();

    private Empty() {
    }
}
