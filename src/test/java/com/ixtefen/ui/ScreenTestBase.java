package com.ixtefen.ui;

import org.junit.After;
import org.junit.Before;

/** A screen test's frame: the endpoint up and the world entered before each test, the game canvas back after it. */
public abstract class ScreenTestBase {

    @Before
    public void enter() throws Exception {
        ScreenProbe.enter();
    }

    @After
    public void backToGame() throws InterruptedException {
        ScreenProbe.backToGame();
    }
}
