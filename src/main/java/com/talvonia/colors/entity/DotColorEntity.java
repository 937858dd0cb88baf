/*
 * Stores a dot count and a color as a hex string: setDotColor(int) formats the color through
 * InputChecker.toHex, and getColor parses it back with Color.parseColor.
 */
package com.talvonia.colors.entity;

import android.graphics.Color;

import com.talvonia.colors.comm.InputChecker;

public class DotColorEntity {

    private int dotCount;
    private String dotColor;

    public DotColorEntity() {
    }

    /**
     * Stores the string as given, so getColor later throws IllegalArgumentException if
     * Color.parseColor does not accept its format.
     */
    public DotColorEntity(int dotCount, String dotColor) {
        this.dotCount = dotCount;
        this.dotColor = dotColor;
    }

    public int getDotCount() {
        return dotCount;
    }

    public void setDotCount(int dotCount) {
        this.dotCount = dotCount;
    }

    public String getDotColor() {
        return dotColor;
    }

    public void setDotColor(int dotColor) {
        this.dotColor = InputChecker.toHex(dotColor);
    }

    public int getColor() {
        return Color.parseColor(dotColor);
    }
}
