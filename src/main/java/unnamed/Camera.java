/*
 * Holds the camera for the track view: a zoom level driven by a small state machine, the world
 * point shown at the screen centre, screen offsets built from tilt and sway, and static helpers
 * that project between world and screen. resetCamera sets the starting values, including
 * followDistance, which the neutral checks in updateCamera compare against. Each updateCamera call
 * steps the zoom state, follows the focus from Display.engine and decays the shake, sway and tilt
 * that the setters start.
 */
package unnamed;

public abstract class Camera extends DataLoader {
    
    /**
     * Subtraction binds before >>, so offsetX is (240 - viewHeight) / 2, which is 32 for a
     * viewHeight of 176. cameraOffset starts one zoom level behind zero, and unlocking also clears
     * shake and sway.
     */
    protected final void resetCamera() {
        centerX = 0;
        centerY = 16384;
        cameraOffset = -zoom;
        baseY = 0;
        offsetX = 240 - viewHeight >> 1;
        offsetY = viewWidth - viewHeight;
        tiltX = tiltY = 0;
        cameraState = CAMERA_NEUTRAL;
        followDistance = Display.engine.getTrackLength() / 3;
        
        setLockedMode(false);
        shakeEndTime = 0;
    }
    
    private static final int CAMERA_NEUTRAL = 0;
    private static final int CAMERA_UNZOOM_SLOW = 3;
    private static final int CAMERA_UNZOOM_FAST = 4;
    private static final int CAMERA_LOCK_FOCUS = 5;
    private static final int CAMERA_CAR_AHEAD_ZOOM = 7;
    private static final int CAMERA_CAR_AHEAD_UNZOOM = 8;
    private static final int CAMERA_BOSS_ZOOM = 11;
    
    /**
     * Car-ahead zoom grows to at most 36864 and boss zoom to 45056. Unzooming settles at base
     * 20480, and slow unzoom bottoms out at 18023 before handing over to fast. The default level
     * seeds defaultZoom, which is the shake amount in locked mode.
     */
    private static final int CAMERA_DEFAULT_ZOOM_LEVEL = 8192;
    private static final int CAMERA_BASE_ZOOM_LEVEL = 20480;
    private static final int CAMERA_MIN_ZOOM_LEVEL = 18023;
    private static final int CAMERA_MAX_ZOOM_LEVEL = 36864;
    private static final int CAMERA_BOSS_ZOOM_LEVEL = 45056;
    
    private static final int CAMERA_SWAY_DEAD_ZONE = 1024;
    private static final int CAMERA_TILT_DAMPING = 3686;
    private static final int CAMERA_SWAY_DAMPING = -2867;
    
    protected int mode2;
    protected int[] frameRect = new int[4];
    
    public static int zoom = CAMERA_BASE_ZOOM_LEVEL;
    
    private static int lastPosition = 0, cameraState = CAMERA_NEUTRAL, previousState = CAMERA_NEUTRAL;
    public static int defaultZoom = CAMERA_DEFAULT_ZOOM_LEVEL;
    
    private int followDistance;
    private boolean cameraLocked = false;
    private long shakeEndTime;
    private int shakeAmount;
    
    protected static void changeState(final int newState) {
        previousState = cameraState;
        cameraState = newState;
    }
    
