/*
 * Checks that WeightedPicker maps a random draw onto its frames by weight, with the random source
 * swapped for one that returns a fixed value.
 */
package com.tordetix.engine;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;
import com.tordetix.sanguo.WorldFixture;

public class WeightedPickerTest {

    /** Two frames of weight one: draw 0 picks the first, draw 1 the second. */
    @Test
    public void eachDrawPicksTheFrameItFallsOn() throws Exception {
        Emulator.start();
        WeightedPicker picker = new WeightedPicker(WorldFixture.png(4, 4, Color.GREEN));
        picker.kinds = new short[] { 0, 0 };
        picker.weights = new short[] { 1, 1 };
        picker.buildIndex();

        assertEquals(0, picker.pick(draw(0), 15)[0]);
        assertEquals(1, picker.pick(draw(1), 15)[0]);
    }

    /**
     * nextBounded always returns the given value, whatever bound pick passes, so each pick sees
     * exactly that draw.
     */
    private static LcgRandom draw(final int value) {
        return new LcgRandom(0) {
            public int nextBounded(int n) {
                return value;
            }
        };
    }
}
