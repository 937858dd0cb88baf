/*
 * Generic callback that hands one result of type T to onResult.
 */
package com.talvonia.colors.base;

public interface ResultListener<T> {
    void onResult(T result);
}