    /**
     * Each zooming state scales zoom by a fixed percentage per call and clamps at its bound: from
     * base 20480, car-ahead zoom gives 21299, then 22150, until it is capped at 36864.
     */
    protected final void updateCamera(final int interpolationFactor) {
        // updates camera zoom based on game state
        final int focusPosition = Display.engine.getFocusPosition()[1];
        switch(cameraState) {
            case CAMERA_NEUTRAL: {
                // Neutral reacts only once the focus has passed followDistance. Later checks
                // override earlier ones, so a boss beats a car ahead and a setback beats both.
                // These checks assign directly, so previousState keeps its old value.
                if(focusPosition >= followDistance) {
                    if(cameraState != CAMERA_LOCK_FOCUS) {
                        if(((GameState) this).isCarAhead()) {
                            cameraState = CAMERA_CAR_AHEAD_ZOOM;
                        }
                    }
                    if(cameraState != CAMERA_BOSS_ZOOM) {
                        if(((GameState) this).isBossActive(0)) {
                            cameraState = CAMERA_BOSS_ZOOM;
                        }
                    }
                    // position went back since the last update
                    if(GameState.zoomOnSetback) {
                        if(focusPosition < lastPosition) {
                            // changeState left previousState at CAMERA_UNZOOM_FAST when a fast
                            // unzoom ended. While it still holds that value, a setback does not
                            // start another slow unzoom.
                            if(previousState != CAMERA_UNZOOM_FAST) {
                                cameraState = CAMERA_UNZOOM_SLOW;
                            }
                        }
                    }
                }
            }
            break;
            
            case CAMERA_CAR_AHEAD_ZOOM: {
                zoom = zoom * 104 / 100;
                if(zoom > CAMERA_MAX_ZOOM_LEVEL) {
                    zoom = CAMERA_MAX_ZOOM_LEVEL;
                }
                if(!((GameState) this).isCarAhead()) {
                    changeState(CAMERA_CAR_AHEAD_UNZOOM);
                }
            }
            break;
            
            case CAMERA_BOSS_ZOOM: {
                zoom = zoom * 105 / 100;
                if(zoom > CAMERA_BOSS_ZOOM_LEVEL) {
                    zoom = CAMERA_BOSS_ZOOM_LEVEL;
                }
                if(!((GameState) this).isBossActive(0)) {
                    changeState(CAMERA_NEUTRAL);
                }
            }
            break;
            
            case CAMERA_CAR_AHEAD_UNZOOM: {
                zoom = zoom * 100 / 101;
                if(zoom < CAMERA_BASE_ZOOM_LEVEL) {
                    zoom = CAMERA_BASE_ZOOM_LEVEL;
                    changeState(CAMERA_NEUTRAL);
                }
            }
            break;
            
            case CAMERA_UNZOOM_FAST: {
                zoom = zoom * 102 / 100;
                if(zoom > CAMERA_BASE_ZOOM_LEVEL) {
                    zoom = CAMERA_BASE_ZOOM_LEVEL;
                    changeState(CAMERA_NEUTRAL);
                }
            }
            break;
            
            // Divides zoom by 1.02 per call, so 20480 becomes 20078 at first, until it falls under
            // 18023. It then pins that minimum and switches to fast, which multiplies by 1.02 back
            // up to base.
            case CAMERA_UNZOOM_SLOW: {
                zoom = zoom * 100 / 102;
                if(zoom < CAMERA_MIN_ZOOM_LEVEL) {
                    zoom = CAMERA_MIN_ZOOM_LEVEL;
                    changeState(CAMERA_UNZOOM_FAST);
                }
            }
            break;
            default:
                break;
        }
        lastPosition = focusPosition;
        
        // follow the focus car
        cameraOffset += Display.engine.getScrollSpeed();
        centerX = Display.engine.getFocusPosition()[0];
        
        if(shakeEndTime != 0 && shakeEndTime < Display.engine.currentTime) {
            shakeAmount = 0;
            shakeEndTime = 0;
            this.swayX = 0;
            this.swayY = 0;
        }
        
        // Shake redraws sway at random on every call. Without shake, sway shrinks by the damping
        // factor and snaps to zero once it is inside ±1024.
        if(shakeAmount != 0) {
            
            this.swayX = RandomUtil.nextRandom(-shakeAmount, shakeAmount);
            this.swayY = RandomUtil.nextRandom(-shakeAmount, shakeAmount);
            
        } else {
            
            // dampen camera movement over time
            if(-CAMERA_SWAY_DEAD_ZONE < this.swayY && this.swayY < CAMERA_SWAY_DEAD_ZONE) {
                this.swayY = 0;
            } else {
                this.swayY = FixedMath.mul12(this.swayY, CAMERA_SWAY_DAMPING);
            }
            if(-CAMERA_SWAY_DEAD_ZONE < this.swayX && this.swayX < CAMERA_SWAY_DEAD_ZONE) {
                this.swayX = 0;
            } else {
                this.swayX = FixedMath.mul12(this.swayX, CAMERA_SWAY_DAMPING);
            }
            
        }
        
        // camera tilt
        if(this.tiltLocked) {
            
            // tiltX decays only after setTilt(0). The arithmetic shift snaps 0 to 4095 to zero,
            // but any negative value shifts to -1 and keeps being damped.
            if ((this.tiltX >> 12) == 0) {
                this.tiltX = 0;
            } else {
                this.tiltX = FixedMath.mul12(this.tiltX, CAMERA_TILT_DAMPING);
            }
            
        }
        
        // With a target, tiltY is scaled by 5120 only while it lies between zero and the target on
        // the same side. Starting from ±16384 it grows until it passes the target, and can
        // overshoot by one step.
        if (!this.hasTiltTarget) {
            if ((this.tiltY >> 12) == 0) {
                this.tiltY = 0;
            } else {
                this.tiltY = FixedMath.mul12(this.tiltY, CAMERA_TILT_DAMPING);
            }
        } else if (this.tiltY <= this.tiltTarget && this.tiltY > 0 || this.tiltY >= this.tiltTarget && this.tiltY < 0) {
            this.tiltY = FixedMath.mul12(this.tiltY, 5120);
        }
        
        if ((this.tiltZ >> 12) == 0) {
            this.tiltZ = 0;
        } else {
            this.tiltZ = FixedMath.mul12(this.tiltZ, CAMERA_TILT_DAMPING);
        }
        
    }
    
