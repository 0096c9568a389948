package outcome;

/**
 * An outcome that failed, holding what was thrown.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
