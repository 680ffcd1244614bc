/*
 * Runs the whole game as a state machine on a full-screen canvas, advancing one step each time the
 * canvas is painted. run() repaints, sleeps to pace the frame (about 80 ms while racing, 40 ms
 * otherwise) and queues itself again through callSerially while running is true. paint hands off
 * to paintState, which switches on the static gameState through several stages: splash, language
 * menu (paintMenu with handleInput), a 51-step resource loader, GameScreen-driven intro and menus,
 * a race set-up spread over frames 1 to 19, racing frames, results, pause and the exit splash. Key
 * callbacks only record lastKey, lastKeyCode and keyMask, and the states read these on the next
 * painted frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Y of the highlighted language row; the constructor sets it to screenHeight / 2 - 10, so a
     * 208-pixel screen gives 94.
     */
    public int menuTop = 0;
    /**
     * Vertical distance between language rows; a scroll animation ends once animOffset reaches it.
     */
    public int itemSpacing = 0;
    /**
     * Pixels already scrolled in the running menu animation. It grows by 4 per call for one-row
     * moves and by 11 for wrap-around moves, and it also drives the colour fade of each row.
     */
    public int animOffset = 0;
    Font menuFont;
    /**
     * Left edge of the widest language name when centred; used only to size the highlight bar
     * symmetrically.
     */
    int menuLeft = 0;
    int fontHeight = 0;
    int screenHeight = 0;
    int screenWidth = 0;
    public boolean dirty = false;
    /**
     * Static index into Language.languageNames; it also selects the localised soft-key labels and
     * is passed to loadLanguage when a language is chosen.
     */
    public static int selectedIndex = 0;
    /**
     * Rows passed so far in a wrap-around scroll; the wrap ends when it reaches
     * languageNames.length - 1.
     */
    public int animStep = 0;
    /**
     * scrollingUp is set by a down key and ends by incrementing selectedIndex; scrollingDown is
     * set by an up key and ends by decrementing it. Each is named for the way the list moves on
     * screen.
     */
    public boolean scrollingUp = false;
    public boolean scrollingDown = false;

    /**
     * Wrap-around flags: scrollingToEnd runs from the first item to the last, scrollingToStart
     * runs from the last item back to the first.
     */
    public boolean scrollingToEnd = false;
    public boolean scrollingToStart = false;
    /**
     * Marks lastKey as consumed; handleInput sets lastKey back to this after each navigation key.
     */
    public final int noneKey = 0;
    /**
     * Raw key codes compared directly in keyPressed and placed in the menu key tables, because
     * soft keys have no game action.
     */
    public final int leftSoftKeyCode = -6;
    public final int rightSoftKeyCode = -7;
    /**
     * Each table holds both the device code for a game action and a keypad digit, so the menu
     * answers to arrows and to 2, 8 and 5.
     */
    public final int[] upKeys;
    public final int[] downKeys;
    public final int[] actionKeys;
    public final int[] exitKeys;
    /**
     * Last raw key from keyPressed, read by handleInput. Navigation keys are cleared after use,
     * but action and exit keys are not, because the state changes away from the menu anyway.
     */
    public int lastKey = 0;


    /**
     * Loads the chosen language's strings; called with selectedIndex from the menu, or with a
     * fixed index from the splash override.
     */
    Language strings=new Language();

    /**
     * Measures the screen and the widest language name to lay out the menu, then builds the key
     * tables. getKeyCode turns the UP, DOWN and FIRE game actions into this device's codes.
     */
    GameCanvas(Popeye m) {
        screenHeight = getHeight();
        screenWidth = getWidth();
        itemSpacing = 22;
        menuTop = screenHeight / 2 - 10;
        int maxWidth = 0;
        // Face 0 and style 0 are system and plain; 16 is Font.SIZE_LARGE.
        menuFont = Font.getFont(0, 0, 16);
        for (int i = 0; i < Language.languageNames.length; i++) {
            int w = menuFont.stringWidth(Language.languageNames[i]);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        // Centres the widest name; for example a 176-pixel screen and a 60-pixel name give
        // menuLeft 58.
        menuLeft = (screenWidth - maxWidth) / 2;
        fontHeight = menuFont.getHeight();
        upKeys = (new int[] {this.getKeyCode(UP), KEY_NUM2});
        downKeys = (new int[] {this.getKeyCode(DOWN), KEY_NUM8});
        actionKeys = (new int[] {leftSoftKeyCode, this.getKeyCode(FIRE), KEY_NUM5});
        exitKeys = (new int[] {rightSoftKeyCode});
        initLevel();
        midlet = m;
    }

    /**
     * Synchronized so the flag change is seen by the thread that runs run(); once running is
     * false, run() stops queuing itself.
     */
    synchronized void stopRunning() {
        running = false;
    }

    /**
     * Draws one frame per call rather than looping. callSerially queues the next call on the event
     * thread after pending repaints, so frames chain for as long as running stays true.
     */
    public void run() {
        try {
          long t = System.currentTimeMillis();
          repaint();
          serviceRepaints();
          // t becomes the time spent painting. While racing, a 30 ms paint leads to a 50 ms sleep,
          // giving a frame of about 80 ms, and an 85 ms paint still sleeps 10 ms.
          t = System.currentTimeMillis() - t;

           if (gameState == GS_RACING) {
            if (t < 80) {
                Thread.sleep(80 - t);
            } else {
                Thread.sleep(10);
            }
        } else {
            Thread.sleep(40);
        }
        } catch (InterruptedException ex) {
        }

        // The frame chain only continues while running is true; stopRunning breaks it after the
        // current frame.
        if (running) {
            Display.getDisplay(midlet).
                    callSerially(this);
        }

    }

    protected void showNotify() {
    }

    /**
     * Clears keyMask so no key stays held while the canvas is hidden. A race in progress drops to
     * the pause menu; any other state stops the music, sets the sound flag to off and shows
     * GameScreen's popup.
     */
    protected void hideNotify() {
        keyMask = 0;
        if (gameState == GS_RACING) {
            gameState = GS_PAUSE_MENU;
        } else {
            stopMusic();
            GameScreen.soundOn = 0;
            screens.showingPopup = true;
        }
    }

    public void paint(Graphics g) {
        paintState(g);
    }

    /**
     * Draws the language list, showing only names within two rows of the selection: white in the
     * centre, 0xa7a7a7 (167) one row away and 0x4f4f4f (79) two rows away. Each scroll branch
     * moves the list by animOffset and blends these grey levels by 4 per pixel of offset. Each
     * branch advances its own animation on every call.
     */
    public void paintMenu(Graphics g) {
        try {
            g.setFont(menuFont);
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            // A white rounded rectangle with a black one drawn one pixel inside it leaves a white
            // outline marking the selected row.
            g.fillRoundRect(menuLeft - 15, menuTop - 2, screenWidth - 2 * (menuLeft - 15), fontHeight + 2, 10, 10);
            g.setColor(0x000000);
            g.fillRoundRect(menuLeft - 14, menuTop - 1, screenWidth - 2 * (menuLeft - 14), fontHeight, 10, 10);

            // Single-step move to the item above. Calls draw at offsets 0, 4, ..., 20; at 24 (at
            // least 22) the move completes and selectedIndex drops by one. That call draws nothing
            // here, so the resting branch below draws the frame instead, since the flag is now
            // false.
            if (scrollingDown) {
                if (animOffset >= itemSpacing) {
                    animOffset = 0;
                    scrollingDown = false;
                    selectedIndex--;
                } else {
                    // Row i is drawn at yOffset + i * itemSpacing, so the selected row sits at
                    // menuTop + animOffset and its neighbours follow.
                    int yOffset = menuTop - selectedIndex * (itemSpacing) + animOffset;
                    for (int i = 0; i < Language.languageNames.length; i++) {
                        if (i == selectedIndex) {
                            // The centre row darkens while the row above brightens by the same
                            // amount; at offset 20 they reach 175 and 247.
                            g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
                        }
                        if (i - selectedIndex == -1) {
                            g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
                        }
                        if (i - selectedIndex == 1) {
                            g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
                        }
                        if (i - selectedIndex == -2) {
                            g.setColor(79 + 4 * animOffset, 79 + 4 * animOffset, 79 + 4 * animOffset);
                        }
                        if (i - selectedIndex == 2) {
                            // At offset 20, 79 - 80 gives -1, and MIDP setColor rejects values
                            // below 0, hence the clamp. The other channels stay within 0..255 for
                            // offsets up to 20.
                            int colorVal = 79 - 4 * animOffset;
                            if (colorVal < 0) {
                                colorVal = 0;
                            }
                            g.setColor(colorVal, colorVal, colorVal);
                        }
                        // Rows farther than two away are skipped, so the colour left over from a
                        // nearer row never shows.
                        if (Math.abs(i - selectedIndex) <= 2) {
                            g.drawString(Language.languageNames[i], screenWidth / 2, yOffset + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    animOffset += 4;
                }
            }

            // Mirror of the branch above: the list moves up, the row below brightens, and
            // selectedIndex rises by one when the move ends.
            if (scrollingUp) {
                if (animOffset >= itemSpacing) {
                    animOffset = 0;
                    scrollingUp = false;
                    selectedIndex++;
                } else {
                    int yOffset = menuTop - selectedIndex * (itemSpacing) - animOffset;
                    for (int i = 0; i < Language.languageNames.length; i++) {
                        if (i == selectedIndex) {
                            g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
                        }
                        if (i - selectedIndex == 1) {
                            g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
                        }
                        if (i - selectedIndex == -1) {
                            g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
                        }
                        if (i - selectedIndex == 2) {
                            g.setColor(79 + 4 * animOffset, 79 + 4 * animOffset, 79 + 4 * animOffset);
                        }
                        if (i - selectedIndex == -2) {
                            int colorVal = 79 - 4 * animOffset;
                            if (colorVal < 0) {
                                colorVal = 0;
                            }
                            g.setColor(colorVal, colorVal, colorVal);
                        }
                        if (Math.abs(i - selectedIndex) <= 2) {
                            g.drawString(Language.languageNames[i], screenWidth / 2, yOffset + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    animOffset += 4;
                }
            }

            // Wrap from the first item to the last. With offsets of 0 and 11, every second call
            // reaches 22, which advances selectedIndex and animStep by one. When animStep hits
            // length - 1 the move stops with the last item selected; for five names that is four
            // row steps.
            if (scrollingToEnd) {
                if (animStep >= Language.languageNames.length - 1) {
                    animStep = 0;
                    animOffset = 0;
                    scrollingToEnd = false;
                    selectedIndex = Language.languageNames.length - 1;
                } else {
                    // The row advances before drawing, so each drawn frame uses an offset below
                    // itemSpacing and the shade arithmetic stays in range.
                    if (animOffset >= itemSpacing) {
                        animOffset = 0;
                        selectedIndex++;
                        animStep++;
                    }
                    int yOffset = menuTop - selectedIndex * (itemSpacing) - animOffset;
                    for (int i = 0; i < Language.languageNames.length; i++) {
                        if (i == selectedIndex) {
                            g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
                        }
                        if (i - selectedIndex == -1) {
                            g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
                        }
                        if (i - selectedIndex == 1) {
                            g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
                        }
                        if (i - selectedIndex == -2) {
                            g.setColor(79 + 4 * animOffset, 79 + 4 * animOffset, 79 + 4 * animOffset);
                        }
                        if (i - selectedIndex == 2) {
                            int colorVal = 79 - 4 * animOffset;
                            if (colorVal < 0) {
                                colorVal = 0;
                            }
                            g.setColor(colorVal, colorVal, colorVal);
                        }
                        if (Math.abs(i - selectedIndex) <= 2) {
                            g.drawString(Language.languageNames[i], screenWidth / 2, yOffset + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    animOffset += 11;
                }
            }

            // Wrap from the last item back to the first. Same pacing as scrollingToEnd, but
            // selectedIndex falls each row, and the move finishes by setting selectedIndex to 0.
            if (scrollingToStart) {
                if (animStep >= Language.languageNames.length - 1) {
                    animStep = 0;
                    animOffset = 0;
                    scrollingToStart = false;
                    selectedIndex = 0;
                } else {
                    if (animOffset >= itemSpacing) {
                        animOffset = 0;
                        selectedIndex--;
                        animStep++;
                    }
                    int yOffset = menuTop - selectedIndex * (itemSpacing) + animOffset;
                    for (int i = 0; i < Language.languageNames.length; i++) {
                        if (i == selectedIndex) {
                            g.setColor(255 - 4 * animOffset, 255 - 4 * animOffset, 255 - 4 * animOffset);
                        }
                        if (i - selectedIndex == 1) {
                            g.setColor(167 + 4 * animOffset, 167 + 4 * animOffset, 167 + 4 * animOffset);
                        }
                        if (i - selectedIndex == -1) {
                            g.setColor(167 - 4 * animOffset, 167 - 4 * animOffset, 167 - 4 * animOffset);
                        }

                        if (i - selectedIndex == 2) {
                            g.setColor(79 + 4 * animOffset, 79 + 4 * animOffset, 79 + 4 * animOffset);
                        }
                        if (i - selectedIndex == -2) {
                            int colorVal = 79 - 4 * animOffset;
                            if (colorVal < 0) {
                                colorVal = 0;
                            }
                            g.setColor(colorVal, colorVal, colorVal);
                        }

                        if (Math.abs(i - selectedIndex) <= 2) {
                            g.drawString(Language.languageNames[i], screenWidth / 2, yOffset + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    animOffset += 11;
                }
            }

            // Resting view, used when no animation is running, including the call in which an
            // animation has just finished.
            if (!scrollingUp && !scrollingDown && !scrollingToStart && !scrollingToEnd) {
                int yOffset = menuTop - selectedIndex * (itemSpacing);
                for (int i = 0; i < Language.languageNames.length; i++) {
                    if (i == selectedIndex) {
                        g.setColor(0xffffff);
                    }
                    if (Math.abs(i - selectedIndex) == 1) {
                        g.setColor(0xa7a7a7);
                    }
                    if (Math.abs(i - selectedIndex) == 2) {
                        g.setColor(0x4f4f4f);
                    }
                    if (Math.abs(i - selectedIndex) <= 2) {
                        g.drawString(Language.languageNames[i], screenWidth / 2, yOffset + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            g.setColor(0xffffff);
            // The soft-key labels are drawn in the language currently highlighted, so they change
            // while the user scrolls.
            g.drawString(Language.selectLabels[selectedIndex], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(Language.exitLabels[selectedIndex], screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            if (selectedIndex > 0) {
                g.setColor(0xffffff);
                g.drawLine(screenWidth / 2 - 5, 10, screenWidth / 2, 5);
                g.drawLine(screenWidth / 2 - 5, 9, screenWidth / 2, 4);
                g.drawLine(screenWidth / 2 + 5, 10, screenWidth / 2, 5);
                g.drawLine(screenWidth / 2 + 5, 9, screenWidth / 2, 4);
            }

            // Down chevron, shown only when items exist below.
            if (selectedIndex < Language.languageNames.length - 1) {
                g.setColor(0xffffff);
                g.drawLine(screenWidth / 2 - 5, screenHeight - 10, screenWidth / 2, screenHeight - 5);
                g.drawLine(screenWidth / 2 - 5, screenHeight - 11, screenWidth / 2, screenHeight - 6);
                g.drawLine(screenWidth / 2 + 5, screenHeight - 10, screenWidth / 2, screenHeight - 5);
                g.drawLine(screenWidth / 2 + 5, screenHeight - 11, screenWidth / 2, screenHeight - 6);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Returns 1 when a language was chosen, 2 on exit, else 0. */
    public int handleInput() {
        // Keys that arrive during an animation are not cleared here, so the last one pressed is
        // acted on once the animation ends.
        if (scrollingUp || scrollingDown || scrollingToEnd || scrollingToStart) {
            return 0;
        }
        if (lastKey == noneKey) {
            return 0;
        }
        // An up key on the first item starts the wrap to the end instead of a single step.
        for (int i = 0; i < upKeys.length; i++) {
            if (upKeys[i] == lastKey) {
                if (selectedIndex > 0) {
                    scrollingDown = true;
                } else {
                    scrollingToEnd = true;
                }
                lastKey = noneKey;
                return 0;
            }
        }
        // A down key on the last item starts the wrap back to the start.
        for (int i = 0; i < downKeys.length; i++) {
            if (downKeys[i] == lastKey) {
                if (selectedIndex < Language.languageNames.length - 1) {
                    scrollingUp = true;
                } else {
                    scrollingToStart = true;
                }
                lastKey = noneKey;
                return 0;
            }
        }
        // The left soft key, FIRE and 5 all confirm; only the right soft key exits.
        for (int i = 0; i < actionKeys.length; i++) {
            if (actionKeys[i] == lastKey) {
                return 1;
            }
        }
        for (int i = 0; i < exitKeys.length; i++) {
            if (exitKeys[i] == lastKey) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * DirectGraphics is fetched again for each Graphics received; its native pixel format is used
     * for the sky sample and for the shadow drawing.
     */
    private void paintState(Graphics g) {
        dg = DirectUtils.getDirectGraphics(g);
        pixelFormat = dg.getNativePixelFormat();
        switch (gameState) {
            // The first frame creates the shared track, screens and floor objects before anything
            // can be drawn.
            case GS_NONE:
                world = new RaceTrack();
                screens = new GameScreen(this);
                hud = new Floor(g);
                screens.logoX = 176;
                gameState = GS_SPLASH;
                introFrames = 0;
                break;
            case GS_SPLASH:
                // The splash start time is taken on the first splash frame, so the 4000 ms count
                // starts when the logo first appears.
                if (splashStart == 0) {
                    splashStart = System.
                            currentTimeMillis();}
                screens.drawLogoSplash(g,true);
                elapsed = System.
                        currentTimeMillis() - splashStart;
                // After 4000 ms the state moves to the language menu, unless languageoverride
                // matches one of the names tested below. A match loads a fixed language, applies
                // the labels and goes straight to loading; each break inside the if exits the
                // switch.
                if (elapsed > 4000) {
                    gameState = GS_LANGUAGE_SELECT;
                    try {
                     String languageoverride="NONE";
                    if (languageoverride.equals("NONE")) gameState = GS_LANGUAGE_SELECT;
                    if (languageoverride.equals("English")){
                      System.out.println("English Override");
                      strings.loadLanguage(0);
                      Language.applyLabels(screens);
                      gameState = GS_LOADING;
                      break;
                    }
                    if (languageoverride.equals("French")){
                      System.out.println("French Override");
                      strings.loadLanguage(1);
                      Language.applyLabels(screens);
                      gameState = GS_LOADING;
                      break;
                    }
                    if (languageoverride.equals("Italian")){
                      System.out.println("Italian Override");
                      strings.loadLanguage(2);
                      Language.applyLabels(screens);
                      gameState = GS_LOADING;
                      break;
                    }
                    if (languageoverride.equals("German")){
                      System.out.println("German Override");
                      strings.loadLanguage(1);
                      Language.applyLabels(screens);
                      gameState = GS_LOADING;
                      break;
                    }
                    if (languageoverride.equals("Spanish")){
                      System.out.println("Spanish Override");
                      strings.loadLanguage(1);
                      Language.applyLabels(screens);
                      gameState = GS_LOADING;
                    }
                    }catch (Exception ex){
                        gameState = GS_LANGUAGE_SELECT;
                    }
                }
                break;
            case GS_INTRO:
                screens.updateIntro(g);
                break;
            // The loader takes 51 frames: each frame with introFrames below 51 loads one resource
            // and draws a red bar introFrames * 176 / 49 wide. At 49 the bar is the full 176; at
            // 50 it is 179, and the clip cuts it to the screen.
            case GS_LOADING:
                screens.drawLogoSplash(g,true);
                if (introFrames < 51){
                  loadStep(g, introFrames);
                  resetClip(g);
                  g.setColor(255, 0, 0);
                  g.fillRect(0, 198, introFrames * 176 / 49, 10);
                }
                introFrames++;
                // The intro starts only once, on the frame where introFrames reaches exactly 51,
                // along with sound 0.
                if (introFrames == 51) {
                    gameState = GS_INTRO;
                    playSound(0, true);
                    screens.startIntro();
                }
                break;
            case GS_MENU:
                // framecount is zeroed here so the race set-up in GS_RACE_LOADING begins from step
                // 0.
                framecount = 0;
                screens.drawState(g);
                screens.clearScores();
                break;
            case GS_RACE_LOADING:
                // While GameScreen's popup is shown, set-up pauses without advancing framecount.
                if (screens.showingPopup) {
                    screens.drawPopup(g);
                    return;
                }

                // Race set-up is spread over frames numbered by framecount, one task per frame, so
                // no single frame stalls. Frames without a case only advance the loading bar.
                switch (framecount) {
                    case 1:
                        race = screens.getProgress();
                        level = screens.getLevel();
                        player = screens.getSelection();
                        // The start scale is 11714560, four times the 2928640 that the racing
                        // state treats as full scale.
                        hud.tick = 11714560L;
                        zoomPhase = 0;
                        setScale(11714560L);
                        buildScaleTable();
                        break;
                    case 2:
                        // Collection runs on its own frame, after the values above are read and
                        // before the track is built.
                        System.gc();
                        break;
                    case 5:
                        // sample the sky colour in the native pixel format
                        g.setColor(0, 168, 255);
                        g.fillRect(0, 0, 10, 10);
                        // Reads the pixel just drawn back into pixels[0] in the native format;
                        // step 17 fills the floor background with it.
                        dg.getPixels(pixels, 0, 1, 0, 0, 1, 1, pixelFormat);
                        break;
                    case 7:
                        // Track preparation is split into three calls on three frames, all given
                        // the same player, race and level.
                        world.prepare(player, race, level);
                        break;
                    case 8:
                        world.begin(player, race, level);
                        break;
                    case 9:
                        world.complete(player, race, level);
                        incsnd = 0;
                        break;
                    case 11:
                        stopMusic();
                        break;
                    case 12:
                        hud.setHorizon();
                        break;
                    case 13:
                        // The camera first faces the direction stored for the player's track
                        // segment; the racing state then turns it to the racer's own angle.
                        hud.cameraAngle = world.segmentAngles[world.racers[player].segment];
                        break;
                    case 14:
                        setScale(hud.tick);
                        buildScaleTable();
                        break;
                    case 16:
                        // The camera is placed at the player's position with a turn step of -8 per
                        // frame, which the racing fly-in uses before it zooms in.
                        hud.zoom = 28672;
                        hud.cameraAngle = world.racers[player].angle / 1024;
                        hud.cameraX = world.racers[player].posX;
                        hud.cameraY = world.racers[player].posY;
                        cameraTurn = -8;
                        break;
                    case 17:
                        hud.fillBackground(pixels[0]);
                        break;
                    case 19:
                        world.startDelay = 0;
                        // Three background layers: i * 8 & 0xf gives y values 80, 88 and 80,
                        // offsets 0, 3776 and 7552, and (i + 1) * 19 & 0x3f gives speeds 19, 38
                        // and 57.
                        for (int i = 0; i < 3; i++) {
                            spriteY[i] = 80 + (i * 8 & 0xf);
                            spriteOff[i] = i * 59 * 64;
                            spriteSpeed[i] = (i + 1) * 19 & 0x3f;
                        }
                        hud.row = 0;
                        gameState = GS_RACING;
                        // -1 matches no light index, so the first start light always plays its
                        // sound.
                        lastLight = -1;
                        break;
                    default:
                        break;
                }
                // The bar is drawn on every set-up frame against a total of 19.
                screens.drawLoadingBar(g, framecount, 19, incsnd);
                framecount++;
                break;
            case GS_RACING:
                // The right soft key pauses the race, with the pause menu cursor on its first
                // entry.
                if ((keyMask & SOFTKEY2_PRESSED) == SOFTKEY2_PRESSED) {
                    keyMask = 0;
                    screens.cursor = 0;
                    gameState = GS_PAUSE_MENU;
                    break;
                }
                hud.drawSky(g);
                // The race itself steps only once the scale is back at 2928640; before that, each
                // frame runs the fly-in below.
                if (hud.tick == 2928640L) {
                    world.stepRace();
                    if (world.raceState == 1) {
                        hud.cameraAngle = world.racers[player].facing / 1024;
                        hud.cameraX = world.racers[player].posX;
                        hud.cameraY = world.racers[player].posY;
                    }
                } else {
                    // Fly-in: with no key held, the camera first turns by cameraTurn, wrapped into
                    // 0..511, until it matches the racer's angle / 1024, then the scale shrinks by
                    // 585728 per frame. From 11714560 that reaches 2928640 after 15 frames (585728
                    // * 5 = 2928640).
                    if (lastKeyCode == 0) {
                        if (cameraTurn != 0) {
                            hud.cameraAngle += cameraTurn;
                            hud.cameraAngle &= 511;
                            if (hud.cameraAngle == (world.racers[player].angle / 1024)) {
                                cameraTurn = 0;
                            }
                        } else {
                            hud.tick -= 585728L;
                            setScale(hud.tick);
                            buildScaleTable();
                        }
                    } else {
                        hud.cameraAngle = world.racers[player].angle / 1024;
                        lastKeyCode = 0;
                        cameraTurn = 0;
                        hud.tick = 2928640L; //full scale
                        setScale(hud.tick);
                        buildScaleTable();
                    }
                }
                // Drawing order is floor, then the racers are advanced, then the HUD and sprites
                // are drawn over the floor.
                updateZoom();
                hud.drawFloor(g, hud.cameraX, hud.cameraY, hud.cameraAngle, race);
                world.tickRacers();
                drawScene(g, race);
                if (hud.tick == 2928640L) {
                    // Start lights: lightTimer counts down, and inc = 2 - lightTimer / 12 selects
                    // the lit frame, for example 35 gives 0, 23 gives 1 and 11 gives 2. The strip
                    // is shifted by inc * 32 inside a 32 by 20 clip, so one frame shows at a time.
                    if (world.lightTimer != 0) {
                        world.lightTimer--;
                        setClipRect(g, 80, 70, 32, 20);
                        int inc = 2 - world.lightTimer / 12;
                        // The sound plays once per change of light, not once per frame.
                        if (inc != lastLight) {
                            screens.playSound(5, 1);
                            lastLight = inc;
                        }
                        g.drawImage(ImageCache.images[3], 80 - inc * 32, 70, 0);
                        // While the lights count, flashTimer is held at 24, so the final frame is
                        // shown for 24 frames after they finish.
                        world.flashTimer = 24;

                    } else {
                        // 10 is outside the range of inc (0 to 2), so the go sound plays once when
                        // the lights finish.
                        if (lastLight != 10) {
                            screens.playSound(6, 1);
                            lastLight = 10;
                        }
                        if (world.flashTimer != 0) {
                            setClipRect(g, 80, 70, 32, 20);
                            g.drawImage(ImageCache.images[3], -16, 70, 0);
                            world.flashTimer--;
                        }
                    }
                    // A non-zero startDelay counts down once per frame; reaching 0 switches to the
                    // results screen.
                    if (world.startDelay != 0) {
                        world.startDelay--;
                        if (world.startDelay == 0) {
                            screens.resetPhase();
                            menuPhase = 1;
                            gameState = GS_RESULTS;
                        }
                    }
                }
                break;
            case GS_RESULTS:
                // Zeroing framecount on every results frame means the next race set-up starts at
                // step 0.
                resetCounter();
                screens.updateResults(g);
                if (menuPhase == 0) {
                    menuPhase = 1;
                    if (player == world.startSlots[0]) {
                    }
                }
                break;
            case GS_PAUSE_MENU:
                // updateContinueMenu can change gameState, so it is read again straight after the
                // call.
                screens.updateContinueMenu(g);
                // A request to go to the loader from the pause menu becomes a direct return to the
                // intro, with the title sound, so resources are not loaded again.
                if (gameState == GS_LOADING) {
                    resetCounter();
                    keyMask = 0;
                    playSound(0, true);
                    gameState = GS_INTRO;

                }
                if (gameState == GS_RACING) {
                    hud.row = 0;
                }
                break;
            case GS_CHAMPIONSHIP_END:
                // After race 3, 6 or 9, a win by the player (rankOrder[0]) unlocks slot race / 3,
                // that is 1, 2 or 3. The result is saved unless cheatEnabled is 1. The state
                // leaves at once, so this runs only once per entry.
                race = screens.getProgress();
                if ((race == 3 || race == 6 || race == 9) && screens.rankOrder[0] == player) {
                    screens.unlocked[race / 3] = 1;
                    if (screens.cheatEnabled != 1) {
                        screens.saveSettings();
                    }
                }
                gameState = GS_INTRO;
                playSound(0, true);
                break;
            case GS_EXIT_SPLASH:
                // The quit time is taken on the first exit frame; the MIDlet quits once 5000 ms
                // have passed since then.
                if (quitTime == 0) {
                    quitTime = System.
                            currentTimeMillis();
                }
                stopMusic();
                
                screens.drawLogoSplash(g,false);
                elapsed = System.currentTimeMillis() - quitTime;
                if (elapsed > 5000) {
                    midlet.quit();
                }
                break;
            case GS_LANGUAGE_SELECT:
                // While a scroll runs, paintMenu is called here and again below, because
                // handleInput then returns 0, so each frame advances the animation by two calls.
                if (scrollingUp || scrollingDown || scrollingToStart || scrollingToEnd) {
                            paintMenu(g);                            
                    }

                int action = handleInput();

                if (action == 0) {
                    paintMenu(g);
                }

                // Confirming loads the highlighted language, pushes its labels into GameScreen and
                // starts the resource loader.
                if (action == 1) {
                    System.out.println("loading languages");
                    strings.loadLanguage(selectedIndex);
                    Language.applyLabels(screens);
                    gameState = GS_LOADING;
                }

                if (action == 2) {
                    gameState = GS_EXIT_SPLASH;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used by the results and pause states so the next race set-up begins at step 0.
     */
    public void resetCounter() {
        framecount = 0;
    } 

    /**
     * Stores the raw code twice: lastKey for the language menu and lastKeyCode for the racing and
     * zoom checks. keyMask is assigned a single bit rather than combined, so only the newest key
     * counts.
     */
    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        lastKeyCode = keyCode;
        // The soft keys have no game action, so their bits are set directly and the rest of the
        // method is skipped.
        if (lastKeyCode == leftSoftKeyCode) {
            keyMask = SOFTKEY1_PRESSED;
            return;
        }
        if (lastKeyCode == rightSoftKeyCode) {
            keyMask = SOFTKEY2_PRESSED;
            return;
        }
        // 5 sets the same bit as FIRE and the left soft key, so all three confirm.
        if (lastKeyCode == KEY_NUM5) {
            keyMask = SOFTKEY1_PRESSED;
        }
        int i = 0;
        // Scans keyMap until the row whose third entry is -1. Column 0 is the key code and column
        // 2 is its mask; column 1 is not read here.
        while (keyMap[i][2] != -1) {
            if (lastKeyCode == keyMap[i][0]) {
                keyMask = keyMap[i][2];
            }
            i++;
        }
        // A keypad match wins; otherwise getGameAction maps device keys such as arrows or a
        // joystick.
        if (keyMask != 0) {
            return;
        }
        
        gameAction = getGameAction(keyCode);

        switch (gameAction) {
            case UP:
                keyMask = UP_PRESSED;
                break;
            case LEFT:
                keyMask = LEFT_PRESSED;
                break;
            case RIGHT:
                keyMask = RIGHT_PRESSED;
                break;
            case DOWN:
                keyMask = DOWN_PRESSED;
                break;
            case FIRE:
                keyMask = SOFTKEY1_PRESSED;
                break;
            default:
                break;
        }

    }

    public void keyReleased(int keyCode) {
        int releasedAction = getGameAction(keyCode);
        // keyMask is set to 0 on every release. Each mask below is 255 with one bit cleared: 251
        // drops 4 (UP), 247 drops 8 (DOWN), 254 drops 1 (LEFT), 253 drops 2 (RIGHT), 239 drops 16
        // and 127 drops 128.
        keyMask = 0;
        if (keyCode == KEY_NUM2) {
            keyMask &= 251;
        } else if (keyCode == KEY_NUM8) {
            keyMask &= 247;
        } else if (keyCode == KEY_NUM4) {
            keyMask &= 254;
        } else if (keyCode == KEY_NUM6) {
            keyMask &= 253;
        }
        if (lastKeyCode == rightSoftKeyCode) {
            keyMask &= 127;
        }
        // Clearing lastKeyCode ends the key hold that the fly-in and the 0-key zoom test for.
        lastKeyCode = 0;

        switch (releasedAction) {
            case UP:
                keyMask &= 251;
                fire2 = 0;
                break;
            case LEFT:
                keyMask &= 254;
                break;
            case RIGHT:
                keyMask &= 253;
                break;
            case DOWN:
                keyMask &= 247;
                break;
            case FIRE:
                keyMask &= 239;
                break;
            default:
                break;
        }

    }

    /**
     * Draws black text one pixel left and down, then the coloured text over it, giving a drop
     * shadow. An anchor of 0 is treated as TOP | LEFT in MIDP.
     */
    public static void drawText(Graphics g, String s, int x, int y, int color) {
        g.setColor(0);
        g.drawString(s, x - 1, y + 1, 0);
        g.setColor(color);
        g.drawString(s, x, y, 0);
    }

    /**
     * Fills scaleTable[1..124], one divisor per screen row below the horizon; entry 0 is never
     * written. Both trig calls read sinTable[64] (724), with opposite signs, so each entry is -2 *
     * (scale * 724 / 1024) / i / 176. With scale 2928640 and i = 10 that is -414128 / 176 = -2353.
     */
    public void buildScaleTable() {
        int cameraSmall, cameraLarge, dz = 176, scale, i = 1;
        while (i < 125) {
            cameraSmall = (int) (hud.scale * sin(448) / 1024L) / i;
            cameraLarge = (int) (hud.scale * sin(64) / 1024L) / i;
            scale = (cameraLarge - cameraSmall) / dz;
            scaleTable[i] = (short) scale;

            ++i;
        }
    }

    /**
     * Projects one racer with positive camera depth to a screen row: scale * cos(448) / 1024 /
     * depth, which is 2070640 / depth at full scale. Rows of 124 or more, or above the horizon,
     * are dropped. The racer's side offset, height and width are then divided by that row's
     * scaleTable entry, and the sprite is queued for drawScene.
     */
    public void drawActor(Graphics g, Racer r) {
        long d = r.cameraDepth;
        if (d > 0L) {
            int lastSeg = (int) ((int) (hud.scale * cos(448) / 1024L) / d);
            if (lastSeg >= 124 || lastSeg < hud.horizon) {
                return;
            }
            int screenX = r.cameraSide / scaleTable[lastSeg];
            int height = (int) ((long) r.height / scaleTable[lastSeg]);
            short scale = scaleTable[lastSeg];
            int w = (int) ((long) r.surface / scaleTable[lastSeg]);
            if (height <= 0) {
                // The shadow is drawn only when the projected height is not positive, 2 pixels
                // below the sprite's own row.
                shadowSprite.drawDarkened(screenX + 88, lastSeg + 41 + 2, w, scale, pixelFormat);
            }
            int angle;
            if (r.spinTicks != 4) {
                // The racer's angle relative to the camera, wrapped into 0..511. The +32 centres
                // each 64-unit sector, so facing (angle >> 6) is 0 to 7; for example equal camera
                // and racer angles with no spin give 32 and facing 0.
                angle = 32 + hud.cameraAngle - r.angle / 1024 - r.angularVelocity * 4 & 0x1ff;
            } else {
                angle = r.spinAngle;
            }
            int facing = angle >> 6;
            int rotation = 0;

            // Angular velocity beyond ±2 switches to the turning sprite sets at offsets 8 and 16
            // in depthLookup.
            if (r.angularVelocity < -2) {
                rotation = 8;
            }
            if (r.angularVelocity > 2) {
                rotation = 16;
            }
            if (rotation != 0) {
                if (rotation == 8) {
                    if (r.angularVelocity < -6) {
                    }
                } else if (r.angularVelocity > 6) {
                }
                // pitch cycles through 0 to 5 while turning and returns to 0 when driving
                // straight.
                r.pitch++;
                if (r.pitch == 6) {
                    r.pitch = 0;
                }
            } else {
                r.sprites[depthLookup[facing + rotation]].t3 = null;
                r.pitch = 0;
            }
            if (r.boostTicks != 0) {
                // alternate the two boost flame sprites
                r.sprites[depthLookup[facing + rotation]].t2 = flameSprites[r.flameFrame];
                r.sprites[depthLookup[facing + rotation]].x2 = 0;
                r.sprites[depthLookup[facing + rotation]].y2 = 0;
                // flameFrame alternates between 0 and 1 while boosting and is reset when the boost
                // ends.
                r.flameFrame++;
                if (r.flameFrame == 2) {
                    r.flameFrame = 0;
                }
            } else {
                r.sprites[depthLookup[facing + rotation]].t2 = null;

                r.flameFrame = 0;
            }
            if (r.boostTicks == 0 && r.turboTicks == 0) {
                r.sprites[depthLookup[facing + rotation]].animated = 0;
            } else {
                r.sprites[depthLookup[facing + rotation]].animated = 1;

            }

            // Queued in the parallel draw arrays. The 19 slots match drawScene's at most 10
            // pickups, 5 roadside objects and 4 racers.
            drawSprites[nextc] = r.sprites[depthLookup[facing + rotation]];
            drawX[nextc] = screenX + 88;
            drawY[nextc] = lastSeg + 41;
            drawDepth[nextc] = height;
            drawScale[nextc] = scale;

            nextc++;
        }
    }

    /**
     * Only stores the scale; every caller follows it with buildScaleTable so the row divisors
     * match the new scale.
     */
    public void setScale(long i) {
        hud.scale = i;

    }

    /**
     * Angles run 0 to 511 per turn, in quadrants of 128. sinTable has 129 entries, so index 128 is
     * valid. The result is negative for angles 0 to 255 and positive for 256 to 511, and -1 for
     * angles outside 0..511.
     */
    public static int sin(int angle) {
        int quadrant = angle / 128;
        int inQuadAngle = angle & 127;
        switch (quadrant) {
            case 0:
                return -sinTable[inQuadAngle];
            case 1:
                return -sinTable[128 - inQuadAngle];
            case 2:
                return sinTable[inQuadAngle];
            case 3:
                return sinTable[128 - inQuadAngle];
            default:
                return -1;
        }
    }

    /**
     * Same quadrant scheme as sin; cos(0) reads sinTable[128] (1024), and callers divide products
     * by 1024 or shift them by 10.
     */
    public static int cos(int angle) {
        int quadrant = angle / 128;
        int inQuadAngle = angle & 127;
        switch (quadrant) {
            case 0:
                return sinTable[128 - inQuadAngle];
            case 1:
                return -sinTable[inQuadAngle];
            case 2:
                return -sinTable[128 - inQuadAngle];
            case 3:
                return sinTable[inQuadAngle];
            default:
                return -1;
        }
    }

    /**
     * Redraws the sky and scrolls the three background layers by their speed plus 64 times the
     * camera turn since the last frame.
     */
    public void drawHud(Graphics g) {
        int angle = hud.cameraAngle;
        resetClip(g);
        g.setColor(0, 168, 255);
        g.fillRect(0, 0, 176, 113);

        // The turn is wrapped into -256..256, so a step from 510 to 2 gives 508, which becomes -4
        // rather than a large jump.
        int delta = (lastCameraAngle - angle) & 511;
        if (delta > 256) {
            delta -= 512;
        }
        if (delta < -256) {
            delta += 512;
        }

        for (int i = 0; i < 3; i++) {
            spriteOff[i] = spriteOff[i] + spriteSpeed[i] + 1 * delta * 64;
            // Offsets wrap at 32768; after >> 6 that gives 0 to 511, and subtracting 128 places
            // each layer from -128 to 383.
            spriteOff[i] = spriteOff[i] & 32767;
            g.drawImage(ImageCache.images[4], (spriteOff[i] >> 6) - 128, spriteY[i], 0);
        }
        lastCameraAngle = angle;

        g.drawImage(ImageCache.images[1], 3, 8, 0);

        // The meter image is revealed through a clip meter + 8 pixels wide.
        setClipRect(g, 13, 12, meter + 8, 16);
        g.drawImage(ImageCache.images[2], 13, 12, 0);
        if (world.racers[player].role != 0) {
            setClipRect(g, 10, 36, 16, 16);

            // Roles 1 to 5 select an icon in the shared strip at 64 + itemIconOffsets[role - 1],
            // with 16-pixel cells shown through a 16 by 16 clip.
            int xOffset = world.racers[player].role - 1;
            g.drawImage(ImageCache.images[0], 10 - (64 + itemIconOffsets[xOffset]), 36, 0);
        }
        int teamPlace = (int) (world.racers[player].place);
        if (teamPlace == world.leaderSlot) {
            teamPlace = world.leaderSlot - 1;
        }
        setClipRect(g, 33, 38, 14, 12);
        // The place and lap numbers are 16-pixel cells of the same strip, shown through 14 by 12
        // clips.
        g.drawImage(ImageCache.images[0], 33 - teamPlace * 16, 38, 0);
        setClipRect(g, 55, 38, 14, 12);
        g.drawImage(ImageCache.images[0], 55 - (world.racers[player].lap) * 16, 38, 0);
    }

    /**
     * Collects every visible pickup, roadside object and racer into the draw arrays, orders them
     * by screen row and draws them. A higher row is farther away and is drawn first, so nearer
     * sprites cover it; the floor is then flushed last.
     */
    void drawScene(Graphics g, int race) {
        drawHud(g);
        world.prepareDraw(race, world.racers[player].segment);
        nextc = 0;

        int i;
        for (i = 0; i < 10; i++) {
            drawSprite(g, world.pickups[i]);
        }
        for (i = 0; i < 5; i++) {
            drawSprite(g, world.roadside[i]);
        }
        for (i = 0; i < 4; i++) {
            drawActor(g, world.racers[i]);
        }

        for (i = 0; i < nextc; i++) {
            // Only the indices in drawOrder are sorted, so the parallel arrays stay aligned with
            // each other.
            drawOrder[i] = (char) i;
        }
        // bubble sort the draw order by screen y
        int pass = 0;
        boolean swapped;
        do {
            swapped = false;
            // Each pass bubbles the lowest remaining sprite to the end, so the scanned range
            // shrinks by pass; the loop stops after a pass with no swap.
            for (i = 0; i < nextc - pass - 1; i++) {
                if (drawY[drawOrder[i]] > drawY[drawOrder[i + 1]]) {
                    char swapDraw = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = swapDraw;
                    swapped = true;
                }
            }
            pass++;
        } while (swapped);

        for (i = 0; i < nextc; i++) {
            drawSprites[drawOrder[i]].drawScaled(drawX[drawOrder[i]], drawY[drawOrder[i]], drawDepth[drawOrder[i]], drawScale[drawOrder[i]]);
        }

        resetClip(g);
        hud.flush(g);
    }

    /**
     * Projects a track object into the draw arrays the same way drawActor does, without shadow,
     * facing or flames.
     */
    public void drawSprite(Graphics g, KartAi ai) {
        // Inactive objects (state 0) and objects without a frame (-1) are not queued.
        if (ai.state == 0) {
            return;
        }
        if (ai.spriteFrame == -1) {
            return;
        }
        long depth, depth2;
        int lx = (ai.posX - hud.originX);
        int ly = (ai.posY - hud.originY);
        // Rotates the offset from the floor origin into camera space. The trig values are scaled
        // by 1024, so >> 10 gives depth along the view and depth2 below gives the side offset.
        depth = (long) (lx * sin(hud.cameraAngle) + ly * cos(hud.cameraAngle)) >> 10;
        if (depth <= 0) {
            return;
        }
        int lastSeg = (int) ((int) (hud.scale * cos(448) / 1024L) / depth);

        if (lastSeg >= 124) {
            return;
        }

        if (lastSeg < hud.horizon) {
            return;
        }
        depth2 = (long) (lx * cos(hud.cameraAngle) - ly * sin(hud.cameraAngle)) >> 10;
        depth2 = depth2 / scaleTable[lastSeg];
        depth = ((long) ai.height / scaleTable[lastSeg]);
        drawSprites[nextc] = world.objectSprites[ai.spriteFrame];
        drawX[nextc] = ((int) depth2) + 88;
        drawY[nextc] = lastSeg + 41;
        drawDepth[nextc] = (int) depth;
        drawScale[nextc] = scaleTable[lastSeg];
        nextc++;

    }

    /**
     * Steps a linear congruential seed (seed * 5 + 752953821, wrapping in int) and returns min +
     * seed % range. A negative seed gives a negative remainder, which the loop retries. max must
     * exceed min, since a range of 0 divides by zero.
     */
    static int nextRandom(int min, int max) {
        int range = max - min;
        int num;
        do {
            seed *= 5;
            seed += 752953821;
            num = min + seed % range;
        } while (num < 0);
        return num;
    }

    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        // setClip replaces the clip and clipRect intersects it with the same rectangle, so the
        // clip is exactly this rectangle.
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    public static void resetClip(Graphics g) {
        // Restores the full 176 by 208 drawing area.
        setClipRect(g, 0, 0, 176, 208);
    }

    /**
     * Zoom has four phases: 0 is normal, 1 zooms out over 10 frames, 2 holds, and 3 zooms back
     * over 10 frames. Pressing 0 moves from 0 to 1 and from 2 to 3.
     */
    void updateZoom() {
        switch (zoomPhase) {
            case 0:
                // In phase 0, blur rises by one per frame during boost or turbo and falls
                // otherwise, within 0 to 10, so zoom ranges from 28672 to 38912.
                if (world.racers[player].boostTicks == 0 && world.racers[player].turboTicks == 0) {
                    blur--;
                    if (blur < 0) {
                        blur = 0;
                    }
                    hud.zoom = 28672 + blur * 1024;
                    break;
                }
                blur++;
                if (blur > 10) {
                    blur = 10;
                }
                hud.zoom = 28672 + blur * 1024;
                break;
            case 1: {
                hud.frameCount++;
                // The zoom-out step is capped by 10 - height / 2000, so a racer with more height
                // reaches a smaller step.
                int jitter = 10 - world.racers[player].height / 2000;
                if (jitter > 10) {
                    jitter = 10;
                }
                int step = hud.frameCount;
                if (jitter < hud.frameCount) {
                    step = jitter;
                }
                // A step of 10 gives 2928640 - 1464320 = 1464320, half the full scale. zoom falls
                // to 28672 - 23122 = 5550 at frameCount 10.
                setScale(2928640L - 146432L * step);
                buildScaleTable();
                hud.zoom = 28672 - 23122 * hud.frameCount / 10;
                if (hud.frameCount == 10) {
                    zoomPhase = 2;
                }
                break;
            }
            case 3: {
                hud.frameCount--;
                int dothis = 10 - world.racers[player].height / 2000;
                if (dothis > 10) {
                    dothis = 10;
                }
                int step = hud.frameCount;
                if (dothis < hud.frameCount) {
                    step = dothis;
                }
                setScale(2928640L - 146432L * step);
                buildScaleTable();
                hud.zoom = 28672 - 23122 * hud.frameCount / 10;
                if (hud.frameCount == 0) {
                    zoomPhase = 0;
                }
                break;
            }
            default:
                break;
        }
        // lastKeyCode stays set until the key is released, so holding 0 past the ten zoom-out
        // frames starts the zoom back as soon as phase 2 begins.
        if (lastKeyCode == KEY_NUM0) {
            if (zoomPhase == 0) {
                zoomPhase = 1;
                hud.frameCount = 0;
            } else if (zoomPhase == 2) {
                zoomPhase = 3;
                hud.frameCount = 10;
            }
        }
        // While held out and airborne, the scale grows with height: 4000 gives level 2 and 1464320
        // + 292864 = 1757184.
        if (zoomPhase == 2 && world.racers[player].height != 0) {
            int scaleLevel = world.racers[player].height / 2000;
            if (scaleLevel < 0) {
                scaleLevel = 0;
            }
            setScale(1464320L + 146432L * scaleLevel);
            buildScaleTable();
        }
    }

    void initLevel() {
    }

    static void reset(int level) {
    }

    void playSound(int sound, boolean startnow) {
        // Plays only when GameScreen's sound flag is 1. The sound number is shifted up by one, and
        // startnow is passed as 0 for true and 1 for false.
        if (GameScreen.soundOn == 1) {
            GameScreen.playSound(sound + 1, startnow ? 0 : 1);
        }
    }

    void stopMusic() {
        GameScreen.stopSounds();
    }

    /** Loads one resource per call; the first 30 steps are images. */
    void loadStep(Graphics g, int index) {
        // Indexes 0 to 29 load the image in the same slot. Indexes 30 to 42 map to cases 0 to 12,
        // and 43 to 50 fall to default, so those loader frames only advance the bar.
        if (index < 30) {
            ImageCache.loadImage(index, index);
            return;
        }

        index -= 30;
        switch (index) {
            case 0:
                hud.setTheme(g, 0);
                break;
            case 1:
                hud.setTheme(g, 3);
                break;
            case 2:
                hud.setTheme(g, 6);
                break;
            case 3:
                hud.setTheme(g, 9);
                break;
            case 4:
                world.createRacers(g);
                break;
            case 5:
                world.createMap();
                break;
            case 6:
                // The draw arrays are created once with 19 slots, one per object that drawScene
                // can queue.
                if (drawOrder == null) {
                    drawOrder = new char[19];
                    drawSprites = new SpriteSheet[19];
                    drawX = new int[19];
                    drawY = new int[19];
                    drawDepth = new int[19];
                    drawScale = new int[19];
                }
                break;
            case 7:
                for (int i = 0; i < 13; i++) {
                    world.loadObjectSprite(g, world.objectSpriteFiles[i]);
                }
                break;
            case 8:
                for (int i = 0; i < 10; i++) {
                    if (world.pickups[i] == null) {
                        world.pickups[i] = new KartAi();
                    }
                }
                break;
            case 9:
                // The null checks make each sprite step load only once, even if the loader runs
                // again.
                if (shadowSprite == null) {
                    shadowSprite = new SpriteSheet();
                    shadowSprite.loadSprite(g, "shadow.spr", 0, 0, 32, 8, 0, 0);
                    shadowSprite.setClip(0, 0, 176, 121);
                }
                break;
            case 10:
                if (flameSprites[0] == null) {
                    flameSprites[0] = new SpriteSheet();
                    flameSprites[0].loadSprite(g, "flame01.spr", 0, 0, 35, 34, 0, 0);
                    flameSprites[0].setClip(0, 0, 176, 121);
                }
                break;
            case 11:
                if (flameSprites[1] == null) {
                    flameSprites[1] = new SpriteSheet();
                    flameSprites[1].loadSprite(g, "flame02.spr", 0, 0, 35, 34, 0, 0);
                    flameSprites[1].setClip(0, 0, 176, 121);
                }
                break;
            case 12:
                return;
            default:
                break;
        }
    }

    /**
     * One quadrant of sine from 0 to 1024 in 129 steps, so 1024 stands for 1; sin and cos mirror
     * and negate it to cover all 512 angle units.
     */
    private static final char sinTable[] = {
        0, 13, 25, 38, 50, 63, 75, 88, 100, 113, 125, 138, 150, 163, 175, 187,
        200, 212, 224, 237, 249, 261, 273, 285, 297, 309, 321, 333, 345, 357, 369, 380,
        392, 403, 415, 426, 438, 449, 460, 472, 483, 494, 505, 516, 526, 537, 548, 558,
        569, 579, 590, 600, 610, 620, 630, 640, 650, 659, 669, 678, 688, 697, 706, 715,
        724, 733, 742, 750, 759, 767, 775, 784, 792, 799, 807, 815, 822, 830, 837, 844,
        851, 858, 865, 872, 878, 885, 891, 897, 903, 909, 915, 920, 926, 931, 936, 941,
        946, 951, 955, 960, 964, 968, 972, 976, 980, 983, 987, 990, 993, 996, 999, 1002,
        1004, 1007, 1009, 1011, 1013, 1015, 1016, 1018, 1019, 1020, 1021, 1022, 1023, 1023, 1024, 1024,
        1024
    };
    /**
     * Race set-up step counter for GS_RACE_LOADING, zeroed by the menu state and by resetCounter.
     */
    static int framecount;
    /**
     * Per-frame camera rotation during the fly-in; 0 means the turn is done and the zoom-in can
     * proceed.
     */
    int cameraTurn;
    /**
     * Camera angle from the previous HUD frame, used to scroll the background layers by the turn
     * amount.
     */
    static int lastCameraAngle;
    /**
     * Raw key held in racing, separate from lastKey; it is cleared by keyReleased and when a key
     * skips the fly-in.
     */
    static int lastKeyCode = 0;
    public static int angley = 0;

    /**
     * Passed to drawLoadingBar and zeroed at set-up step 9.
     */
    static int incsnd = 0;
    boolean paused = false;
    private static final int GS_NONE = 0;
    private static final int GS_SPLASH = 1;
    private static final int GS_INTRO = 2;
    private static final int GS_LOADING = 4;
    private static final int GS_MENU = 5;
    private static final int GS_RACE_LOADING = 6;
    private static final int GS_RACING = 7;
    private static final int GS_RESULTS = 8;
    private static final int GS_PAUSE_MENU = 10;
    private static final int GS_CHAMPIONSHIP_END = 11;
    private static final int GS_EXIT_SPLASH = 12;
    private static final int GS_LANGUAGE_SELECT = 13;
    /**
     * Public and static, so code outside this class can move the state machine; the pause case
     * re-reads it straight after calling GameScreen.
     */
    public static int gameState = GS_NONE;
    int counter = 0;
    int levelIndex = 0;
    /**
     * Loader frame counter; the intro starts when it reaches 51.
     */
    static int introFrames = 0;
    int selectedItem = 0;

    long adjustedSegment = 0L, adjustedHeight = 0L, lastTime = 0L;
    int lastX = 0, lastY = 0;
    int fire2 = 0;
    /**
     * Shared sprites, loaded at most once by loadStep steps 9 to 11.
     */
    static SpriteSheet shadowSprite;
    static SpriteSheet flameSprites[] = new SpriteSheet[2];
    int lastFrame = -1;
    int currX = 0, currY = 0;
    int touchX = 0, touchY = 0;
    /**
     * Static so drawing and loading code in this class reach the same screen, track and floor
     * objects created in GS_NONE.
     */
    static GameScreen screens;
    static RaceTrack world;
    static Floor hud;
    public static int keyMask = 0;
    // keyMask bits set by keyPressed; the fire key and the left soft key share 16.
    static final int LEFT_PRESSED = 1, RIGHT_PRESSED = 2, UP_PRESSED = 4, DOWN_PRESSED = 8,
            SOFTKEY1_PRESSED = 16, SOFTKEY2_PRESSED = 128;
    int gameAction;
    /**
     * Background layer state: horizontal offset in 1/64 pixel, screen y and drift speed, set at
     * race set-up step 19.
     */
    int[] spriteOff = new int[3];
    int[] spriteY = new int[3];
    int[] spriteSpeed = new int[3];
    /**
     * One-pixel buffer for the sampled sky colour in the native format.
     */
    short[] pixels = new short[1];
    /**
     * Maps facing (0 to 7) plus the turning offset (0, 8 or 16) to an index into a racer's
     * sprites; it has 24 entries.
     */
    byte[] depthLookup = {0, 1, 1, 2, 3, 4, 4, 5, 6, 1, 1, 2, 3, 4, 4, 5, 7, 1, 1, 2, 3, 4, 4, 5};
    Popeye midlet;
    boolean running;
    private long splashStart = 0L;
    private long quitTime = 0L;
    long elapsed;
    static int level;
    static int seed;
    static int meter = 0;
    int[] colorTable = {255, 65280, 16711680, 16711935};
    int[] kscoreTable = {};
    int[] multiplycar = {26, 26, 26, 27, 27, 27, 28, 28, 28, 29};
    int[][] valueTable = {};
    String[] soundFiles = {"/4_INTRO", "START", "/4_WIN", "/lose", "/BEEPS", "/BEEPS2"};
    int menuPhase;
    int lastLight;
    int itemIconOffsets[] = {0, 16, 32, 48, 64};
    String message = "Nowt";
    /**
     * Number of sprites queued into the draw arrays this frame; drawScene zeroes it before
     * collecting.
     */
    int nextc;
    static SpriteSheet drawSprites[];
    static int[] drawX;
    static int[] drawY;
    static int[] drawDepth;
    static int[] drawScale;
    static char[] drawOrder;
    static int race;
    private int player;
    /**
     * Row divisors built by buildScaleTable; rows 1 to 124 are used and index 0 is unused.
     */
    short[] scaleTable = new short[125];
    private DirectGraphics dg;
    static int pixelFormat;
    /**
     * Boost zoom level, 0 to 10, added to hud.zoom in steps of 1024.
     */
    int blur = 0;
    /**
     * Zoom phase 0 to 3 for updateZoom; phase 2 holds the zoomed-out view.
     */
    private static byte zoomPhase;
    /**
     * Rows are key code, game action and keyMask bit; the final row's -1 mask ends the scan in
     * keyPressed.
     */
    int[][] keyMap = {{KEY_NUM2, UP, UP_PRESSED}, {KEY_NUM8, DOWN, DOWN_PRESSED}, {KEY_NUM4, LEFT, LEFT_PRESSED},
            {KEY_NUM6, RIGHT, RIGHT_PRESSED}, {0, 0, -1}};
}
