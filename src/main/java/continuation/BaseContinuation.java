package continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Base of the hand-written continuations that resume a suspended call.
 */
public abstract class BaseContinuation extends ContinuationImpl {
    public BaseContinuation(BaseContinuation completion) {
        super(completion);
    }
}
