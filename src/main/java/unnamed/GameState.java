package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Race state between the camera and the track: the cars' positions, speeds and standings.
 */
public abstract class GameState extends Camera {
    
    /** Set when the camera should dip its zoom when the focus car moves back. */
    public static boolean zoomOnSetback;
    
    /** Number of cars in the race. */
    public int laneCount;
    /** Per car: lateral position and distance along the track ([car][x,z]). */
    public int[][] carPositions;
    public int[][] lapStarts;
    public int[][] lastPositions;
    public int[] carSpeeds;
    /** Per car: place in the race, 0 is first. */
    public short[] carRanks;
    /** Per car: lap index of the tile the car was last placed on, and its world vector. */
    public int[] carTiles;
    public int[][] carVectors;
    public SpriteAnimation[] carSprites;
    public int carWidth, carDepth;
    public int[] carSize;
    public int gear;
    public int skidState, shakeOffset;
    public int bonusTarget;
    public int[] options;
    public int markerCount;
    public int[] markerObjects, markerTiles;
    
    /**
     * Allocates the per-car tables the track reads, for the 6 cars of the starting grid.
     */
    protected final void resetState() {
        if (carPositions == null) {
            carPositions = new int[6][2];
            lapStarts = new int[6][2];
            lastPositions = new int[6][2];
            carSpeeds = new int[6];
            carRanks = new short[6];
            carTiles = new int[6];
            carVectors = new int[6][3];
            options = new int[4];
        }
    }
    
    protected final void releaseState() {
        carPositions = null;
        lapStarts = null;
        lastPositions = null;
        carSpeeds = null;
        carRanks = null;
        carTiles = null;
        carVectors = null;
        options = null;
        carSprites = null;
        carSize = null;
        markerObjects = null;
        markerTiles = null;
        markerCount = 0;
    }
    
    public final int getCarCount() {
        return laneCount;
    }
    
    /** The car the camera follows: the player's. */
    public final int getFocusCar() {
        return 0;
    }
    
    public final int[] getCarPosition(int car) {
        return carPositions[car];
    }
    
    public final int[] getPlayerPosition() {
        return carPositions[0];
    }
    
    public final int[] getFocusPosition() {
        return carPositions[getFocusCar()];
    }
    
    public final int getTrackLength() {
        return ((TrackScene) this).trackLength;
    }
    
    /** Speed of the car the camera follows. */
    public final int getScrollSpeed() {
        return carSpeeds[getFocusCar()];
    }
    
    /** Whether a car is close ahead of the focus car (the camera pulls back). */
    public final boolean isAsteroidNear() {
        return false;
    }
    
    /** Whether the camera should take its widest zoom for the given car. */
    public final boolean isBossActive(int car) {
        return false;
    }
    
    /** Whether objects of this type are collected along the track. */
    public static final boolean isCollectible(int type) {
        return false;
    }
    
    /** Lateral position of the marker the arrow points at; below -32768 when there is none. */
    public final int getMarkerX() {
        return Integer.MIN_VALUE;
    }
    
    public final int getMarkerY() {
        return 0;
    }
    
    /** Car whose lap crossing is reported this frame, or -1. */
    public final int getLapCrossing(int car, boolean flag) {
        return -1;
    }
    
    /** Speed limit of the player's car on the road. */
    public final int getBaseSpeed() {
        return 0;
    }
    
    /** Speed limit in the given gear (drag race). */
    public final int getSteeringSpeed(int gear) {
        return 0;
    }
    
    public final boolean isBoosting() {
        return false;
    }
    
    protected final void prepareLayer(Graphics g, int x, int y, int z, int layer) {
    }
    
    protected final void drawPlayerCar(Graphics g, int x, int y, int z) {
    }
    
    protected final void drawOpponent(Graphics g, int car, int x, int y, int z) {
    }
}
