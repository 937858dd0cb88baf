/*
 * Callback that receives a single boolean outcome through accept.
 */
package com.talvonia.colors.callback;

public interface BoolConsumer {
    void accept(boolean result);
}
