/*
 * Paints the menu and information screens for a 240 by 320 display and sizes their scrolling
 * lists. updateLayout measures the room left under the header block into availableHeight and, when
 * the state's mode changes, pushes a seven-slot scroll frame into frames. paintScreen then reads
 * availableHeight, draws the background, header and footer sprites, and switches on the state's
 * flags to a per-style painter. Flags 1, 4, 8, 16, 256 and 1024 go on to paintEntries, which picks
 * a window of rows that fits and draws highlights, marks and scroll markers. cornerBuffer is
 * shared scratch that each getFrameRect call overwrites, and paintScreen eases Display.engine's
 * slide offsets toward zero on each call that reaches the list with layers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen2 extends BaseScreen {

    /**
     * reset clears these, but the slide animation in paintScreen moves Display.engine's own
     * slideOffsetX and slideOffsetY instead.
     */
    public int slideOffsetX;
    public int slideOffsetY;
    public boolean slideFinished;
    /**
     * Vertical shift added to the list top on board 41; the flag 1024 branch of paintScreen only
     * picks a caption for boards 40 and 41 while this is zero or more.
     */
    public int cursorY;
    private int slideX;
    private int slideY;
    /**
     * List height in pixels set by updateLayout; paintScreen gives it to the list and
     * paintTextBlock centres the titles around it, so it stays 0 until updateLayout has run.
     */
    private int availableHeight;
    /**
     * Space between the list and its scroll markers; reset sets it to 5, and wrapText and the flag
     * 2 and 512 list subtract it from their widths.
     */
    private int gap;
    private static int tickCounter = 0;
    /**
     * Static, so every instance shares it: each type 3 row on the busy stage map advances it
     * through 0 to 3, and cycleDirection follows as -1, 0, 1, then keeps 1 on index 3, which is
     * added to that row's y as a small vertical bob.
     */
    private static int cycleIndex = 0;
    private static int cycleDirection = 0;
    /**
     * Loaded from "/menumeniubg.png" on the first paint that finds hud set; a failed load leaves
     * it null, so the load is tried again on the next paint.
     */
    public Image backgroundImage = null;
    /** Menu sprites from "?20?": header frame 7, footer frames 3 and 8, highlight bars 4 and 5. */
    public TileMap sceneLayer;
    /** The menu sheet from "/menu.uspac"; while it is null, menus get a black background. */
    public TileMap hud;
    /** Blink phase of the "press 5" line on menus 3 and 5, toggled by MenuScreen.update. */
    public boolean textVisible;
    /** The part row (0 to 2) last changed on menu 41. */
    public int unlockCount;
    /** Extra gap between the two copies of a scrolling ticker line. */
    public int textGap;
    /** On flag 256 lists, the 1-based row to highlight instead of the selection. */
    public int highlightRow;
    /** Ticks left on menu 1 (flag 16); MenuScreen.update saves and opens menu 6 when it runs out. */
    public int countdown;
    // the stage map's ticker text and the stage it was built for
    private String tipText;
    /**
     * Compared with selectedTrack so that the tip text is rebuilt only when the selected stage
     * changes.
     */
    private int shownTrack;

    /**
     * clearBoard runs before the fields are cleared; gap is the only field given a non-zero value,
     * the 5 pixels that wrapText and the list width take out.
     */
    public final void reset() {
        clearBoard();
        this.slideX = 0;
        this.slideY = 0;
        this.cursorY = 0;
        this.slideFinished = false;
        this.slideOffsetX = 0;
        this.slideOffsetY = 0;
        this.gap = 5;
    }

    /**
     * Computes availableHeight from the header block and, only when state.getInts()[0] differs
     * from mode, adjusts the scroll frames: decrementFrame for most types, then a fresh frame for
     * list flags. The header bottom is the larger of the title lines' height and cornerBuffer[3],
     * which is header frame 7's height, or 53 when sceneLayer is null.
     */
    public final void updateLayout(ScriptState state, int mode, int type) {
        int paramHeight = marginY << 1;
        int bottomMarker = Display.scaleX(0);
        if (sceneLayer != null) {
            // getFrameRect writes frame 7's rectangle into cornerBuffer; slot 3 is read below as
            // the header height.
            sceneLayer.getFrameRect(7, cornerBuffer);
        } else {
            cornerBuffer[3] = 53;
        }
        char[][] tables = state.getTables();
        if (tables != null) {
            // Each title line costs one small-font line plus rowGap; e.g. two titles with a
            // 12-pixel line and rowGap 2 add 28.
            bottomMarker += (Display.engine.smallFont.getLineHeight() + rowGap) * tables.length;
        }

        if (bottomMarker <= cornerBuffer[3]) {
            bottomMarker = cornerBuffer[3];
        }

        // Height left on the 320-tall screen after the header block, one footer line, and marginY
        // above and below; e.g. 80 + 16 + 10 gives 214.
        int listHeight = 320 - bottomMarker - (Display.engine.smallFont.getLineHeight() + rowGap) - paramHeight;
        availableHeight = listHeight;

        // Frames are only touched when the state's first int differs from mode, so repeated calls
        // for the same mode keep the current frame and its position.
        if (state.getInts()[0] != mode) {
            // decrementFrame runs for every type except 0, 4, 8, 16, 1024 and 8192, and it runs
            // before any new frame is pushed.
            if (type != 0 && type != 4 && type != 8 && type != 16 && type != 1024 && type != 8192) {
                decrementFrame();
            }

            int flags;
            // A new frame is pushed for any flag value outside 0, 4, 8, 16, 1024 and 8192.
            if ((flags = state.getFlags()) != 0 && flags != 4 && flags != 8 && flags != 16 && flags != 1024
                    && flags != 8192) {
                // Visible rows are counted over availableHeight plus one rowGap, since the last
                // row needs no gap after it; e.g. 214 + 2 over 18 + 2 per row gives 10 visible
                // rows, and 25 items leave 15 hidden.
                int scrollHeight = availableHeight + rowGap;
                int totalCount = state.countAll();
                int itemHeight = Display.engine.font.getLineHeight() + rowGap;
                // push a new scroll frame: [0] position, [1] visible, [2] hidden, [3] item height, [4] total
                int frameOffset = (frameIndex = Math.min(frameIndex + 1, 4)) * 7;
                // Each frame takes seven shorts at frameIndex * 7, and frameIndex is capped at 4,
                // so a sixth push reuses the fifth slot. The zero check guards the division; a
                // frame with no item height gets 0 visible and 0 hidden. Hidden goes negative when
                // there are fewer items than rows, and slots 5 and 6 are always cleared.
                if (itemHeight != 0) {
                    short visibleCount = (short) (scrollHeight / itemHeight);
                    frames[frameOffset + 1] = visibleCount;
                    frames[frameOffset + 2] = (short) (totalCount - visibleCount);
                } else {
                    frames[frameOffset + 2] = 0;
                    frames[frameOffset + 1] = 0;
                }

                frames[frameOffset + 3] = (short) itemHeight;
                frames[frameOffset + 4] = (short) totalCount;
                frames[frameOffset] = 0;
                frames[frameOffset + 6] = 0;
                frames[frameOffset + 5] = 0;
            }
        }
    }

    /**
     * Draws one frame of the current menu in layers: background, then header and footer, then the
     * flag-specific content on top, then subtitles last. Two overlays chosen by StatsCanvas fields
     * return early and skip the content and the subtitles.
     */
    public final void paintScreen(Graphics gx, ScriptState state) {
        gx.setClip(0, 0, 240, 320);
        int flags = state.getFlags();
        // Bit 22 of the state's second int (value 4194304) suppresses the background, header and
        // footer, so nothing is filled before the content.
        if ((state.getInts()[1] & 4194304) == 0) {
            if (hud != null) {
                if (backgroundImage == null) {
                    try {
                        backgroundImage = Image.createImage("/menumeniubg.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (backgroundImage != null) {
                    // Shift binds looser than minus, so the x is (240 - width) / 2: a 200-wide
                    // image lands at 20, centred.
                    gx.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, 0);
                }
            } else {
                // -16777216 is 0xFF000000; setColor keeps only the low 24 bits, so this fills
                // black.
                gx.setColor(-16777216);
                gx.fillRect(0, 0, 240, 320);
            }

            if (sceneLayer != null) {
                sceneLayer.getFrameRect(7, cornerBuffer);
                // Header frame 7 is centred using its width in cornerBuffer[2], which the line
                // above has just filled.
                sceneLayer.paintFrame(gx, 7, -1, 120 - cornerBuffer[2] / 2, 0);
                int footerHeight = sceneLayer.getFrameY(3);
                int footerWidth = sceneLayer.getFrameX(3);
                // Footer frame 3 is repeated across the full width; the last copy may run past 240
                // and is cut by the clip.
                for (int x = 0; x < 240; x += footerWidth) {
                    sceneLayer.paintFrame(gx, 3, -1, x, 320 - footerHeight);
                }
            }
        }

        // The flags are copied into StatsCanvas.memoryUsed on every paint, before either early
        // return.
        StatsCanvas.memoryUsed = flags;
        // While StatsCanvas.fps is 3 and shown is set, only two centred lines are drawn over the
        // background, and the method returns before any content or subtitles.
        if (StatsCanvas.fps == 3 && StatsCanvas.shown) {
            gx.setColor(0);
            gx.setFont(StatsCanvas.defaultFont);
            BitmapFont.drawOutlinedString(gx, "\u6682\u505c", StatsCanvas.screenWidth - StatsCanvas.defaultFont.stringWidth("\u6682\u505c") >> 1, 10, 0);
            BitmapFont.drawOutlinedString(gx, "\u6309 5 \u952e\u7ee7\u7eed", StatsCanvas.screenWidth - StatsCanvas.defaultFont.stringWidth("\u6309 5 \u952e\u7ee7\u7eed") >> 1,
                    StatsCanvas.screenHeight - StatsCanvas.defaultFont.getHeight() >> 1, 0);
            return;
        }

        // Flag 2 with StatsCanvas.selected at 23 replaces the screen with a full-screen dialog;
        // memoryFree 0 and 1 pick its layout, any other value draws nothing more, and all three
        // cases return.
        if (flags == 2 && StatsCanvas.selected == 23) {
            if (StatsCanvas.memoryFree == 0) {
                gx.setColor(0);
                gx.fillRect(0, 0, StatsCanvas.screenWidth, StatsCanvas.screenHeight);
                gx.setColor(16777215);
                gx.setFont(StatsCanvas.defaultFont);
                gx.drawString("\u786e\u8ba4\u9000\u51fa",
                        StatsCanvas.screenWidth - StatsCanvas.defaultFont.stringWidth("\u786e\u8ba4\u9000\u51fa") >> 1, StatsCanvas.screenHeight - StatsCanvas.defaultFont.getHeight() >> 1, 0);
                // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, putting the two soft-key labels
                // in the lower corners 2 pixels in.
                gx.drawString("\u662f", 2, StatsCanvas.screenHeight - 2, 36);
                gx.drawString("\u5426", StatsCanvas.screenWidth - 2, StatsCanvas.screenHeight - 2, 40);
                return;
            }

            if (StatsCanvas.memoryFree == 1) {
                gx.setColor(0);
                gx.fillRect(0, 0, StatsCanvas.screenWidth, StatsCanvas.screenHeight);
                gx.setFont(StatsCanvas.defaultFont);
                gx.drawImage(StatsCanvas.background, StatsCanvas.screenWidth - StatsCanvas.background.getWidth() >> 1, StatsCanvas.screenHeight - StatsCanvas.background.getHeight() >> 1, 0);
                gx.setColor(16777215);
                // The three lines form a block three font heights tall centred on the screen and
                // lifted 10 pixels, with 2 pixels between lines.
                gx.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
                        StatsCanvas.screenWidth - StatsCanvas.defaultFont.stringWidth("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f") >> 1,
                        (StatsCanvas.screenHeight - StatsCanvas.defaultFont.getHeight() * 3 >> 1) - 10, 0);
                gx.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                        StatsCanvas.screenWidth - StatsCanvas.defaultFont.stringWidth("\u5c3d\u5728\u6e38\u620f\u9891\u9053") >> 1,
                        (StatsCanvas.screenHeight - StatsCanvas.defaultFont.getHeight() * 3 >> 1) + StatsCanvas.defaultFont.getHeight() + 2 - 10, 0);
                gx.drawString("wap.games.example", StatsCanvas.screenWidth - StatsCanvas.defaultFont.stringWidth("wap.games.example") >> 1,
                        (StatsCanvas.screenHeight - StatsCanvas.defaultFont.getHeight() * 3 >> 1) + (StatsCanvas.defaultFont.getHeight() << 1) + 4 - 10, 0);
                gx.drawString("\u786e\u5b9a", 2, StatsCanvas.screenHeight - 2, 36);
                gx.drawString("\u9000\u51fa", StatsCanvas.screenWidth - 2, StatsCanvas.screenHeight - 2, 40);
            }
            return;
        }

        // The labelled block lets a case skip the shared list code below with break content; a
        // plain break leaves only the switch and goes on to the list. Flags 1, 4, 8, 16, 256 and
        // 1024 take that path.
        content: {
            switch (flags) {
                case 1:
                case 4:
                case 8:
                case 16:
                case 256:
                    break;
                case 2:
                case 512: {
                    // Board 36 shows a full-screen text page: the layer lines centred near y 160
                    // and a wrapped footer from text 19 at the bottom.
                    if (board.getInts()[0] == 36) {
                        gx.setColor(0);
                        gx.fillRect(0, 0, 240, 320);
                        char[][] wrapped = wrapText(DataLoader.getText(19), CharTable.createCharTable(), 0, 0, -1, false);
                        int footerHeight = (wrapped.length + 1) * Display.engine.font.getLineHeight();
                        int textTop;
                        // The lines start half their height above the middle; if they would run
                        // into the footer they are centred in the space above it instead. E.g. 10
                        // lines of 20 with an 80-pixel footer span 60 to 260, past 240, so the top
                        // becomes 120 - 100 = 20.
                        if ((textTop = 160 - state.getLayers()[0].length / 2 * Display.engine.font.getLineHeight())
                                + state.getLayers()[0].length * Display.engine.font.getLineHeight() > 320 - footerHeight) {
                            textTop = (320 - footerHeight) / 2 - state.getLayers()[0].length / 2 * Display.engine.font.getLineHeight();
                        }

                        paintLines(gx, state.getLayers()[0], 0, state.getLayers()[0].length, Display.engine.font,
                                marginX + (240 - marginX) / 2, textTop, 0, 17);
                        paintWrapped(gx, Display.engine.font, wrapped, 0, 320 - footerHeight, 240, 0, getStep(), true, true);
                        break content;
                    }

                    gx.setColor(0);
                    // The list starts one rowGap below the y that paintTextBlock returns.
                    int top = 0 + (paintTextBlock(gx, state.getTables()) + rowGap);
                    // The up marker shows when a scroll frame exists and its position slot is not
                    // 0; the down marker shows whenever isAtEnd reports false.
                    boolean showUp = frameIndex != -1 && frames[frameIndex * 7] != 0;
                    boolean showDown = !isAtEnd();
                    // At most getStep rows are drawn, starting at getValue; paintLines clamps the
                    // end to the layer count.
                    int visibleCount = Math.min(state.getLayers()[0].length, getStep());
                    int left = marginX;
                    int listTop = top;
                    int listWidth = 240 - left;
                    // Width is narrowed by gap and markerWidth whenever a marker is visible, leaving
                    // room beside the list.
                    if (showUp || showDown) {
                        listWidth -= this.gap + markerWidth;
                    }

                    int listHeight = this.availableHeight;
                    Display.engine.font.getLineHeight();
                    // Anchor 3 (HCENTER|VCENTER) makes paintLines centre the block on centerY, the
                    // middle of availableHeight; board 32 draws its lines with no gap between
                    // them.
                    int centerY = listTop + listHeight / 2;
                    int firstLine;
                    int lastLine = (firstLine = getValue()) + visibleCount;
                    if (board.getInts()[0] == 32) {
                        int middleY = listTop + listHeight / 2;
                        paintLines(gx, state.getLayers()[0], firstLine, lastLine, Display.engine.font, left + listWidth / 2, middleY, 0, 3);
                    } else {
                        paintLines(gx, state.getLayers()[0], firstLine, lastLine, Display.engine.font, left + listWidth / 2, centerY, rowGap, 3);
                    }

                    // Markers are drawn at x 120 with anchor 17 (TOP|HCENTER), the up one a line
                    // above the list top and the down one at the list's bottom edge.
                    if (showUp) {
                        Display.engine.font.drawChars(gx, Display.engine.getTopMarker(), 120, top - Display.engine.font.getLineHeight(), 17);
                    }

                    if (showDown) {
                        Display.engine.font.drawChars(gx, Display.engine.getBottomMarker(), 120, listTop + listHeight, 17);
                    }

                    // Only boards 82, 83, 34 and 33 add drawAchievements over the list.
                    if (board.getInts()[0] != 82 && board.getInts()[0] != 83 && board.getInts()[0] != 34
                            && board.getInts()[0] != 33) {
                        break content;
                    }

                    drawAchievements(gx);
                    break content;
                }
                case 32:
                case 64: {
                    // The text band runs from textTop to the bottom with one scaleX(24000) margin
                    // above the text and one below; e.g. a margin of 12 with 3 lines of 16 gives
                    // textTop = 320 - 24 - 48 = 248.
                    int textTop = 320 - 2 * Display.scaleX(24000) - Display.engine.font.getLineHeight() * state.getLayers()[0].length;
                    int backgroundColor;
                    Image image;
                    // Both flags fill white; only 64 has an image, the splash image centred, and a
                    // black band from textTop down for the text.
                    if (flags == 64) {
                        backgroundColor = 16777215;
                        image = Display.engine.splashImage;
                    } else {
                        backgroundColor = 16777215;
                        image = null;
                    }

                    gx.setColor(backgroundColor);
                    gx.fillRect(0, 0, 240, 320);
                    // image is null when flags is 32, and then only the background is drawn.
                    if (image != null) {
                        gx.drawImage(image, 120, 160, 3);
                    }
                    if (flags == 64) {
                        gx.setColor(0);
                        gx.fillRect(0, textTop, 240, 320 - textTop);
                    }

                    // When textVisible is set, getStep lines from getValue are drawn one margin
                    // into the band.
                    if (textVisible) {
                        int textY = textTop + Display.scaleX(24000);
                        gx.setColor(0);
                        int firstLine;
                        int lastLine = (firstLine = getValue()) + getStep();
                        paintLines(gx, state.getLayers()[0], firstLine, lastLine, Display.engine.font, 120, textY, rowGap, 17);
                    }
                    break content;
                }
                case 128: {
                    // The cached background is centred with anchor 3; the text ends one
                    // scaleX(24000) margin above the bottom, its height taken from the layer
                    // count.
                    gx.drawImage(Display.engine.cachedBackground, 120, 160, 3);
                    Display.engine.cachedBackground.getHeight();
                    if (textVisible) {
                        gx.setColor(0);
                        int textY = 320 - Display.scaleX(24000) - Display.engine.font.getLineHeight() * state.getLayers()[0].length;
                        int firstLine;
                        int lastLine = (firstLine = getValue()) + getStep();
                        paintLines(gx, state.getLayers()[0], firstLine, lastLine, Display.engine.font, 120, textY, rowGap, 17);
                    }
                    break content;
                }
                case 1024: {
                    // Flag 1024 chooses a caption for the bottom bar by board, draws it as a
                    // ticker or a sliding line, then leaves with a plain break so the rows are
                    // still painted by the list code after the switch.
                    int current = board.getCurrent();
                    gx.setColor(-11184811);
                    BitmapFont font = Display.engine.font;
                    // Default caption y: one default-font line plus 2 above the soft-key area;
                    // with sceneLayer it is replaced by the middle of the footer bar.
                    int textY = 320 - (StatsCanvas.defaultFont.getHeight() + 2) - Display.engine.getSoftKeyHeight();
                    String text = null;
                    // On board 40 with current 0, while the engine is sliding, the back buffer's
                    // page is drawn beside the list: a positive offset uses 240 - offset, so 240
                    // puts it at 0 and it moves right as the offset falls; negative offsets use
                    // -240 - offset, so -240 gives 0 and it moves left.
                    if (board.getInts()[0] == 40) {
                        if (board.getCurrent() == 0 && Display.engine.backBuffer != null
                                && Display.engine.backGraphics != null && Display.engine.slidingX) {
                            if (slideOffsetX > 0) {
                                gx.drawImage(Display.engine.backBuffer, 240 - slideOffsetX, 0, 20);
                            } else {
                                gx.drawImage(Display.engine.backBuffer, -240 - slideOffsetX, 0, 20);
                            }
                        }
                    }

                    // Boards other than 40 and 41 take a caption from the text tables: 119 +
                    // current on 39 (also kept in statusText), 302 on 28 and 412 + current on 17;
                    // any other board has none.
                    if (board.getInts()[0] != 40 && board.getInts()[0] != 41) {
                        if (board.getInts()[0] == 39) {
                            statusText = text = DataLoader.getText(119 + current);
                        } else if (board.getInts()[0] == 28) {
                            text = DataLoader.getText(302);
                        } else if (board.getInts()[0] == 17) {
                            text = DataLoader.getText(412 + current);
                        }
                    } else {
                        // Boards 40 and 41 show the chosen car: lightSources has seven slots,
                        // allocated on first use, and loadCar is asked for the car when its slot
                        // is still empty.
                        int lightSlot = GameCanvasScreen.mapCarIndex(lapCountTotal);
                        if (lightSources == null) {
                            lightSources = new TileMap[7];
                        }

                        if (lightSources[lightSlot] == null) {
                            Display.engine.loadCar(lapCountTotal, -1);
                        }

                        // The background, or black when hud is null, is drawn again over the
                        // earlier paint before the car frame.
                        if (hud != null) {
                            hud.getFrameRect(0, cornerBuffer);
                            if (backgroundImage != null) {
                                gx.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, 0);
                            }
                        } else {
                            gx.setColor(-16777216);
                            gx.fillRect(0, 0, 240, 320);
                        }

                        lightSources[lightSlot].getFrameRect(4, cornerBuffer);
                        // Car frame 4 is centred horizontally and shifted by the engine's
                        // slideOffsetX; its middle sits 10 pixels below textY, using the frame
                        // height that the line above put in cornerBuffer[3].
                        lightSources[lightSlot].paintFrame(gx, 4, -1, 120 - Display.engine.slideOffsetX, textY - cornerBuffer[3] / 2 + 10);
                        // While sliding, overlay's frame 4 is drawn unshifted into the back
                        // buffer, not onto the screen.
                        if (Display.engine.slidingX && overlay != null) {
                            overlay.getFrameRect(4, cornerBuffer);
                            overlay.paintFrame(Display.engine.backGraphics, 4, -1, 120, textY - cornerBuffer[3] / 2 + 10);
                        }

                        if (sceneLayer != null) {
                            sceneLayer.getFrameRect(7, cornerBuffer);
                            sceneLayer.paintFrame(gx, 7, -1, 120 - cornerBuffer[2] / 2, 0);
                            int footerHeight = sceneLayer.getFrameY(3);
                            int footerWidth = sceneLayer.getFrameX(3);
                            for (int x = 0; x < 240; x += footerWidth) {
                                sceneLayer.paintFrame(gx, 3, -1, x, 320 - footerHeight);
                            }
                        }

                        // The caption follows current: 0 and 1 have fixed texts, 2 to 4 index a
                        // block of texts by modeSettings[0..2], and 5 repeats one of those three
                        // by unlockCount; e.g. current 3 with modeSettings[1] at 2 reads text 204.
                        if (cursorY >= 0) {
                            switch (current) {
                                case 0:
                                    text = DataLoader.getText(107);
                                    break;
                                case 1:
                                    text = DataLoader.getText(109);
                                    break;
                                case 2:
                                    text = DataLoader.getText(196 + modeSettings[0]);
                                    break;
                                case 3:
                                    text = DataLoader.getText(202 + modeSettings[1]);
                                    break;
                                case 4:
                                    text = DataLoader.getText(208 + modeSettings[2]);
                                    break;
                                case 5:
                                    switch (unlockCount) {
                                        case 0:
                                            text = DataLoader.getText(196 + modeSettings[0]);
                                            break;
                                        case 1:
                                            text = DataLoader.getText(202 + modeSettings[1]);
                                            break;
                                        case 2:
                                            text = DataLoader.getText(208 + modeSettings[2]);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // clearCounters runs whenever the caption differs from titleText, and also
                    // whenever either is null; titleText then takes a copy of the new caption.
                    if (titleText == null || text == null || titleText.compareTo(text) != 0) {
                        clearCounters();
                    }

                    if (text != null) {
                        titleText = new String(text);
                        int textWidth = font.measureString(text);
                        if (sceneLayer != null) {
                            textY = drawCountdown(gx, 320 - Display.engine.getSoftKeyHeight()) + (sceneLayer.getFrameY(8) - font.getLineHeight()) / 2;
                        }

                        // Captions wider than 200 pixels scroll as a two-copy ticker; narrower
                        // ones slide in from the right as a single line.
                        if (textWidth > 200) {
                            // long text scrolls as a ticker with a second copy following it
                            int startX = textGap;
                            // scrollIndex grows by 125 per paint and the ticker only moves once it
                            // is above 0. selectedIndex steps 3 pixels left and returns to 0 after
                            // moving one text width plus textGap, when the second copy has taken
                            // the first copy's place; e.g. width 300 and gap 20 wrap after 107
                            // paints.
                            scrollIndex += 125;
                            if (scrollIndex > 0) {
                                selectedIndex -= 3;
                                if (selectedIndex < -(textWidth + textGap)) {
                                    selectedIndex = 0;
                                }

                                BitmapFont.drawOutlinedString(gx, text, startX + selectedIndex + textWidth + textGap, textY, 20);
                            }

                            BitmapFont.drawOutlinedString(gx, text, startX + selectedIndex, textY, 20);
                            // This break leaves only the switch, so the list below is still
                            // painted.
                            break;
                        }

                        String shown = BitmapFont.stripNewlines(text);
                        int centerX;
                        // BitmapFont.s_spaceing is a static offset shared by every sliding
                        // caption: it drops 5 per paint until the text's right edge passes x 0,
                        // then jumps to 240 so the text re-enters from the right; e.g. with centre
                        // 120 and width 100 it restarts once the offset is below -220.
                        if ((centerX = StatsCanvas.screenWidth / 2) + BitmapFont.s_spaceing + StatsCanvas.defaultFont.stringWidth(shown) >= 0) {
                            BitmapFont.s_spaceing -= 5;
                        } else {
                            BitmapFont.s_spaceing = 240;
                        }

                        BitmapFont.drawOutlinedString(gx, shown, centerX + BitmapFont.s_spaceing, textY, 20);
                    }
                    break;
                }
                case 2048: {
                    // Flag 2048 draws only the header and the title lines.
                    paintTextBlock(gx, state.getTables());
                    break content;
                }
                case 4096: {
                    String text = "";
                    sceneLayer.getFrameRect(7, cornerBuffer);
                    int headerHeight = sceneLayer.getFrameY(7);
                    int footerHeight = sceneLayer.getFrameY(8);
                    int mapY = headerHeight + (320 - headerHeight - Display.engine.getSoftKeyHeight() - footerHeight) / 2 - ((TileMap) null).getFrameY(-1) / 2;
                    ((TileMap) null).getFrameRect(-1, cornerBuffer);
                    // Two layouts: with no first choice yet (gearIndex[0] is -1) the default board
                    // is drawn; otherwise, while any of gearIndex[1..3] is still -1, the chosen
                    // block is recoloured.
                    if (gearIndex[0] == -1) {
                        // Each tile takes the default step for its block, tile / (20 /
                        // gearSteps.length): with four steps, tiles 0 to 4 use step 0 and tile 13
                        // uses step 2.
                        for (int tile = 0; tile < 20; tile++) {
                            ((TileMap) null).setFrame(gearSteps[tile / (20 / gearSteps.length)]);
                            ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        }

                        for (int team = 0; team < gearSteps.length; team++) {
                            ((TileMap) null).paintFrame(gx, -1 + team, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        }

                        ((SpriteAnimation) null).paint(gx, 120 - cornerBuffer[2] / 2, 0 + mapY, 0);
                        ((SpriteAnimation) null).update();
                    } else if (gearIndex[1] == -1 || gearIndex[2] == -1 || gearIndex[3] == -1) {
                        ((TileMap) null).setFrame(gearSteps[Display.engine.gearIndex[0]]);
                        // The engine's chosen index g owns tiles g*5 to g*5+4, mod 20. Tile 4 of
                        // the block gets step g, tile 3 step g+2, tile 2 step g+3 and tiles 0 and
                        // 1 step g+1, all mod gearSteps.length; e.g. g 2 with four steps gives
                        // 14:2, 13:0, 12:1, and 10 and 11:3. stageScores records each choice for
                        // the later pass.
                        int tile4 = (Display.engine.gearIndex[0] * 5 + 4) % 20;
                        ((TileMap) null).paintFrame(gx, tile4, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile4] = Display.engine.gearIndex[0];
                        ((TileMap) null).setFrame(gearSteps[(Display.engine.gearIndex[0] + 2) % gearSteps.length]);
                        int tile3 = (Display.engine.gearIndex[0] * 5 + 3) % 20;
                        ((TileMap) null).paintFrame(gx, tile3, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile3] = (Display.engine.gearIndex[0] + 2) % gearSteps.length;
                        ((TileMap) null).setFrame(gearSteps[(Display.engine.gearIndex[0] + 3) % gearSteps.length]);
                        int tile2 = (Display.engine.gearIndex[0] * 5 + 2) % 20;
                        ((TileMap) null).paintFrame(gx, tile2, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile2] = (Display.engine.gearIndex[0] + 3) % gearSteps.length;
                        ((TileMap) null).setFrame(gearSteps[(Display.engine.gearIndex[0] + 1) % gearSteps.length]);
                        int tile1 = (Display.engine.gearIndex[0] * 5 + 1) % 20;
                        int tile0 = Display.engine.gearIndex[0] * 5 % 20;
                        ((TileMap) null).paintFrame(gx, tile0, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        ((TileMap) null).paintFrame(gx, tile1, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile0] = (Display.engine.gearIndex[0] + 1) % gearSteps.length;
                        stageScores[tile1] = (Display.engine.gearIndex[0] + 1) % gearSteps.length;

                        // Any of the twenty entries whose trackTable cell, shifted into g's block,
                        // holds 4 is painted again with step g.
                        for (int i = 0; i < 20; i++) {
                            if (trackTable[(trackOrder[i] + Display.engine.gearIndex[0] * 5) % 20][trackLanes[i]] == 4) {
                                ((TileMap) null).setFrame(gearSteps[Display.engine.gearIndex[0]]);
                                ((TileMap) null).paintFrame(gx, (trackOrder[i] + Display.engine.gearIndex[0] * 5) % 20, -1,
                                        120 - cornerBuffer[2] / 2, 0 + mapY);
                            }
                        }

                        // rowType decides the second pass: type 3 tiles reuse the step stored for
                        // g's block or else the default, type 4 tiles take step g and store one
                        // less in stageScores, and types 0 and 2 get the default step.
                        for (int tile = 0; tile < 20; tile++) {
                            int type;
                            if ((type = rowType(tile)) != 2 && type != 0) {
                                if (type == 3) {
                                    if (tile == tile0) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile0]]);
                                    } else if (tile == tile1) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile1]]);
                                    } else if (tile == tile2) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile2]]);
                                    } else if (tile == tile3) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile3]]);
                                    } else if (tile == tile4) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile4]]);
                                    } else {
                                        ((TileMap) null).setFrame(gearSteps[tile / (20 / gearSteps.length)]);
                                    }

                                    ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                                } else if (type == 4) {
                                    ((TileMap) null).setFrame(gearSteps[Display.engine.gearIndex[0]]);
                                    stageScores[tile] = gearSteps[Display.engine.gearIndex[0]] - 1;
                                    ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                                }
                            } else {
                                ((TileMap) null).setFrame(gearSteps[tile / (20 / gearSteps.length)]);
                                ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                            }
                        }

                        // Team frames are painted for every index not held by the first four
                        // gearIndex entries.
                        for (int team = 0; team < gearIndex.length; team++) {
                            if (team != gearIndex[0] && team != gearIndex[1] && team != gearIndex[2] && team != gearIndex[3]) {
                                ((TileMap) null).paintFrame(gx, -1 + team, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                            }
                        }

                        ((SpriteAnimation) null).paint(gx, 120 - cornerBuffer[2] / 2, 0 + mapY, 0);
                        ((SpriteAnimation) null).update();
                    }

                    // Board 30 builds no caption; the others join three texts picked by teamIndex,
                    // with texts 481 and 480 as the second and third prefixes.
                    if (board.getInts()[0] != 30) {
                        text = text + DataLoader.getText(451 + Display.engine.teamIndex) + ". ";
                        text = text + DataLoader.getText(481) + DataLoader.getText(443 + Display.engine.teamIndex) + ". ";
                        text = text + DataLoader.getText(480) + DataLoader.getText(447 + Display.engine.teamIndex) + ".";
                    }

                    paintTextBlock(gx, state.getTables());
                    BitmapFont font = Display.engine.font;
                    int lineHeight = font.getLineHeight();
                    if (titleText == null || text == null || titleText.compareTo(text) != 0) {
                        clearCounters();
                    }

                    // The caption slides with the shared s_spaceing offset, as in the flag 1024
                    // branch; scrollIndex and selectedIndex still advance here.
                    if (text != null && board.getInts()[0] != 30) {
                        titleText = new String(text);
                        int textWidth = font.measureString(text);
                        int textY;
                        if (sceneLayer != null) {
                            textY = drawCountdown(gx, 320 - Display.engine.getSoftKeyHeight()) + (sceneLayer.getFrameY(8) - lineHeight) / 2;
                        } else {
                            textY = 320 - Display.engine.getSoftKeyHeight() - Display.engine.font.getLineHeight();
                        }

                        scrollIndex += 125;
                        if (scrollIndex > 0) {
                            selectedIndex -= 3;
                            if (selectedIndex < -(textWidth + textGap)) {
                                selectedIndex = 0;
                            }
                        }

                        String shown = BitmapFont.stripNewlines(text);
                        int centerX;
                        if ((centerX = StatsCanvas.screenWidth / 2) + BitmapFont.s_spaceing + StatsCanvas.defaultFont.stringWidth(shown) >= 0) {
                            BitmapFont.s_spaceing -= 5;
                        } else {
                            BitmapFont.s_spaceing = 240;
                        }

                        BitmapFont.drawOutlinedString(gx, shown, centerX + BitmapFont.s_spaceing, textY, 20);
                    }

                    // Only boards 29 and 30 go on to the message box.
                    if (board.getInts()[0] != 30 && board.getInts()[0] != 29) {
                        break content;
                    }

                    String teamText = null;
                    // The message is picked by the first team whose gearIndex slot is -1, text 457
                    // + team, and is wrapped to three quarters of the width last stored in
                    // cornerBuffer[2].
                    for (int team = 0; team < gearSteps.length; team++) {
                        if (gearIndex[team] == -1) {
                            teamText = DataLoader.getText(457 + team);
                            break;
                        }
                    }

                    drawMessage(gx, DataLoader.wrapFormatted(Display.engine.font, teamText, 3 * cornerBuffer[2] / 4, (char[][]) null),
                            messagePhase, Display.engine.font, 160);
                    break content;
                }
                case 32768: {
                    prepareTrack();
                    // filledCount starts at -1, so it is 0 with one non-empty cell among the 48
                    // entries and above 0 only with two or more.
                    int filledCount = -1;

                    for (int i = 0; i < 48; i++) {
                        if (trackTable[trackOrder[i]][trackLanes[i]] != 0) {
                            filledCount++;
                        }
                    }

                    int headerHeight = sceneLayer.getFrameY(7);
                    int footerHeight = sceneLayer.getFrameY(8);
                    int mapY = headerHeight + (320 - headerHeight - Display.engine.getSoftKeyHeight() - footerHeight) / 2 - ((TileMap) null).getFrameY(-1) / 2;
                    ((TileMap) null).getFrameRect(-1, cornerBuffer);
                    // When not busy, a tile is marked in trackVisited and drawn with gearBase if
                    // its carType lane holds 4, or holds 3 while filledCount is not above 0; every
                    // other tile gets the plain frame and is skipped.
                    if (!isBusy) {
                        for (int tile = 0; tile < 20; tile++) {
                            boolean occupied = false;
                            if (trackTable[tile][carType] == 4) {
                                occupied = true;
                            }

                            if (!occupied) {
                                if (trackTable[tile][carType] != 3 || filledCount > 0) {
                                    ((TileMap) null).setFrame(-1);
                                    ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                                    continue;
                                }
                            }

                            trackVisited[tile] = true;
                            // gearBase follows gearIndex[0] once that is set; before then it keeps
                            // its last value, or becomes 1 if it was negative.
                            if (gearIndex[0] == -1) {
                                if (gearBase < 0) {
                                    gearBase = 1;
                                }
                            } else {
                                gearBase = gearIndex[0];
                            }

                            ((TileMap) null).setFrame(gearBase);
                            ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        }

                        for (int tile = 0; tile < 20; tile++) {
                            if (trackVisited[tile]) {
                                int offsetX = ((int[]) null)[0];
                                int offsetY = ((int[]) null)[1];
                                ((TileMap) null).paintFrame(gx, -1 + 2 * carType, -1, offsetX + 120 - cornerBuffer[2] / 2, offsetY + mapY);
                            }
                        }
                    } else {
                        // The busy layout first resets every tile's stageScores to its default
                        // step, then recolours g's block as in the flag 4096 map and marks tile
                        // g*5 as visited.
                        for (int tile = 0; tile < 20; tile++) {
                            ((TileMap) null).setFrame(gearSteps[tile / (20 / gearSteps.length)]);
                            ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                            stageScores[tile] = tile / (20 / gearSteps.length);
                        }

                        trackVisited[Display.engine.gearIndex[0] * 5] = true;
                        ((TileMap) null).setFrame(gearSteps[Display.engine.gearIndex[0]]);
                        int tile4 = (Display.engine.gearIndex[0] * 5 + 4) % 20;
                        ((TileMap) null).paintFrame(gx, tile4, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile4] = Display.engine.gearIndex[0];
                        ((TileMap) null).setFrame(gearSteps[(Display.engine.gearIndex[0] + 2) % gearSteps.length]);
                        int tile3 = (Display.engine.gearIndex[0] * 5 + 3) % 20;
                        ((TileMap) null).paintFrame(gx, tile3, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile3] = (Display.engine.gearIndex[0] + 2) % gearSteps.length;
                        ((TileMap) null).setFrame(gearSteps[(Display.engine.gearIndex[0] + 3) % gearSteps.length]);
                        int tile2 = (Display.engine.gearIndex[0] * 5 + 2) % 20;
                        ((TileMap) null).paintFrame(gx, tile2, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile2] = (Display.engine.gearIndex[0] + 3) % gearSteps.length;
                        ((TileMap) null).setFrame(gearSteps[(Display.engine.gearIndex[0] + 1) % gearSteps.length]);
                        int tile1 = (Display.engine.gearIndex[0] * 5 + 1) % 20;
                        int tile0 = Display.engine.gearIndex[0] * 5 % 20;
                        ((TileMap) null).paintFrame(gx, tile0, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        ((TileMap) null).paintFrame(gx, tile1, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                        stageScores[tile0] = (Display.engine.gearIndex[0] + 1) % gearSteps.length;
                        stageScores[tile1] = (Display.engine.gearIndex[0] + 1) % gearSteps.length;

                        for (int i = 0; i < 20; i++) {
                            if (trackTable[(trackOrder[i] + Display.engine.gearIndex[0] * 5) % 20][trackLanes[i]] == 4) {
                                ((TileMap) null).setFrame(gearSteps[Display.engine.gearIndex[0]]);
                                ((TileMap) null).paintFrame(gx, (trackOrder[i] + Display.engine.gearIndex[0] * 5) % 20, -1,
                                        120 - cornerBuffer[2] / 2, 0 + mapY);
                            }
                        }

                        // In this pass every type 3 tile reads its step from stageScores and is
                        // marked visited, and type 4 tiles store step g itself.
                        for (int tile = 0; tile < 20; tile++) {
                            int type;
                            if ((type = rowType(tile)) != 2 && type != 0) {
                                if (type == 3) {
                                    if (tile == tile0) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile0]]);
                                    } else if (tile == tile1) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile1]]);
                                    } else if (tile == tile2) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile2]]);
                                    } else if (tile == tile3) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile3]]);
                                    } else if (tile == tile4) {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile4]]);
                                    } else {
                                        ((TileMap) null).setFrame(gearSteps[stageScores[tile]]);
                                    }

                                    ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                                    trackVisited[tile] = true;
                                } else if (type == 4) {
                                    ((TileMap) null).setFrame(gearSteps[Display.engine.gearIndex[0]]);
                                    ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                                    stageScores[tile] = gearSteps[Display.engine.gearIndex[0]];
                                }
                            }

                            // the rival's tile blinks every other frame
                            if (tile == rivalCount && rivalTarget > 0) {
                                // The rival tile, index rivalCount while rivalTarget is positive,
                                // switches to frame rivalIndex only on even frameCount; on odd
                                // frames it is painted again with whichever frame was set last.
                                if (frameCount % 2 == 0) {
                                    ((TileMap) null).setFrame(rivalIndex);
                                }

                                ((TileMap) null).paintFrame(gx, tile, -1, 120 - cornerBuffer[2] / 2, 0 + mapY);
                            }
                        }

                        for (int tile = 0; tile < 20; tile++) {
                            if (rowType(tile) == 3) {
                                int offsetX = ((int[]) null)[0];
                                int offsetY = ((int[]) null)[1];

                                // pendingState takes the last lane, 0 to 4, whose cell holds 3,
                                // because the loop does not stop at the first match.
                                for (int lane = 0; lane < 5; lane++) {
                                    if (trackTable[tile][lane] == 3) {
                                        Display.engine.pendingState = lane;
                                    }
                                }

                                switch (cycleIndex = (cycleIndex + 1) % 4) {
                                    case 0:
                                        cycleDirection = -1;
                                        break;
                                    case 1:
                                        cycleDirection = 0;
                                        break;
                                    case 2:
                                        cycleDirection = 1;
                                        break;
                                    default:
                                        break;
                                }

                                ((TileMap) null).paintFrame(gx, -1 + 2 * Display.engine.pendingState, -1,
                                        offsetX + 120 - cornerBuffer[2] / 2, offsetY + mapY + cycleDirection);
                            }
                        }
                    }

                    int textTop;
                    // The points line sits one font line above the end of the title block; below
                    // level 34 it adds the points still needed, e.g. 1200 points with
                    // levelPoints[5] at 1500 shows 300.
                    int infoY = (textTop = 0 + paintTextBlock(gx, state.getTables())) + Display.scaleX(0);
                    String info = playerPoints + DataLoader.getText(301);
                    if (playerLevel < 34) {
                        info = info + " - " + DataLoader.getText(486) + " " + (levelPoints[playerLevel] - playerPoints);
                    }

                    BitmapFont.drawOutlinedString(gx, info, 120, infoY - Display.engine.font.getLineHeight(), 17);
                    BitmapFont font = Display.engine.font;
                    int lineHeight = font.getLineHeight();
                    if (selectedTrack != -1) {
                        ((TileMap) null).getFrameRect(-1, cornerBuffer);
                        int offsetX = ((int[]) null)[0];
                        int offsetY = ((int[]) null)[1];
                        ((SpriteAnimation) null).paint(gx, offsetX + 120 - cornerBuffer[2] / 2, offsetY + mapY, 0);
                        ((SpriteAnimation) null).update();
                    } else {
                        updateTrackState();
                    }

                    // When busy, the tip is rebuilt only when selectedTrack differs from
                    // shownTrack: template 322 + selectedTrack takes the stage name, label, chosen
                    // stage name, block hint and the engine's hint text, is copied to statusText,
                    // and clearCounters runs. When not busy, text 302 is used instead.
                    if (selectedTrack != -1) {
                        if (!isBusy) {
                            tipText = DataLoader.getText(302);
                        } else if (shownTrack != selectedTrack) {
                            tipText = DataLoader.substituteArgs(DataLoader.getText(322 + selectedTrack),
                                    stageNames[stageScores[gearForIndex(selectedTrack)]],
                                    stageLabels[stageScores[gearForIndex(selectedTrack)]],
                                    stageNames[gearIndex[0]], stageHints[gearForIndex(selectedTrack) / 5],
                                    new String(Display.engine.getHintText()));
                            statusText = tipText;
                            shownTrack = selectedTrack;
                            clearCounters();
                        }

                        if (tipText != null) {
                            int textWidth = font.measureString(tipText);
                            int textY;
                            if (sceneLayer != null) {
                                textY = drawCountdown(gx, 320 - Display.engine.getSoftKeyHeight()) + (sceneLayer.getFrameY(8) - lineHeight) / 2;
                            } else {
                                textY = 320 - Display.engine.getSoftKeyHeight() - lineHeight;
                            }

                            scrollIndex += 125;
                            if (scrollIndex > 0) {
                                selectedIndex -= 3;
                                if (selectedIndex < -(textWidth + textGap)) {
                                    selectedIndex = 0;
                                }
                            }

                            // tipText is stored stripped of newlines, so later paints slide the
                            // already stripped text.
                            tipText = BitmapFont.stripNewlines(tipText);
                            int centerX;
                            if ((centerX = StatsCanvas.screenWidth / 2) + BitmapFont.s_spaceing + StatsCanvas.defaultFont.stringWidth(tipText) >= 0) {
                                BitmapFont.s_spaceing -= 5;
                            } else {
                                BitmapFont.s_spaceing = 240;
                            }

                            BitmapFont.drawOutlinedString(gx, tipText, centerX + BitmapFont.s_spaceing, textY, 20);
                        }
                    }
                    break content;
                }
                case 65536: {
                    int lineHeight = Display.engine.font.getLineHeight();
                    // Flag 65536 lists result rows from y 30, one font line apart and all
                    // top-centred: a heading, the 1-based level, then rows chosen by whether
                    // gearLimits and gearHistory are set for selectedTrack.
                    BitmapFont.drawOutlinedString(gx, DataLoader.getText(291), 120, 30 + 0, 17);
                    BitmapFont.drawOutlinedString(gx, Display.toText(playerLevel + 1), 120, 30 + lineHeight, 17);
                    // With both counts set, a retired run shows texts 287, 284, 289, a route line
                    // and 289; otherwise the third and fifth rows show 289 when pointsGoalMet and
                    // flagGoalMet are positive and 290 when not.
                    if (gearLimits[selectedTrack] > 0 && gearHistory[selectedTrack] > 0) {
                        if (Display.engine.retired) {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(287), 120, 30 + (lineHeight << 1), 17);
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(284), 120, 30 + 3 * lineHeight, 17);
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(289), 120, 30 + (lineHeight << 2), 17);
                            // A retired run reads the route of the track before selectedTrack, a
                            // finished one reads selectedTrack's own route; value 4 shows text 285
                            // and anything else 283.
                            if (routeOffsets[selectedTrack - 1] == 4) {
                                BitmapFont.drawOutlinedString(gx, DataLoader.getText(285), 120, 30 + 5 * lineHeight, 17);
                            } else {
                                BitmapFont.drawOutlinedString(gx, DataLoader.getText(283), 120, 30 + 5 * lineHeight, 17);
                            }

                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(289), 120, 30 + 6 * lineHeight, 17);
                            break content;
                        }

                        BitmapFont.drawOutlinedString(gx, DataLoader.getText(288), 120, 30 + (lineHeight << 1), 17);
                        BitmapFont.drawOutlinedString(gx, DataLoader.getText(284), 120, 30 + 3 * lineHeight, 17);
                        if (pointsGoalMet > 0) {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(289), 120, 30 + (lineHeight << 2), 17);
                        } else {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(290), 120, 30 + (lineHeight << 2), 17);
                        }

                        if (routeOffsets[selectedTrack] == 4) {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(285), 120, 30 + 5 * lineHeight, 17);
                        } else {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(283), 120, 30 + 5 * lineHeight, 17);
                        }

                        if (flagGoalMet > 0) {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(289), 120, 30 + 6 * lineHeight, 17);
                            break content;
                        }

                        BitmapFont.drawOutlinedString(gx, DataLoader.getText(290), 120, 30 + 6 * lineHeight, 17);
                        break content;
                    }

                    // With only one count set, retired runs stop after three rows, and other runs
                    // end with the 290 row at the bottom. With neither count set only the heading
                    // and level are drawn.
                    if (gearLimits[selectedTrack] > 0) {
                        if (Display.engine.retired) {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(287), 120, 30 + (lineHeight << 1), 17);
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(284), 120, 30 + 3 * lineHeight, 17);
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(289), 120, 30 + (lineHeight << 2), 17);
                            break content;
                        }

                        BitmapFont.drawOutlinedString(gx, DataLoader.getText(288), 120, 30 + (lineHeight << 1), 17);
                        BitmapFont.drawOutlinedString(gx, DataLoader.getText(284), 120, 30 + 3 * lineHeight, 17);
                    } else {
                        if (gearHistory[selectedTrack] <= 0) {
                            break content;
                        }

                        if (Display.engine.retired) {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(287), 120, 30 + (lineHeight << 1), 17);
                            if (routeOffsets[selectedTrack - 1] == 4) {
                                BitmapFont.drawOutlinedString(gx, DataLoader.getText(285), 120, 30 + 3 * lineHeight, 17);
                            } else {
                                BitmapFont.drawOutlinedString(gx, DataLoader.getText(283), 120, 30 + 3 * lineHeight, 17);
                            }

                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(289), 120, 30 + (lineHeight << 2), 17);
                            break content;
                        }

                        BitmapFont.drawOutlinedString(gx, DataLoader.getText(288), 120, 30 + (lineHeight << 1), 17);
                        if (routeOffsets[selectedTrack] == 4) {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(285), 120, 30 + 3 * lineHeight, 17);
                        } else {
                            BitmapFont.drawOutlinedString(gx, DataLoader.getText(283), 120, 30 + 3 * lineHeight, 17);
                        }
                    }

                    BitmapFont.drawOutlinedString(gx, DataLoader.getText(290), 120, 30 + (lineHeight << 2), 17);
                    break content;
                }
                default:
                    break content;
            }

            // Shared list code for flags 1, 4, 8, 16, 256 and 1024; font is used here only for
            // line heights, and is the small font on board 6.
            BitmapFont font = Display.engine.font;
            if (board.getInts()[0] == 6) {
                font = Display.engine.smallFont;
            }

            int top = 0 + paintTextBlock(gx, state.getTables());
            int height = this.availableHeight;
            // Board 15 gets three column headings at x 40, 120 and 200 one line above the list,
            // then the list moves down by half of top and loses that much height; e.g. top 80 puts
            // the headings one line above 80 and the list at 120.
            if (board.getInts()[0] == 15) {
                String nameHeader = DataLoader.getText(22);
                String middleHeader = DataLoader.getText(504);
                String scoreHeader = DataLoader.getText(301);
                BitmapFont.drawOutlinedString(gx, nameHeader, 40, top - font.getLineHeight(), 17);
                BitmapFont.drawOutlinedString(gx, middleHeader, 120, top - font.getLineHeight(), 17);
                BitmapFont.drawOutlinedString(gx, scoreHeader, 200, top - font.getLineHeight(), 17);
                height -= top / 2;
                top += top / 2;
            }

            // Board 28 in race mode adds the same points line as the stage map and pushes the list
            // down one line.
            if (board.getInts()[0] == 28 && isRaceMode()) {
                String info = playerPoints + DataLoader.getText(301);
                if (playerLevel < 34) {
                    info = info + " - " + DataLoader.getText(486) + " " + (levelPoints[playerLevel] - playerPoints);
                }

                BitmapFont.drawOutlinedString(gx, info, 120, top - font.getLineHeight(), 17);
                top += font.getLineHeight();
                height -= font.getLineHeight();
            }

            if (flags == 16) {
                char[][] values = new char[1][];
                // A negative countdown is shown as 0.
                values[0] = Integer.toString(countdown >= 0 ? countdown : 0).toCharArray();
                // Flag 16 puts the countdown in the upper half: the number is substituted into
                // text 1, and the list keeps the lower half.
                hasFlag(1);
                String template = DataLoader.getText(1);
                char[][] wrapped = Display.engine.wrapText(template, values, 16, 1, -1, false);
                // The wrapped lines start a quarter of the height down, raised by one line for
                // each extra line; e.g. height 200 with 2 lines of 16 starts at top + 34.
                int lineY = top + (height / 4 - (wrapped.length - 1) * font.getLineHeight());

                for (int i = 0; i < wrapped.length; i++) {
                    BitmapFont.drawOutlinedString(gx, new String(wrapped[i]), 120, lineY, 17);
                    lineY += font.getLineHeight() + rowGap;
                }

                top += height / 2;
                height /= 2;
            }

            if (state.getLayers() != null) {
                // On board 40 while not sliding, the rows are also painted unshifted into the
                // engine's back buffer, which the flag 1024 branch draws beside the screen during
                // the next slide.
                if (board.getInts()[0] == 40 && !Display.engine.slidingX) {
                    paintEntries(Display.engine.backGraphics, state, 120, top, height);
                }

                // Board 41 adds cursorY to the top, and every list is shifted left by the engine's
                // slideOffsetX.
                if (board.getInts()[0] == 41) {
                    paintEntries(gx, state, 120 - Display.engine.slideOffsetX, top + cursorY, height);
                } else {
                    paintEntries(gx, state, 120 - Display.engine.slideOffsetX, top, height);
                }

                // Board 41 switches to mode 40 while the engine's slideFinished is false.
                if (board.getInts()[0] == 41 && !Display.engine.slideFinished) {
                    setMode(40);
                }

                // The engine offsets move 15 pixels toward 0 per paint and stop exactly at 0;
                // slidingX stays true on the paint that reaches 0 and turns false on the next.
                // E.g. 40 becomes 25, 10, then 0.
                if (Display.engine.slideOffsetX != 0) {
                    if (Display.engine.slideOffsetX > 0) {
                        Display.engine.slideOffsetX -= 15;
                        if (Display.engine.slideOffsetX < 0) {
                            Display.engine.slideOffsetX = 0;
                        }
                    } else {
                        Display.engine.slideOffsetX += 15;
                        if (Display.engine.slideOffsetX > 0) {
                            Display.engine.slideOffsetX = 0;
                        }
                    }

                    Display.engine.slidingX = true;
                } else {
                    Display.engine.slidingX = false;
                }

                if (Display.engine.slideOffsetY != 0) {
                    if (Display.engine.slideOffsetY > 0) {
                        Display.engine.slideOffsetY -= 15;
                        if (Display.engine.slideOffsetY < 0) {
                            Display.engine.slideOffsetY = 0;
                        }
                    } else {
                        Display.engine.slideOffsetY += 15;
                        if (Display.engine.slideOffsetY > 0) {
                            Display.engine.slideOffsetY = 0;
                        }
                    }

                    Display.engine.slidingY = true;
                } else {
                    Display.engine.slidingY = false;
                }
            }
        }

        // Subtitles are drawn over everything on every paint that does not return early.
        Display.engine.drawSubtitles(gx, nameChars, valueChars);
    }

    /**
     * Readies the stage map (flag 32768) before it is painted. Not written yet: no menu uses that
     * flag.
     */
    private void prepareTrack() {
    }

    /**
     * Updates the stage map when no stage is selected. Not written yet: no menu uses flag 32768.
     */
    private void updateTrackState() {
    }

    /**
     * Tiles footer frame 8 across the full width so that its bottom touches bottom, and returns
     * the bar's top y, which callers use to centre captions.
     */
    private int drawCountdown(Graphics gx, int bottom) {
        int barHeight = sceneLayer.getFrameY(8);
        int barWidth = sceneLayer.getFrameX(8);
        int barTop = bottom - barHeight;

        for (int x = 0; x < 240; x += barWidth) {
            sceneLayer.paintFrame(gx, 8, -1, x, barTop);
        }

        return barTop;
    }

    /**
     * Classifies a trackTable row over its five lanes. Later loops overwrite earlier ones, so 3
     * outranks 4, 4 outranks 2, and a row with none of them is 0; e.g. {2, 4, 0, 0, 0} gives 4 and
     * {2, 3, 4, 0, 0} gives 3.
     */
    public final int rowType(int row) {
        int type = 0;

        for (int lane = 0; lane < 5; lane++) {
            if (trackTable[row][lane] == 2) {
                type = 2;
            }
        }

        for (int lane = 0; lane < 5; lane++) {
            if (trackTable[row][lane] == 4) {
                type = 4;
            }
        }

        for (int lane = 0; lane < 5; lane++) {
            if (trackTable[row][lane] == 3) {
                type = 3;
            }
        }

        return type;
    }

    /**
     * Draws the visible window of state's rows, centred in height below top. It first finds first
     * and visibleCount so the rows fit, then draws highlight bars, row text and marks for the
     * board, and finally the scroll markers and an optional message.
     */
    private void paintEntries(Graphics gx, ScriptState state, int centerX, int top, int height) {
        // The fit for boards 15 and 16 uses the default font height plus 2 per line, the same step
        // the drawing loop uses, not the BitmapFont line height.
        int lineHeight = StatsCanvas.defaultFont.getHeight() + 2;
        int total = state.getLayers().length;
        int visibleCount = total;
        int flags = state.getFlags();
        char[][][] lines = state.getLayers();
        boolean reachedEnd = false;
        boolean hasScrollUp = false;
        int usedHeight;
        int first;
        // Boards other than 15 and 16 scroll so that the selection, state.getInts()[2], stays near
        // the middle; boards 15 and 16 start at the selection and may pull it upward to fill the
        // page.
        if (board.getInts()[0] != 15 && board.getInts()[0] != 16) {
            boolean selectedVisible = false;
            first = 0;
            usedHeight = 0;

            for (int row = 0; row < lines.length; row++) {
                int previous = usedHeight;
                // rowGap is the gap between rows, so it is added only between rows, never
                // before the first.
                if (row > 0) {
                    usedHeight += rowGap;
                }

                int rowLineHeight;
                // Row heights use small-font lines on board 6 and for row 0, and normal lines
                // otherwise.
                if (board.getInts()[0] == 6) {
                    rowLineHeight = Display.engine.smallFont.getLineHeight();
                } else if (row == 0) {
                    rowLineHeight = Display.engine.smallFont.getLineHeight();
                } else {
                    rowLineHeight = Display.engine.font.getLineHeight();
                }

                usedHeight += rowLineHeight * lines[row].length;
                int remaining = height - usedHeight;
                // past the middle: drop rows from the top while the rest still does not fit
                if ((previous + usedHeight) / 2 > height / 2) {
                    // Once the current row's midpoint passes the middle of height, the following
                    // rows are measured until they exceed the space left. If they do and the
                    // selection has not been reached yet, the first row is dropped off the top,
                    // which keeps the selection toward the middle.
                    int following = 0;

                    for (int next = row + 1; next < lines.length; next++) {
                        following += rowLineHeight * lines[next].length + rowGap;
                        if (following > remaining) {
                            break;
                        }
                    }

                    if (!selectedVisible && following > remaining) {
                        usedHeight -= rowLineHeight * lines[first].length + rowGap;
                        first++;
                    }
                }

                // After the selection has been placed, the first row that overflows ends the
                // window: its height is taken back out and it is not counted.
                if (remaining < 0 && selectedVisible) {
                    usedHeight = previous;
                    visibleCount = row - first;
                    break;
                }

                // selectedVisible is set after the checks above, so the selected row itself can
                // still push a row off the top.
                if (row == state.getInts()[2]) {
                    selectedVisible = true;
                }

                visibleCount = row + 1 - first;
            }
        } else {
            // Rows are added from the selection while the total stays under height. If the list
            // ends with room for the row above first, the state's selection is moved up one with
            // setIndex and the fit starts again, so this changes the selection. reachedEnd records
            // that the window reached the last row.
            fit: while (true) {
                usedHeight = 0;
                if ((first = state.getInts()[2]) > 0) {
                    // hasScrollUp is set whenever the window does not start at row 0.
                    hasScrollUp = true;
                }

                int row = first;
                while (true) {
                    if (row <= lines.length) {
                        if (row == lines.length) {
                            // room left above: move the selection up and measure again
                            if (first > 0 && usedHeight + (lineHeight * lines[first - 1].length + rowGap) < height) {
                                state.setIndex(state.getInts()[2] - 1);
                                break;
                            }

                            reachedEnd = true;
                        } else {
                            int previous = usedHeight;
                            if (row > first) {
                                usedHeight += rowGap;
                            }

                            if ((usedHeight += lineHeight * lines[row].length) < height) {
                                row++;
                                continue;
                            }

                            usedHeight = previous;
                        }
                    }

                    visibleCount = row - first;
                    break fit;
                }
            }
        }

        // hasScrollDown means some rows are outside the window; on board 28 one more line is added
        // to usedHeight, which lifts the centred rows by half a line.
        boolean hasScrollDown = visibleCount != total;
        if (hasScrollDown && board.getInts()[0] == 28) {
            usedHeight += lineHeight;
        }

        // Rows are centred in height, e.g. height 200 with 140 used starts them 30 below top;
        // board 41 starts at top.
        int rowY = top + (height - usedHeight) / 2;
        if (board.getInts()[0] == 41) {
            rowY = top;
        }

        int contentWidth = 240 - (marginX << 1);
        int contentCenter = marginX + contentWidth / 2;
        int[] columnX = new int[3];
        // columnY holds fixed y positions for rows 0 to 2 of the board 40 layout; columnX is all
        // 0, so those rows are centred on centerX.
        int[] columnY = new int[]{Display.scaleX(0), Display.scaleX(20) + 5, Display.scaleX(35) + 15};
        int highlightPadding = Display.scaleY(30);

        for (int row = first; row < first + visibleCount; row++) {
            if (row < lines.length) {
                // A row is highlighted when it is the selection under flags 1024, 1, 16, 4 or 8,
                // but not on boards 30 and 31, and under flag 256 when it matches highlightRow,
                // which counts from 1.
                boolean highlighted = state.getInts()[2] == row && (flags == 1024 || flags == 1 || flags == 16 || flags == 4 || flags == 8);
                if (board.getInts()[0] != 30) {
                    if (board.getInts()[0] == 31) {
                        highlighted = false;
                    }
                } else {
                    highlighted = false;
                }

                if (flags == 256) {
                    highlighted = row == highlightRow - 1;
                }

                BitmapFont font;
                // The condition reduces to mode 6, the only case that uses the small font.
                if (state.getInts()[0] != 40 && state.getInts()[0] != 41 && state.getInts()[0] == 6) {
                    font = Display.engine.smallFont;
                } else {
                    font = Display.engine.font;
                }

                int rowStep = StatsCanvas.defaultFont.getHeight() + 2;
                int rowWidth = 0;

                // rowWidth is the widest line of the row, used for the bar width and for mark
                // positions.
                for (int line = 0; line < lines[row].length; line++) {
                    rowWidth = Math.max(rowWidth, font.measureChars(lines[row][line]));
                }

                // Highlight bars use sprite frame 5 when the font is shorter than the small font
                // and frame 4 otherwise, or a filled rectangle when sceneLayer is null; boards 15
                // and 16 draw no bar.
                if (highlighted && board.getInts()[0] != 15 && board.getInts()[0] != 16) {
                    int barHeight = font.getLineHeight();
                    int barWidth = rowWidth + highlightPadding;
                    int barY = rowY;
                    gx.setColor(8388608);
                    // Mode 40 and 41 bars under flag 1024 go only to the screen and only when not
                    // sliding, so the back-buffer copy has no highlight.
                    if (flags == 1024 && (state.getInts()[0] == 40 || state.getInts()[0] == 41)) {
                        if (gx != Display.engine.backGraphics && !Display.engine.slidingX) {
                            for (int line = 0; line < lines[row].length; line++) {
                                if (state.getInts()[0] == 40) {
                                    if (font.getLineHeight() < Display.engine.smallFont.getLineHeight()) {
                                        if (sceneLayer != null) {
                                            sceneLayer.getFrameRect(5, cornerBuffer);
                                            sceneLayer.paintFrame(gx, 5, -1, 120 - cornerBuffer[2] / 2,
                                                    columnY[row] + line * (font.getLineHeight() + rowGap) + font.getLineHeight() / 3);
                                        } else {
                                            gx.fillRect(centerX - barWidth / 2 + columnX[row], columnY[row] + line * font.getLineHeight(), barWidth, barHeight);
                                        }
                                    } else if (sceneLayer != null) {
                                        sceneLayer.getFrameRect(4, cornerBuffer);
                                        sceneLayer.paintFrame(gx, 4, -1, 120 - cornerBuffer[2] / 2, columnY[row] + line * font.getLineHeight());
                                    } else {
                                        gx.fillRect(centerX - barWidth / 2 + columnX[row], columnY[row] + line * font.getLineHeight(), barWidth, barHeight);
                                    }
                                } else if (state.getInts()[0] == 41) {
                                    if (sceneLayer != null) {
                                        if (font.getLineHeight() < Display.engine.smallFont.getLineHeight()) {
                                            sceneLayer.getFrameRect(5, cornerBuffer);
                                            // On mode 41 the small-bar y is built from 0 by adding
                                            // every earlier row's lines and one rowGap per row,
                                            // not from rowY.
                                            int offsetY = 0;

                                            for (int previousRow = 0; previousRow < row; previousRow++) {
                                                for (int previousLine = 0; previousLine < lines[previousRow].length; previousLine++) {
                                                    offsetY += font.getLineHeight();
                                                }

                                                offsetY += rowGap;
                                            }

                                            sceneLayer.paintFrame(gx, 5, -1, 120 - cornerBuffer[2] / 2,
                                                    offsetY + line * (font.getLineHeight() + rowGap) + font.getLineHeight() / 3);
                                            continue;
                                        }

                                        sceneLayer.getFrameRect(4, cornerBuffer);
                                        sceneLayer.paintFrame(gx, 4, -1, 120 - cornerBuffer[2] / 2, barY + line * font.getLineHeight());
                                    } else {
                                        gx.fillRect(contentCenter - barWidth / 2, barY + line * font.getLineHeight(), barWidth, barHeight);
                                    }
                                }
                            }
                        }
                    } else if ((flags == 1 || flags == 1024) && (state.getInts()[0] == 87 || state.getInts()[0] == 85)) {
                        // Modes 85 and 87 draw a plain bar starting at x 10, where their labels
                        // start.
                        gx.fillRect(10, barY, barWidth, barHeight);
                    } else if (state.getInts()[0] == 17) {
                        // Mode 17 draws one bar per line of the row, stepping barY down one line
                        // each time.
                        for (int line = 0; line < lines[row].length; line++) {
                            if (sceneLayer != null) {
                                sceneLayer.getFrameRect(5, cornerBuffer);
                                sceneLayer.paintFrame(gx, 5, -1, 120 - cornerBuffer[2] / 2, barY - 4 + barHeight / 2);
                            } else {
                                gx.fillRect(0, barY, 240, barHeight);
                            }

                            barY += barHeight;
                        }
                    } else if (state.getInts()[0] != 40) {
                        for (int line = 0; line < lines[row].length; line++) {
                            if (font.getLineHeight() < Display.engine.smallFont.getLineHeight()) {
                                if (sceneLayer != null) {
                                    sceneLayer.getFrameRect(5, cornerBuffer);
                                    sceneLayer.paintFrame(gx, 5, -1, 120 - cornerBuffer[2] / 2,
                                            barY + line * (font.getLineHeight() + rowGap) + font.getLineHeight() / 3);
                                } else {
                                    gx.fillRect(contentCenter - barWidth / 2, barY + line * font.getLineHeight(), barWidth, barHeight);
                                }
                            } else if (sceneLayer != null) {
                                sceneLayer.getFrameRect(4, cornerBuffer);
                                sceneLayer.paintFrame(gx, 4, -1, 120 - cornerBuffer[2] / 2, barY + line * font.getLineHeight());
                            } else {
                                gx.fillRect(contentCenter - barWidth / 2, barY + line * font.getLineHeight(), barWidth, barHeight);
                            }
                        }
                    } else {
                        // A mode 40 bar outside flag 1024 is placed by the fixed column offsets.
                        gx.fillRect(centerX + columnX[row] - barWidth / 2, columnY[row], barWidth, barHeight);
                    }
                }

                gx.setColor(0);
                // nextY advances one step per line and gives the next row's y; lineY stays at the
                // row top, and the multi-line drawers below add part * line height themselves.
                int nextY = rowY;
                int lineY = rowY;

                for (int line = 0; line < lines[row].length; line++) {
                    entry: {
                        // Mode 40 under flag 1024 lays rows out at columnY, with a lane mark
                        // beside the text and arrows on rows 0 and 1.
                        if (flags == 1024 && state.getInts()[0] == 40) {
                            if (lines[row].length != 0) {
                                for (int part = 0; part < lines[row].length; part++) {
                                    int markWidth = 0;
                                    // Rows 0 and 1 mark the first set lane in their own laneFlags
                                    // entry with headlight frame 2, or text 490 when headlight is
                                    // null; markWidth shifts the text left by half the mark so
                                    // both are centred together.
                                    if (row < 2) {
                                        for (int lane = 0; lane < laneFlags[row].length; lane++) {
                                            if (laneFlags[row][lane]) {
                                                if (headlight != null) {
                                                    markWidth = 0 + headlight.getFrameX(2);
                                                    headlight.paintFrame(gx, 2, -1, centerX + columnX[row] + rowWidth / 2 - markWidth / 2, columnY[row]);
                                                    break;
                                                }

                                                markWidth = 0 + font.measureString(" " + DataLoader.getText(490));
                                                BitmapFont.drawOutlinedString(gx, " " + DataLoader.getText(490),
                                                        centerX + columnX[row] + rowWidth / 2 - markWidth / 2, columnY[row], 20);
                                                break;
                                            }
                                        }
                                    } else {
                                        // Later rows look at laneFlags for this row and the next
                                        // two, from lane 1, and mark the first set lane found, on
                                        // the row's last line.
                                        for (int offset = 0; offset < 3; offset++) {
                                            boolean found = false;
                                            int lane = 1;
                                            while (lane < laneFlags[row + offset].length) {
                                                if (!laneFlags[row + offset][lane]) {
                                                    lane++;
                                                    continue;
                                                }

                                                if (headlight != null) {
                                                    markWidth += headlight.getFrameX(2);
                                                    headlight.paintFrame(gx, 2, -1, centerX + columnX[row] + rowWidth / 2 - markWidth / 2,
                                                            columnY[row] + (lines[row].length - 1) * font.getLineHeight());
                                                } else {
                                                    markWidth += font.measureString(" " + DataLoader.getText(490));
                                                    BitmapFont.drawOutlinedString(gx, " " + DataLoader.getText(490),
                                                            centerX + columnX[row] + rowWidth / 2 - markWidth / 2,
                                                            columnY[row] + (lines[row].length - 1) * font.getLineHeight(), 20);
                                                }

                                                found = true;
                                                break;
                                            }

                                            if (found) {
                                                break;
                                            }
                                        }
                                    }

                                    // Outside a slide, rows 0 and 1 are saved in leftText and
                                    // rightText, which paintTextBlock draws while board 40 slides.
                                    if (board.getInts()[0] == 40 && !Display.engine.slidingX) {
                                        if (row == 0) {
                                            Display.engine.leftText = new char[lines[row][part].length];
                                            Display.engine.leftText = lines[row][part];
                                        } else if (row == 1) {
                                            Display.engine.rightText = new char[lines[row][part].length];
                                            Display.engine.rightText = lines[row][part];
                                        }
                                    }

                                    BitmapFont.drawOutlinedString(gx, new String(lines[row][part]), centerX + columnX[row] - markWidth / 2,
                                            columnY[row] + part * font.getLineHeight(), 17);
                                    int textWidth = font.measureChars(lines[row][part]);
                                    if (row != 2) {
                                        // The arrows sit 20 pixels beyond each side of the text
                                        // plus one arrow width and move with the slide; '<' is
                                        // right-anchored (24) and '>' left-anchored (20). E.g.
                                        // text 80 wide, arrow 8, centre 120: '<' ends at 120 - 48
                                        // - 20 = 52 and '>' starts at 188.
                                        int arrowOffset = textWidth / 2 + font.measureString("<");
                                        int arrowX = centerX + columnX[row] - Display.engine.slideOffsetX;
                                        BitmapFont.drawOutlinedString(gx, "<", arrowX - arrowOffset - 20, part * font.getLineHeight() + columnY[row], 24);
                                        BitmapFont.drawOutlinedString(gx, ">", arrowX + arrowOffset + 20, part * font.getLineHeight() + columnY[row], 20);
                                    }
                                }
                                break entry;
                            }

                            BitmapFont.drawOutlinedString(gx, new String(lines[row][line]), 230, lineY, 20);
                            break entry;
                        }

                        if (flags == 1024 && state.getInts()[0] == 17) {
                            // Mode 17 rows under flag 1024 print their lines from x 0 and show
                            // headlight frame 1 for rows set in unlockFlags or frame 0 otherwise,
                            // at 240 less the frame width read from frame[2].
                            int[] frame = headlight.getFrameRect(0, null);
                            int textHeight = 0;
                            if (lines[row].length != 0) {
                                for (int part = 0; part < lines[row].length; part++) {
                                    BitmapFont.drawOutlinedString(gx, new String(lines[row][part]), 0, lineY + part * font.getLineHeight() - 2, 20);
                                    textHeight += font.getLineHeight();
                                }
                            }

                            if (unlockFlags[row]) {
                                headlight.paintFrame(gx, 1, -1, 240 - frame[2], lineY - 4 + textHeight / 2);
                                break entry;
                            }

                            headlight.paintFrame(gx, 0, -1, 240 - frame[2], lineY - 4 + textHeight / 2);
                            break entry;
                        }

                        if ((flags == 1 || flags == 1024) && (state.getInts()[0] == 87 || state.getInts()[0] == 85)) {
                            // Rows 0 to 4 refresh their value text; labels must already hold
                            // text for any other visible row.
                            if (state.getInts()[0] == 87 && row <= 4) {
                                // Row 0 shows racePoints and row 1 resultFlag, rows 2 to 4 show 0,
                                // all right-aligned at x 180.
                                switch (row) {
                                    case 0:
                                        labels[0] = Display.toText(racePoints);
                                        break;
                                    case 1:
                                        labels[1] = Display.toText(resultFlag);
                                        break;
                                    case 2:
                                        labels[2] = Display.toText(0);
                                        break;
                                    case 3:
                                        labels[3] = Display.toText(0);
                                        break;
                                    case 4:
                                        labels[4] = Display.toText(0);
                                        break;
                                    default:
                                        break;
                                }

                                BitmapFont.drawOutlinedString(gx, labels[row], 180, lineY, 24);
                            }

                            BitmapFont infoFont = Display.engine.font;
                            // Mode 87 also draws three summary lines at fixed rows above the
                            // bottom, with the selected track's gearLimits and gearHistory
                            // right-aligned at 240 - 2 * gap.
                            if (state.getInts()[0] == 87) {
                                BitmapFont.drawOutlinedString(gx, DataLoader.getText(292), 120, 320 - 4 * infoFont.getLineHeight(), 40);
                                BitmapFont.drawOutlinedString(gx, DataLoader.getText(293), 120, 320 - 3 * infoFont.getLineHeight(), 40);
                                BitmapFont.drawOutlinedString(gx, Display.toText(gearLimits[selectedTrack]), 240 - 2 * gap, 320 - 3 * infoFont.getLineHeight(), 40);
                                BitmapFont.drawOutlinedString(gx, DataLoader.getText(294), 120, 320 - 2 * infoFont.getLineHeight(), 40);
                                BitmapFont.drawOutlinedString(gx, Display.toText(gearHistory[selectedTrack]), 240 - 2 * gap, 320 - 2 * infoFont.getLineHeight(), 40);
                            }

                            BitmapFont.drawOutlinedString(gx, new String(lines[row][line]), 10, lineY, 20);
                            break entry;
                        }

                        // Mode 15 rows are three columns: name lines from scaleY(10000), level
                        // centred at 120 and score right-aligned at 240 less that margin, both on
                        // the row's middle; e.g. a 2-line row with 16-pixel lines puts them 8
                        // below lineY.
                        if (flags == 1024 && state.getInts()[0] == 15) {
                            if (lines[row].length != 0) {
                                for (int part = 0; part < lines[row].length; part++) {
                                    BitmapFont.drawOutlinedString(gx, new String(lines[row][part]), Display.scaleY(10000), lineY + part * font.getLineHeight(), 20);
                                    font.getLineHeight();
                                }

                                BitmapFont.drawOutlinedString(gx, String.valueOf(levels[row]), 120,
                                        lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 17);
                                BitmapFont.drawOutlinedString(gx, String.valueOf(scores[row]), 240 - Display.scaleY(10000),
                                        lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 24);
                            }
                            break entry;
                        }

                        if (flags == 1024 && state.getInts()[0] == 16) {
                            if (lines[row].length != 0) {
                                for (int part = 0; part < lines[row].length; part++) {
                                    BitmapFont.drawOutlinedString(gx, new String(lines[row][part]), 0, lineY + part * font.getLineHeight(), 20);
                                    font.getLineHeight();
                                }

                                // Mode 16 rows without a rival entry (-1) show only the name
                                // lines. Others show the 1-based position with '*' on rows 4, 12
                                // and 23, a lane code, a team code plus member number, and four
                                // right-aligned values at x 168 to 240.
                                if (rivalDistances[row] != -1) {
                                    boolean marked = row == 4 || row == 12 || row == 23;
                                    BitmapFont.drawOutlinedString(gx, "" + (rivalDistances[row] + 1) + (marked ? "*" : ""), 24,
                                            lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 20);
                                    int lane = trackLanes[rivalDistances[row]];
                                    String laneName = "";
                                    switch (lane) {
                                        case 0:
                                            laneName = "RR";
                                            break;
                                        case 1:
                                            laneName = "TT";
                                            break;
                                        case 2:
                                            laneName = "CC";
                                            break;
                                        case 3:
                                            laneName = "DR";
                                            break;
                                        case 4:
                                            laneName = "BB";
                                            break;
                                        default:
                                            break;
                                    }

                                    BitmapFont.drawOutlinedString(gx, laneName, 72, lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 17);
                                    int rival = rivalDistances[row];
                                    String teamName = "N/A";
                                    // Entries come in groups of five: trackOrder / 5 is the team
                                    // and % 5 + 1 the member, e.g. 13 is team 2, member 4. A team
                                    // whose gearIndex is -1 stays N/A; texts 447 to 450 map to
                                    // fixed codes and any other hint is shown in full.
                                    int team = trackOrder[rival] / 5;
                                    if (gearIndex[team] != -1) {
                                        if (stageHints[gearIndex[team]].equals(DataLoader.getText(447))) {
                                            teamName = "SB";
                                        } else if (stageHints[gearIndex[team]].equals(DataLoader.getText(448))) {
                                            teamName = "DT";
                                        } else if (stageHints[gearIndex[team]].equals(DataLoader.getText(449))) {
                                            teamName = "IN";
                                        } else if (stageHints[gearIndex[team]].equals(DataLoader.getText(450))) {
                                            teamName = "BF";
                                        } else {
                                            teamName = stageHints[gearIndex[team]];
                                        }
                                    }

                                    BitmapFont.drawOutlinedString(gx, teamName + (trackOrder[rivalDistances[row]] % 5 + 1), 96,
                                            lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 20);
                                    BitmapFont.drawOutlinedString(gx, "" + rivalLanes[row], 168, lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 24);
                                    BitmapFont.drawOutlinedString(gx, "" + rivalTimes[row], 192, lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 24);
                                    BitmapFont.drawOutlinedString(gx, "" + rivalScores[row], 216, lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 24);
                                    BitmapFont.drawOutlinedString(gx, "" + rivalPositions[row], 240, lineY + (lines[row].length - 1) * font.getLineHeight() / 2, 24);
                                }
                            }
                            break entry;
                        }

                        if (lines[row].length != 0) {
                            // Default rows are centred at 120 as a block; widest places the side
                            // marks and blockHeight sets the arrows' vertical position.
                            int widest = 0;
                            int blockHeight = font.getLineHeight() * (lines[row].length - 1);

                            for (int part = 0; part < lines[row].length; part++) {
                                int partWidth = font.measureChars(lines[row][part]);
                                if (widest < partWidth) {
                                    widest = partWidth;
                                }
                            }

                            // Board 39 marks row n when activeLanes[n - 1] is set, so row 0 gets
                            // no mark in this branch.
                            if (board.getInts()[0] == 39 && row > 0 && activeLanes[row - 1]) {
                                if (headlight != null) {
                                    headlight.paintFrame(gx, 2, -1, 120 + widest / 2, lineY);
                                } else {
                                    BitmapFont.drawOutlinedString(gx, " " + DataLoader.getText(490), 120 + widest / 2, lineY, 20);
                                }
                            }

                            int markWidth = 0;
                            if (board.getInts()[0] == 41) {
                                // Board 41 reads laneFlags from index 2 + row, lanes 1 to 5; each
                                // set lane draws the mark again at the same spot, and the last
                                // one's width shifts the text.
                                for (int lane = 1; lane < 6; lane++) {
                                    if (laneFlags[2 + row][lane]) {
                                        if (headlight != null) {
                                            markWidth = headlight.getFrameX(2);
                                            headlight.paintFrame(gx, 2, -1, 120 + widest / 2 - markWidth / 2, lineY);
                                        } else {
                                            markWidth = font.measureString(" " + DataLoader.getText(490));
                                            BitmapFont.drawOutlinedString(gx, " " + DataLoader.getText(490), 120 + widest / 2 - markWidth / 2, lineY, 20);
                                        }
                                    }
                                }
                            }

                            for (int part = 0; part < lines[row].length; part++) {
                                BitmapFont.drawOutlinedString(gx, new String(lines[row][part]), 120 - markWidth / 2, lineY + part * font.getLineHeight(), 17);
                            }

                            // Mode 41 arrows are hidden while sliding and when current is 7; they
                            // are centred on the row's lines.
                            if (state.getInts()[0] == 41 && state.getCurrent() != 7 && !Display.engine.slidingX) {
                                BitmapFont.drawOutlinedString(gx, "<", (240 - widest) / 2 - font.measureString("<") - Display.engine.slideOffsetX - 20,
                                        lineY + blockHeight / 2, 24);
                                BitmapFont.drawOutlinedString(gx, ">", (240 + widest) / 2 + font.measureString("<") - Display.engine.slideOffsetX + 20,
                                        lineY + blockHeight / 2, 20);
                            }
                        } else {
                            BitmapFont.drawOutlinedString(gx, new String(lines[row][line]), 120, lineY, 17);
                            int textWidth = font.measureChars(lines[row][line]);
                            if (board.getInts()[0] == 39 && activeLanes[row]) {
                                if (headlight != null) {
                                    headlight.paintFrame(gx, 2, -1, 120 + textWidth / 2, lineY);
                                } else {
                                    BitmapFont.drawOutlinedString(gx, " " + DataLoader.getText(490), 120 + textWidth / 2, lineY, 17);
                                }
                            }
                        }
                    }

                    // Each line advances by the default font height plus 2, and rows are separated
                    // by one more rowGap.
                    nextY += rowStep;
                }

                rowY = nextY + rowGap;
            }
        }

        // Apart from mode 15, both markers appear whenever rows are hidden; mode 15 shows the up
        // marker only when the window starts past row 0 and the down marker only until reachedEnd.
        if (state.getInts()[0] != 15) {
            if (hasScrollDown) {
                Display.engine.font.drawChars(gx, Display.engine.getTopMarker(), 120, top - Display.engine.font.getLineHeight() + rowGap, 65);
                Display.engine.font.drawChars(gx, Display.engine.getBottomMarker(), 120, rowY - rowGap, 17);
            }
        } else if (hasScrollDown) {
            if (hasScrollUp) {
                Display.engine.font.drawChars(gx, Display.engine.getTopMarker(), 120, top - Display.engine.font.getLineHeight(), 17);
            }

            if (!reachedEnd) {
                Display.engine.font.drawChars(gx, Display.engine.getBottomMarker(), 120, rowY + Display.engine.font.getLineHeight(), 17);
            }
        }

        // Board 39 may show text 505 in a message box 120 wide; board 40 shows text 487 plus
        // current, capped at 489, 160 wide.
        if (board.getInts()[0] == 39) {
            if (messageVisible) {
                drawMessage(gx, DataLoader.wrapFormatted(Display.engine.font, DataLoader.getText(505), 120, (char[][]) null),
                        messagePhase, Display.engine.font, 160);
            }
        } else if (board.getInts()[0] == 40 && messageVisible) {
            int current;
            if ((current = board.getCurrent()) > 2) {
                current = 2;
            }

            drawMessage(gx, DataLoader.wrapFormatted(Display.engine.font, DataLoader.getText(487 + current), 160, (char[][]) null),
                    messagePhase, Display.engine.font, 160);
        }

        // The colour is left at black for the caller.
        gx.setColor(0);
    }

    /**
     * Wraps text with DataLoader.wrapFormatted after picking a font and width: wide uses the small
     * font over 240, mode 11 passes width 0, mode 17 uses 160, mode 6 the small font over 240,
     * mode 41 reserves three margins plus marker and gap, and a list with a selection reserves
     * marker and gap unless bit 19 (524288) of style is set. E.g. marginX 10, markerWidth 12 and
     * gap 5 give 203 for a selectable list.
     */
    public final char[][] wrapText(String text, char[][] args, int style, int mode, int selection, boolean wide) {
        boolean fullWidth = (style & 524288) != 0;
        int width;
        BitmapFont font;
        if (wide) {
            width = 240;
            font = Display.engine.smallFont;
        } else if (mode == 11) {
            (font = Display.engine.font).getLineHeight();
            width = 0;
        } else if (mode == 17) {
            font = Display.engine.font;
            width = 160;
        } else {
            if (mode == 6) {
                width = 240;
            } else if (mode == 41) {
                width = 240 - 3 * marginX - markerWidth - gap;
            } else if (!fullWidth && selection != -1) {
                width = 240 - 2 * marginX - markerWidth - gap;
            } else {
                width = 240 - 2 * marginX;
            }

            if (mode == 6) {
                font = Display.engine.smallFont;
            } else {
                font = Display.engine.font;
            }
        }

        return DataLoader.wrapFormatted(font, text, width, args);
    }

    /**
     * Draws lines first to last - 1 with one anchor for the whole block and returns the block
     * height. Bits 1, 4 and 8 of anchor give the horizontal anchor; 32 (bottom) moves the start up
     * by the full height and 2 (centre) by half, and each line is then drawn top-anchored. E.g. 3
     * lines of 16 with spacing 4 are 56 tall, so centred at 160 they start at 132. An empty range
     * returns -spacing and draws nothing.
     */
    private static int paintLines(Graphics gx, char[][] lines, int first, int last, BitmapFont font, int x, int y, int spacing, int anchor) {
        if (last > lines.length) {
            last = lines.length;
        }

        int horizontal = anchor & 0xd;
        int vertical = anchor & 0x32;
        int step = font.getLineHeight() + spacing;
        int totalHeight = (last - first) * step - spacing;
        if (vertical == 32) {
            y -= totalHeight;
        } else if (vertical == 2) {
            y -= totalHeight / 2;
        }

        for (int line = first; line < last; line++) {
            BitmapFont.drawOutlinedString(gx, new String(lines[line]), x, y, horizontal | 0x10);
            y += step;
        }

        return totalHeight;
    }

    /**
     * Draws header frame 7 and the title lines in the small font, and returns the y that callers
     * use as the top of their content. With titles, the space left after them is split evenly
     * above and below availableHeight; without titles, the header frame's height is the floor
     * except on board 41. Without sceneLayer, cornerBuffer is replaced by the array
     * IntArrays.createZeroArray returns.
     */
    private int paintTextBlock(Graphics gx, char[][] lines) {
        BitmapFont font = Display.engine.smallFont;
        int lineHeight = font.getLineHeight();
        int y = Display.scaleX(0);
        if (sceneLayer != null) {
            sceneLayer.getFrameRect(7, cornerBuffer);
            sceneLayer.paintFrame(gx, 7, -1, 120 - cornerBuffer[2] / 2, 0);
            // During a board 40 slide the saved leftText and rightText move with the engine
            // offset: positive offsets draw them at 360 - offset, so 240 puts them at 120 and they
            // leave to the right as the offset falls; negative offsets use -120 - offset and leave
            // to the left.
            if (board.getInts()[0] == 40 && Display.engine.slidingX) {
                int[] columnX = new int[3];
                int[] columnY = new int[] {Display.scaleX(0), Display.scaleX(25), Display.scaleX(50)};
                if (board.getInts()[0] == 40) {
                    if (Display.engine.slideOffsetX > 0) {
                        BitmapFont.drawOutlinedString(gx, new String(Display.engine.leftText), 360 - Display.engine.slideOffsetX + columnX[0], columnY[0], 17);
                        BitmapFont.drawOutlinedString(gx, new String(Display.engine.rightText), 360 - Display.engine.slideOffsetX + columnX[1], columnY[1], 17);
                    } else if (Display.engine.slideOffsetX < 0) {
                        BitmapFont.drawOutlinedString(gx, new String(Display.engine.leftText), -120 - Display.engine.slideOffsetX + columnX[0], columnY[0], 17);
                        BitmapFont.drawOutlinedString(gx, new String(Display.engine.rightText), -120 - Display.engine.slideOffsetX + columnX[1], columnY[1], 17);
                    }
                }
            }

            if (lines == null) {
                if (board.getInts()[0] != 41 && y <= cornerBuffer[3]) {
                    y = cornerBuffer[3];
                }
            }
        } else {
            cornerBuffer = IntArrays.createZeroArray(0, 0, 0, 0);
        }

        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // Each title line is also pushed down by i times a quarter of the char height, so
                // later lines sit a little further apart than lineHeight.
                BitmapFont.drawOutlinedString(gx, new String(lines[i]), 120, y + i * font.getCharHeight() / 4, 17);
                y += lineHeight;
            }

            // Centres the space left after the titles: e.g. y=60, lineHeight=12,
            // availableHeight=200 gives 60 + (320-60-12-200)/2 = 84.
            return y + (320 - y - lineHeight - availableHeight) / 2;
        }
        return y;
    }

    /**
     * Draws each line centred by its default-font width over a black band and returns the y below
     * the last line. A band covers two lines when another line follows and fewer than maxRows - 1
     * rows are done, filling the gap between lines; empty lines get no band. With gx null nothing
     * is drawn and the result is still top plus one line height per line, e.g. 3 lines of 16 from
     * 270 give 318.
     */
    protected static int paintWrapped(Graphics gx, BitmapFont font, char[][] lines, int x, int top, int width, int spacing, int maxRows, boolean wrap, boolean center) {
        int count = lines.length;
        int y = top;
        int row = 0;

        for (int i = 0; i < lines.length; i++) {
            font.measureChars(lines[i]);
            if (gx != null) {
                gx.setColor(0);
                if (lines[i].length > 0) {
                    int rows = 1;
                    if (i < count - 1 && row < maxRows - 1) {
                        rows = 2;
                    }

                    gx.fillRect(0, y, 240, font.getLineHeight() * rows);
                }

                BitmapFont.drawOutlinedString(gx, new String(lines[i]), 240 - StatsCanvas.defaultFont.stringWidth(new String(lines[i])) >> 1, y, 20);
            }

            y += font.getLineHeight();
            row++;
        }

        return y;
    }
}
