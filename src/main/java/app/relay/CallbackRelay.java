/*
 * Holds an optional callback and forwards each dispatched event to it, dropping the event when
 * none is set.
 */
package app.relay;

import org.jetbrains.annotations.Nullable;

public final class CallbackRelay {

    @Nullable
    public Callback callback;

    @Nullable
    public String appKey;

    @Nullable
    public String appSecret;

    public void dispatch(final int code, @Nullable final String data) {

        // Copying the field once lets the null check and the call use the same callback.
        final Callback cb = this.callback;
        if (cb != null) {
            cb.onEvent(code, data);
        }
    }
}
