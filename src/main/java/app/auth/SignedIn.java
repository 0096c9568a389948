/*
 * Auth state for a signed-in account. Equality and hash depend only on the account string, so two
 * instances for the same account are equal.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class SignedIn extends AuthState {
    public final String account;

    public SignedIn(String account) {
        this.account = account;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SignedIn)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.account, ((SignedIn) obj).account)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // account must be non-null here, since hashCode is called on it directly.
        return this.account.hashCode();
    }

    public final String toString() {
        return "SignedIn(account=" + this.account + ")";
    }
}
