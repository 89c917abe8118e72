package com.ixtatec.launcher;

import com.ixtatec.game.Gamelet;

import unnamed.GameContext;

/**
 * MainMidlet -- the MIDlet entry point.
 */
public class MainMidlet extends Gamelet {
    /**
     * Hands a fresh GameContext to Gamelet, which stores it in the static engine field and starts
     * initialization.
     */
    public MainMidlet() {
        super(new GameContext());
    }
}
