/*
 * Function with two behaviours chosen by kind. Kind 0 turns a string map entry into a URL-encoded
 * key=value pair. Any other kind returns the element when it is a CoroutineDispatcher and null
 * otherwise.
 */
package app.auth;

import android.net.Uri;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

import java.util.Map;
import java.util.function.Function;

public final class ValueMapper implements Function {
    // 0: encodes a map entry as "key=value"; otherwise keeps only dispatcher elements
    public final int kind;

    public ValueMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (this.kind) {
            case 0:
                Map.Entry entry = (Map.Entry) value;
                // Key and value are escaped separately, so the entry ("a b", "x&y") becomes
                // a%20b=x%26y and cannot split the surrounding query.
                return Uri.encode((String) entry.getKey()) + "=" + Uri.encode((String) entry.getValue());
            default:
                CoroutineContext.Element element = (CoroutineContext.Element) value;
                return element instanceof CoroutineDispatcher ? (CoroutineDispatcher) element : null;
        }
    }
}
