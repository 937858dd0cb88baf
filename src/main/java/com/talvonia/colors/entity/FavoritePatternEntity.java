/*
 * Declares a favorite pattern's fields, keeping the dot colors as one string, with no accessors.
 */
package com.talvonia.colors.entity;

public class FavoritePatternEntity {

    private int id;
    private String name;
    private int brightness;
    private int speed;
    private int feature;
    private String dotColorSeq;
}
