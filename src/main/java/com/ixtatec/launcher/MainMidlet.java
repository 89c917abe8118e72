package com.ixtatec.launcher;

import com.ixtatec.game.Gamelet;

import unnamed.GameCanvasScreen;

/**
 * MainMidlet -- the MIDlet entry point.
 */
public class MainMidlet extends Gamelet {
    /**
     * Hands a fresh GameCanvasScreen to Gamelet, which stores it in the static engine field and starts
     * initialization.
     */
    public MainMidlet() {
        super(new GameCanvasScreen());
    }
}
