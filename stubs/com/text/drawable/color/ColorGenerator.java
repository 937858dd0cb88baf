package com.text.drawable.color;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the text-drawable library's colour generator (com.text.drawable, not served by any
 * registry): picks a colour from a fixed palette by the key's hash, so a key always gets the same
 * colour.
 */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(Arrays.asList(
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
            0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFF4511E, 0xFF6D4C41, 0xFF546E7A));

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        int hash = (key == null) ? 0 : key.hashCode();
        return colors.get(Math.abs(hash % colors.size()));
    }
}
