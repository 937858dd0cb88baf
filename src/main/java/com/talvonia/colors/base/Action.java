/*
 * Callback with no arguments and no result, run through execute().
 */
package com.talvonia.colors.base;

public interface Action {
    void execute();
}
