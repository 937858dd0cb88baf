/*
 * Interface fields, so they are implicitly public static final and shared by all implementers.
 */
package com.talvonia.colors.constant;

public interface PatternConstants {

    /**
     * Packed ARGB ints whose top byte is 0xFF, so all ten colors are fully opaque.
     */
    int[] presetColors = {
            0xFFDF4747,
            0xFF47DF47,
            0xFF4747DF,
            0xFFE4B942,
            0xFF7241DA,
            0xFF36D7D7,
            0xFF4211D5,
            0xFFD71345,
            0xFF008F76,
            0xFF3865C1
    };

    /**
     * Twelve display names, indexed 0 to 11.
     */
    String[] effectNames={"STATIC", "CHASE FORWARD", "CHASE BACKWARD", "CHASE MIDDLE TO OUT", "CHASE OUT TO MIDDLE", "STROBE","FADE", "COMET FORWARD", "COMET BACKWARD", "WAVE FORWARD", "WAVE BACKWARD", "SOLID FADE"};
}
