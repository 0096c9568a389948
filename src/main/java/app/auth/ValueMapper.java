package app.auth;

import android.net.Uri;

import context.ContextElement;
import coroutine.DispatcherElement;
import functions.Mapper;

import java.util.Map;

/**
 * One mapper type serving two jobs, chosen by kind.
 */
public final class ValueMapper implements Mapper {
    // 0: encodes a map entry as "key=value"; otherwise keeps only dispatcher elements
    public final int kind;

    public ValueMapper(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                Map.Entry entry = (Map.Entry) obj;
                // Both sides are URI-encoded so "=" or "&" inside a key or value cannot break the
                // query string.
                return Uri.encode((String) entry.getKey()) + "=" + Uri.encode((String) entry.getValue());
            default:
                ContextElement element = (ContextElement) obj;
                // Returns null for any other element, so callers can filter dispatchers out.
                return element instanceof DispatcherElement ? (DispatcherElement) element : null;
        }
    }
}
