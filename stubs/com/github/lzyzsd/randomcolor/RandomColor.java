// Stand-in for RandomColor (com.github.lzyzsd.randomcolor), which no Maven registry serves.
package com.github.lzyzsd.randomcolor;

import android.graphics.Color;

import java.util.Random;

/**
 * Random attractive colours: a random hue with saturation and brightness kept in a bright range.
 */
public class RandomColor {
    private final Random random = new Random();

    public int randomColor() {
        float hue = random.nextInt(360);
        float saturation = 0.55f + random.nextFloat() * 0.4f;
        float value = 0.7f + random.nextFloat() * 0.3f;
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
