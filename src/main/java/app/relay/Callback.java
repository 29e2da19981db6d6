/*
 * Receives an event as an integer code with optional string data.
 */
package app.relay;

import org.jetbrains.annotations.Nullable;

public interface Callback {

    void onEvent(int code, @Nullable String data);
}
