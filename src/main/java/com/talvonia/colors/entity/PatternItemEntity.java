/*
 * Holds a pattern: id, name, brightness, speed, effect mode, category and a list of dot colors,
 * through plain accessors. FavoritePatternDTO copies from it, and DailyEventEntity can reference
 * one.
 */
package com.talvonia.colors.entity;

import java.util.List;

public class PatternItemEntity {

    private int id;

    private String name;
    private int brightness;
    private int speed;
    private int effectMode;
    /**
     * Not copied by the FavoritePatternDTO constructor, so a favorite loses this value.
     */
    private int category;
    /**
     * Null until setDotColorEntities is called; the getter returns the stored list itself rather
     * than a copy, so callers share it.
     */
    private List<DotColorEntity> dotColorEntities;

    public int getId() {
        return id;
    }

    public void setDotColorEntities(List<DotColorEntity> dotColorEntities) {
        this.dotColorEntities = dotColorEntities;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public void setEffectMode(int effectMode) {
        this.effectMode = effectMode;
    }

    public int getEffectMode() {
        return effectMode;
    }


    public List<DotColorEntity> getDotColorEntities() {
        return dotColorEntities;
    }

}
