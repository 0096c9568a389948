package outcome;

/**
 * Reads an outcome that is either a plain value or a {@link Failure}.
 */
public final class Outcomes {
    private Outcomes() {
    }

    /** The failure's throwable, or null when the outcome succeeded. */
    public static Throwable errorOrNull(Object outcome) {
        return outcome instanceof Failure ? ((Failure) outcome).exception : null;
    }
}
