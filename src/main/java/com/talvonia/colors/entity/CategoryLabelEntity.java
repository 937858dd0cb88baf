/*
 * Pairs an int color with a text label through plain accessors; the label stays null and the color
 * 0 until set.
 */
package com.talvonia.colors.entity;

public class CategoryLabelEntity {

    private int color;
    private String label;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