    // Fixed-point division that returns 0 if b is 0
    public static final int divideSafe(final int a, final int b) {
        return b == 0 ? 0 : FixedMath.div12(a, b);
    }
    
    // projectX - Converts world x coordinate to screen x coordinate using perspective projection
    public static final int projectX(final int x, final int z) {
        // Only perform division if z is non-zero to prevent division by zero
        return z != 0 ? ((viewHeight * (x - centerX) / z) >> 1) + (viewHeight >> 1) : viewHeight / 2;
    }
    
    // projectY - Converts world y coordinate to screen y coordinate using perspective projection
    public static final int projectY(final int y, final int z) {
        // Check for zero z to avoid division by zero
        return z == 0 ? 0 : (viewHeight >> 1) - (viewHeight * (y - centerY) / z >> 1);
    }
    
    // unprojectY - Approximate inverse of projectY for a screen row; returns -1 when undefined
    protected static final int unprojectY(final int screenY, final int z) {
        // 28672 is 7 * 4096, so the divisor is zero on the middle row. With viewHeight 176,
        // screenY 88 gives 88 * 4096 * 14 / 176 = 28672, and -1 is returned.
        final int divisor = ((viewHeight - screenY) << 12) * 14 / viewHeight - 28672;
        if (divisor == 0) {
            return -1;
        }
        return FixedMath.div12(7 * (0 - centerY), divisor);
    }
    
    /**
     * The bracketed term runs from -28672 at x = 0, through 0 at x = viewHeight / 2, to 28672 at x
     * = viewHeight. The centre column therefore maps to centerX at any depth.
     */
    public static final int toWorldX(final int x, final int z) {
        return FixedMath.mul12(((x * 14) << 12) / viewHeight - 28672, z) / 7 + centerX;
    }
    
    public static final int toWorldOffset(final int screenOffset, final int z) {
        return FixedMath.mul12(((screenOffset * 14) << 12) / viewHeight, z) / 7;
    }
    
    private int offsetX, offsetY, tiltX, tiltY, tiltZ, tiltTarget, swayY;
    int baseY, swayX;
    private boolean tiltLocked, hasTiltTarget;
    
    public final int getScreenX() {
        return  offsetX - ((tiltX + tiltY + tiltZ) >> 12) + (swayX >> 12);
    }
    
    public final int getScreenY() {
        return offsetY + (swayY >> 12);
    }
    
    /**
     * Leaves previousState alone, unlike changeState. Choosing neutral also restores base zoom and
     * unlocks.
     */
    public final void setCameraState(final int newState) {
        cameraState = newState;
        if (cameraState == CAMERA_NEUTRAL) {
            zoom = CAMERA_BASE_ZOOM_LEVEL;
            setLockedMode(false);
        }
    }
    
    /**
     * cameraLocked is set first so that the setShake(0, 0) used for unlocking gets past the locked
     * guard in setShake.
     */
    public final void setLockedMode(final boolean locked) {
        cameraLocked = locked;
        if (cameraLocked) {
            setShake(defaultZoom, 0);
        } else {
            setShake(0, 0);
        }
    }
    
    /**
     * While locked, a request for zero shake is ignored, so only unlocking ends it. Zero also
     * clears sway at once instead of letting it damp.
     */
    public final void setShake(final int shakeAmount, final int unused) {
        if (cameraLocked && shakeAmount == 0) {
            return;
        } else {
            this.shakeAmount = shakeAmount;
        }
        
        if (shakeAmount == 0) {
            swayX = swayY = 0;
        }
    }
    
    /**
     * A nonzero value takes effect only while the current sway is inside the dead zone, so a swing
     * in progress is not cut off.
     */
    public final void setSwayY(final int value, final int unused) {
        if (value == 0) {
            swayY = 0;
        } else if (-CAMERA_SWAY_DEAD_ZONE < swayY && swayY < CAMERA_SWAY_DEAD_ZONE) {
            swayY = value;
        }
    }
    
    public final void setTilt(final int tiltX) {
        tiltLocked = tiltX == 0;
        if (!tiltLocked) {
            this.tiltX = tiltX;
        }
    }
    
    /**
     * A nonzero target moves the current tiltY into tiltZ to decay on its own, then restarts tiltY
     * at 16384 with the target's sign. Zero only drops the target.
     */
    public final void setTiltTarget(final int tiltTarget) {
        this.tiltTarget = tiltTarget;
        hasTiltTarget = tiltTarget != 0;
        if (hasTiltTarget) {
            tiltZ = tiltY;
            tiltY = tiltTarget > 0 ? 16384 : -16384;
        }
    }
    
    /**
     * centerX and centerY are the world point at the screen centre. unprojectY and the toWorld
     * helpers divide by viewHeight, so it must be nonzero.
     */
    static int centerX, centerY, viewHeight;
    public static int cameraOffset;
    public int viewWidth;
    static int nearDistance, startOffset;
    int pitch, screenBottom, objectCursor;
    
}
