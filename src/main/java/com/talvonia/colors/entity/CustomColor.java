/*
 * Pairs a long id with an int color; the no-argument constructor leaves both 0, and the setters
 * change either afterwards without any check.
 */
package com.talvonia.colors.entity;

public class CustomColor {


    private int color;

    private long id;

    public CustomColor() {
    }

    public CustomColor(long id, int color) {
        this.id = id;
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getColor() {
        return color;
    }
}
