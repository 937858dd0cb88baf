/*
 * Generic callback that receives one value of type T through accept.
 */
package com.talvonia.colors.callback;

public interface ValueConsumer<T> {
    void accept(T value);
}
