/*
 * Holds the suspended state of AuthService.getAccessToken. Each resumption saves the result in
 * value, marks label's sign bit as resuming and calls getAccessToken again with itself.
 */
package app.auth;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TokenContinuation extends ContinuationImpl {
    public AuthService auth;
    public Object value;
    public final AuthService owner;
    public int label;

    public TokenContinuation(AuthService authService, ContinuationImpl completion) {
        super(completion);
        this.owner = authService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.getAccessToken(this);
    }
}
