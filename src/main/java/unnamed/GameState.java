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
    
    /**
     * How far the car the camera follows moved this frame: lapStarts holds each car's position
     * from before the move.
     */
    public final int getScrollSpeed() {
        return carPositions[getFocusCar()][1] - lapStarts[getFocusCar()][1];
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
    
    /**
     * Speed limit of the player's car on the road, in world units per second (1365 per km/h):
     * about 174 km/h, 3 km/h more for each engine level (part 1), and a quarter more while the
     * nitro burns.
     */
    public final int getBaseSpeed() {
        int speed = 238000 + 4000 * ((RaceScreen) this).modeSettings[1];
        return isBoosting() ? speed * 5 / 4 : speed;
    }
    
    /**
     * Speed limit in the given gear (drag race): gear 5 reaches the road limit without nitro, 0 is
     * neutral. The track adds the nitro's share itself.
     */
    public final int getSteeringSpeed(int gear) {
        return (238000 + 4000 * ((RaceScreen) this).modeSettings[1]) * gear / 5;
    }
    
    /** Whether the player's nitro is burning. */
    public final boolean isBoosting() {
        return ((RaceScreen) this).nitroActive;
    }
    
    /** Nothing to set up on this canvas before the track objects are drawn. */
    protected final void prepareLayer(Graphics g, int x, int y, int z, int layer) {
    }
    
    /** Draws the player's car at its ground point; off the road it shakes with shakeOffset. */
    protected final void drawPlayerCar(Graphics g, int x, int y, int z) {
        carSprites[0].paint(g, x, y + (shakeOffset >> 6), z);
    }
    
    /** Draws a rival's car at its ground point, scaled by its depth z. */
    protected final void drawOpponent(Graphics g, int car, int x, int y, int z) {
        carSprites[car].paint(g, x, y, z);
    }
}
