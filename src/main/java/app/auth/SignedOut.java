/*
 * Single shared signed-out auth state, reached through INSTANCE.
 */
package app.auth;

public final class SignedOut extends AuthState {
    public static final SignedOut INSTANCE = new SignedOut();
}
