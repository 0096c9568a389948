/*
 * Holds the suspended state of AuthService.handleRedirect. Each resumption stores the result in
 * value and sets the sign bit of label to show the call is resuming rather than starting. It then
 * re-enters handleRedirect, passing null as the first argument and itself as the continuation.
 */
package app.auth;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class SignInContinuation extends ContinuationImpl {
    public AuthService auth;
    public Object value;
    public int label;
    public final AuthService owner;

    public SignInContinuation(AuthService authService, ContinuationImpl completion) {
        super(completion);
        this.owner = authService;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.handleRedirect(null, this);
    }
}
