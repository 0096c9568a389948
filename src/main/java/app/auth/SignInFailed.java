/*
 * Auth state for a failed sign-in with a reason. Equality and hash depend only on that reason, so
 * two failures with the same text are equal.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class SignInFailed extends AuthState {
    public final String reason;

    public SignInFailed(String reason) {
        this.reason = reason;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SignInFailed)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reason, ((SignInFailed) obj).reason)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // reason must be non-null here, since hashCode is called on it directly.
        return this.reason.hashCode();
    }

    public final String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
