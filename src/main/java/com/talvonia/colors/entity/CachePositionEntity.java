/*
 * Holds a boxed position and mode, set only through the constructor; the no-argument constructor
 * leaves both null, so unboxing them throws.
 */
package com.talvonia.colors.entity;

public class CachePositionEntity {

    private Integer position;
    private Integer mode;

    public CachePositionEntity() {

    }

    public CachePositionEntity(Integer position, Integer mode) {
        this.position = position;
        this.mode = mode;
    }

    public Integer getPosition() {
        return position;
    }

    public Integer getMode() {
        return mode;
    }
}
