package com.tordetix.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.tordetix.sanguo.Emulator;

public class WeatherParticlesSlipTest {

    /** S12: attribute 7 sets the splash limit, the constructor's argument after the lifetime. */
    @Test
    public void attributeSevenSetsMaxSplashes() throws Exception {
        Emulator.start();
        WeatherParticles rain = new WeatherParticles(WeatherParticles.MODE_LINE, 6, 4, 5, 10, 1, 0xFFFFFF, 30, 8, 0);
        rain.setAttribute(WeatherParticles.ATTR_MAX_SPLASHES, 3);
        assertEquals(3, rain.getMaxSplashes());
        assertEquals(30, rain.getLifetime());
    }
}
