package app.relay;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class CallbackRelay {

    @Nullable
    public Callback callback;

    @Nullable
    public String label;

    @Nullable
    public String tag;

    public void dispatch(final int code, @Nullable final String data) {

        // Read once, so the check and the call use the same callback. If none is set, the event is
        // dropped.
        final Callback cb = this.callback;
        if (cb != null) {
            cb.onEvent(code, data);
        }
    }
}
