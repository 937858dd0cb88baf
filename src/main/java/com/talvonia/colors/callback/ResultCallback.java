/*
 * Callback reporting an outcome as one of three Result constants.
 */
package com.talvonia.colors.callback;

public interface ResultCallback {
    void accept(Result result);

    enum Result{
        SUCCESS,
        FAILED,
        ERROR
    }
}
