/*
 * Flattened copy of a PatternItemEntity for favorites. The converting constructor takes the id,
 * name, brightness, speed and dot colors, and renames effectMode to feature. The category is not
 * carried over. The no-argument constructor plus the setters fill the object piece by piece
 * instead.
 */
package com.talvonia.colors.entity;

import java.util.List;

public class FavoritePatternDTO {

    private int id;
    private String name;
    private int feature;
    private int brightness;
    private int speed;
    private List<DotColorEntity> dotColorEntities;

    public FavoritePatternDTO() {

    }

    /**
     * A null patternItemEntity throws NullPointerException on the first getter call.
     */
    public FavoritePatternDTO(PatternItemEntity patternItemEntity) {

        this.id = patternItemEntity.getId();
        this.name = patternItemEntity.getName();
        this.feature = patternItemEntity.getEffectMode();
        this.brightness = patternItemEntity.getBrightness();
        this.speed = patternItemEntity.getSpeed();
        // The field takes the same list object the entity holds, so later changes to that list
        // show up here and through getDotColorEntities.
        this.dotColorEntities = patternItemEntity.getDotColorEntities();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }



    public void setName(String name) {
        this.name = name;
    }

    public void setDotColorEntities(List<DotColorEntity> dotColorEntities) {
        this.dotColorEntities = dotColorEntities;
    }

    public String getName() {
        return name;
    }

    public void setFeature(int feature) {
        this.feature = feature;
    }

    public int getFeature() {
        return feature;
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

    public List<DotColorEntity> getDotColorEntities() {
        return dotColorEntities;
    }

}
