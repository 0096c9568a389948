/*
 * Holds the suspended state of AuthService.signOut. Each resumption stores the result, sets the
 * sign bit of label to mark a resumed call, and re-enters signOut with itself.
 */
package app.auth;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class AuthStateContinuation extends ContinuationImpl {
    public Object input;
    public int label;
    public final AuthService owner;

    public AuthStateContinuation(AuthService authService, ContinuationImpl completion) {
        super(completion);
        this.owner = authService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.input = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.signOut(this);
    }
}
