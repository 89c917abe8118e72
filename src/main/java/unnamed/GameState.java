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
    /**
     * Per car: its position before this frame's move ([car][x,z]); getScrollSpeed and
     * getLapCrossing compare carPositions against it.
     */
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
        // Allocates only when the tables are absent, so a second call keeps them and their values.
        // After releaseState the next call allocates fresh zeroed tables.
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
    
    /**
     * Drops every per-car and marker table. resetState allocates only the per-car tables and
     * options again, so carSprites, carSize, markerObjects and markerTiles stay null until set
     * elsewhere. markerCount 0 makes nextMarker find no marker.
     */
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
        // Example: z 5000 now and 4800 before the move give 200. A focus car that moved back gives
        // a negative value.
        return carPositions[getFocusCar()][1] - lapStarts[getFocusCar()][1];
    }
    
    /**
     * Whether a car is close ahead of the focus car: less than two car lengths ahead, in its line
     * (the camera pulls back).
     */
    public final boolean isCarAhead() {
        int[] focus = getFocusPosition();
        for (int i = 0; i < laneCount; i++) {
            int dz = carPositions[i][1] - focus[1];
            int dx = carPositions[i][0] - focus[0];
            // dz > 0 leaves out the focus car itself, whose dz is 0. With carDepth 30, dz from 1
            // to 59 counts; dx must lie strictly within one car width either side.
            if (dz > 0 && dz < 2 * carDepth && dx > -carWidth && dx < carWidth) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Whether the given car is racing a crew boss (event type 4), from its start to its finish: the
     * camera takes its widest zoom for the duel.
     */
    public final boolean isBossActive(int car) {
        return ((RaceScreen) this).isCarTypeFour() && ((RaceScreen) this).carStates[car] == 2;
    }
    
    /** Whether objects of this type are collected along the track: types 12 to 15, the markers. */
    public static final boolean isCollectible(int type) {
        return type >= 12 && type <= 15;
    }
    
    /**
     * Lateral position of the next marker ahead of the player, the one the arrow points at; below
     * -32768 when the track has none.
     */
    public final int getMarkerX() {
        int k = nextMarker();
        // Integer.MIN_VALUE when there is no marker.
        return k == -1 ? Integer.MIN_VALUE : ((TrackScene) this).objPositions[markerObjects[k]];
    }
    
    /**
     * How far ahead of the player the next marker lies, taken as the arrow's height: the arrow
     * drops to the road as the player nears the marker.
     */
    public final int getMarkerY() {
        int k = nextMarker();
        return k == -1 ? 0 : markerAhead(k);
    }
    
    /** Index into markerObjects of the marker closest ahead of the player, or -1. */
    private int nextMarker() {
        int next = -1;
        int nearest = 0;
        for (int k = 0; k < markerCount; k++) {
            int ahead = markerAhead(k);
            // The first marker is taken whatever its distance; on a tie the lower index stays.
            if (next == -1 || ahead < nearest) {
                next = k;
                nearest = ahead;
            }
        }
        return next;
    }
    
    /** How far marker k lies ahead of the player along the lap: its tile's start plus its place. */
    private int markerAhead(int k) {
        TrackScene track = (TrackScene) this;
        int at = track.objDistances[markerObjects[k]];
        // Adds the lengths of the lap's tiles before the marker's tile, in lap order. The marker's
        // tile is expected to appear in lapTiles.
        for (int p = 0; track.lapTiles[p] != markerTiles[k]; p++) {
            at += track.tileLengths[track.lapTiles[p]];
        }
        int length = getTrackLength();
        // The double modulo keeps the result in 0 to length-1, for a marker behind the player too.
        // At 100 with the player at 900 and length 1000: (-800 % 1000 + 1000) % 1000 = 200.
        return ((at - carPositions[0][1]) % length + length) % length;
    }
    
    /**
     * A car other than the given one whose move this frame took it over the start line (lapStarts
     * holds where it was before the move), or -1. The flag is not read; its one caller passes
     * false.
     */
    public final int getLapCrossing(int car, boolean flag) {
        int length = getTrackLength();
        for (int i = 0; i < laneCount; i++) {
            // Integer division counts whole laps. With length 1000, z 990 gives 0 and 1010 gives
            // 1, so the crossing shows only in the frame it happens. The lowest-numbered such car
            // is returned.
            if (i != car && carPositions[i][1] / length > lapStarts[i][1] / length) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Speed limit of the player's car on the road, in world units per second (1365 per km/h):
     * about 174 km/h, 3 km/h more for each engine level (part 1), and a quarter more while the
     * nitro burns.
     */
    public final int getBaseSpeed() {
        // Worked numbers: 238000 / 1365 is about 174 km/h. Engine level 2 gives 246000, and 307500
        // with nitro.
        int speed = 238000 + 4000 * ((RaceScreen) this).modeSettings[1];
        return isBoosting() ? speed * 5 / 4 : speed;
    }
    
    /**
     * Speed limit in the given gear (drag race): gear 5 reaches the road limit without nitro, 0 is
     * neutral. The track adds the nitro's share itself.
     */
    public final int getSteeringSpeed(int gear) {
        // Multiplies before dividing to keep precision: level 0 in gear 3 gives 238000 * 3 / 5 =
        // 142800.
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
        // shakeOffset is in 64ths of a pixel: 192 moves the car down 3 pixels.
        carSprites[0].paint(g, x, y + (shakeOffset >> 6), z);
    }
    
    /** Draws a rival's car at its ground point, scaled by its depth z. */
    protected final void drawOpponent(Graphics g, int car, int x, int y, int z) {
        carSprites[car].paint(g, x, y, z);
    }
}
