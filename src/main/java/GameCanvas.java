/*
 * Drives a full-screen game canvas. A thread in run() ticks about every 20 ms, turns elapsed time
 * into a clamped frameDelta, feeds the key bitmasks built by keyPressed into updateState, and then
 * repaints. updateState is a small screen machine keyed by screenState (splash, menus, confirm, a
 * pass-through screen and an info page): each change runs a teardown branch, then a setup branch
 * on the next frame. A separate pendingState stack tracks input modes; run() copies pendingState
 * into currentState between frames, and applyState derives leftSoftkeyVisible and
 * rightSoftkeyVisible from it. Most fields are static and shared through the static instance, and
 * the tail of the class converts between scaled world coordinates and screen pixels around a
 * camera.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable, PlayerListener {

   /**
    * Read by playerUpdate: when true, a finished track is restarted instead of released.
    */
   public static boolean looping;

   /**
    * Track id last started, or -1 for none. pauseGame keeps it across stopSound so that resumeGame
    * can restart the same track.
    */
   public static int currentTrack = -1;
   public static Player player;
   public static TwinSpin3 midlet;
   /**
    * Set in the constructor; static helpers such as advanceProgress repaint through it, so they
    * need the constructor to have run first.
    */
   public static GameCanvas instance;
   public Thread gameThread;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Assign these only through setViewSize, so the offsets, half sizes and centre stay consistent
    * with each other.
    */
   public static int offsetX;
   public static int offsetY;
   public static int viewWidth;
   public static int viewHeight;
   public static int centerX;
   public static int centerY;
   public static int halfViewWidth;
   public static int halfViewHeight;
   /**
    * Used as the pause flag: set by pauseGame, cleared by resumeGame. While it is true, run()
    * skips updateState and waits for fire or the -6 key.
    */
   public boolean paused;
   public static long lastFrameTime;
   /**
    * Frame time in units of 1/1024 s, clamped to 1..127 by run().
    */
   public static int frameDelta;
   public static int currentTime;
   public static int idleTime;
   /**
    * Set when updateState throws, with errorMessage holding the exception text; run() then only
    * waits for a key to exit.
    */
   public static boolean crashed;
   public static String errorMessage;
   public static boolean suspended;
   /**
    * Screen codes that updateState dispatches on: 1 splash, 2 menus, 3 confirm, 4 pass-through, 5
    * info text.
    */
   public byte screenState = 1;
   public byte pendingChange;
   public boolean showLevelSelect = false;
   public boolean skipUpdate = true;
   public static boolean progressActive;
   public static int progress;
   public static int progressMax;
   public static int progressX;
   public static int progressY;
   public static int progressWidth;
   public static boolean leftSoftkeyVisible;
   public static boolean rightSoftkeyVisible;
   /**
    * keysHeld tracks keys until they are released; keysPressed holds only presses since the last
    * frame and is cleared every loop pass; keysTriggered accumulates until clearKeys.
    */
   public static int keysHeld;
   public static int keysPressed;
   public static int keysTriggered;
   public int splashStep;
   public byte subState;
   /**
    * Holds up to 10 saved pending states; stackSize is the count of entries in use, pendingState
    * is the wanted state and currentState is the one run() last applied.
    */
   public static byte[] stateStack = new byte[10];
   public static int stackSize;
   public static byte pendingState;
   public static byte currentState;
   public static final Font font = GameData.smallFont;
   public static byte savedState;

   public static boolean currentTrackLoops;

   /**
    * Number of keys of the star/pound sequence matched so far.
    */
   int keySequence = 0;
   
   public String[] mainMenu;
   public String[] optionsMenu;
   public String[] soundMenu;
   public String[] vibrationMenu;
   public String[] languageMenu;
   /**
    * Selects the menu branch in updateMenu: 0 main, 1 options, 2 sound list, 3 flag list, 4
    * language list.
    */
   public static int menuScreen = 0;

   public String[] infoLines;
   /**
    * Camera step per frameDelta unit in mode 2 of updateCamera.
    */
   public static int cameraSpeed = 400;

    /**
     * Sets Draw.chineseText when the current language's label starts with "zh"; the label must
     * have at least two characters, or the index 1 access throws.
     */
    public static void checkLanguage() {
        Draw.chineseText = GameData.LOCALE_CODES[GameData.language].toCharArray()[0] == 'z' && GameData.LOCALE_CODES[GameData.language].toCharArray()[1] == 'h';
    }

    /**
     * Matches the platform locale by prefix: the first GameData.LOCALE_CODES entry whose
     * characters all equal the start of the locale string wins, sets GameData.language and
     * refreshes the text mode. Returns true only on a match; a null locale or no match leaves the
     * language unchanged and returns false.
     */
    public static boolean detectLocale() {
        boolean matched = false;
        String locale = System.getProperty("microedition.locale");
        if ( locale != null)
        {
            char[] loc = locale.toCharArray();
            for (int i = 0; i < GameData.LOCALE_CODES.length; i++) {
                char[] lang = GameData.LOCALE_CODES[i].toCharArray();
                // A label longer than the locale cannot be its prefix, and this check also keeps
                // loc[j] in bounds.
                if (loc.length >= lang.length) {
                    int j;
                    for (j = 0; j < lang.length && loc[j] == lang[j]; j++)
                            ;
                    // j reaches lang.length only when every character matched.
                    if (j >= lang.length) {
                        matched = true;
                        GameData.language = (byte) i;
                        checkLanguage();
                        break;
                    }
                }
            }
        }
        return matched;
    }

    /**
     * At end of media, a looping track is restarted from the listener; otherwise the track id is
     * cleared and the player stopped and deallocated. Any exception from the player is swallowed
     * here.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (GameCanvas.player != null && event.equals(END_OF_MEDIA)) {
                if (looping) {
                    player.start();
                    return;
                }
                currentTrack = -1;
                player.stop();
                player.deallocate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Captures the screen size and loads saved settings. When loadSettings returns false, first-run
     * defaults are applied, and if the locale also failed to match, languageReset makes the menu
     * screen open on the language list. Settings are saved at the end either way.
     */
    public GameCanvas(TwinSpin3 midlet) {
        super(false);
        setFullScreenMode(true);
        instance = this;
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();

        setSuspended(false);
        errorMessage = null;
        crashed = false;

        setViewSize(screenWidth, screenHeight);

        if (!Assets.loadSettings()) {
            if (!detectLocale())
                GameData.languageReset = true;
            GameData.volumeSetting = 0;
            GameData.vibrationOn = true;
            GameData.unlockedLevel = 0;
        }
        checkLanguage();

        // initialize state stack
        stackSize = 0;
        pendingState = 0;
        currentState = 0;
        leftSoftkeyVisible = false;
        rightSoftkeyVisible = false;

        Assets.saveSettings();

    }

    /**
     * Centres a view of the given size on the screen and derives the half sizes, offsets and
     * centre. Example: a 240x320 screen with a 176x208 view gives offset (32,56), half sizes
     * (88,104) and centre (120,160). A view larger than the screen gives negative offsets.
     */
    public final void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        halfViewWidth = this.viewWidth >> 1;
        halfViewHeight = this.viewHeight >> 1;
        offsetX = (screenWidth - this.viewWidth) >> 1;
        offsetY = (screenHeight - this.viewHeight) >> 1;
        centerX = offsetX + halfViewWidth;
        centerY = offsetY + halfViewHeight;
        updateLayout();
    }

    /**
     * Places the progress strip 16 pixels narrower than the screen, centred on centerX, 15 pixels
     * above the bottom. For a full 240x320 view this gives width 224, x 8 and y 305.
     */
    public static void updateLayout() {
        progressWidth = screenWidth - 16;
        progressX = centerX - (progressWidth >> 1);
        progressY = screenHeight - getBottomMargin();
    }

    public static int getBottomMargin() {
        return 15;
    }

    /**
     * Called by the platform on resize; the view is reset to the full new screen, so any smaller
     * view set earlier is dropped.
     */
    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        setViewSize(w, h);
    }

    /**
     * Makes state pending and saves the previous pending state on the stack if it is non-zero.
     * When the stack already holds 10 entries, the previous value is dropped instead of saved, so
     * a later popState goes back to an older state.
     */
    public static void pushState(byte state) {
        if (pendingState != 0 && stackSize < stateStack.length) {
            stateStack[stackSize++] = pendingState;
        }
        pendingState = state;
    }

    /**
     * Restores the most recently saved state, or falls back to 0 when the stack is empty. Returns
     * false only when there was nothing to undo.
     */
    public static boolean popState() {
        if (stackSize > 0) {
            pendingState = stateStack[--stackSize];
            return true;
        }
        if (pendingState != 0) {
            pendingState = 0;
            return true;
        }
        return false;
    }

    /**
     * Resetting currentState to 0 makes it differ from pendingState, so run() reapplies the
     * pending state on a later frame.
     */
    public static void clearInput() {
        leftSoftkeyVisible = false;
        rightSoftkeyVisible = false;
        currentState = 0;
    }

    /**
     * Derives the two input flags from a state code: 2, 3, 6 and 8 set both, 4, 5 and 11 set only
     * rightSoftkeyVisible, and 7 sets only leftSoftkeyVisible. Other codes, including 0, leave the
     * flags as they are; when called from run() they have just been cleared by clearInput.
     */
    public static void applyState(byte state) {
        switch (state) {
        case 2:
        case 3:
        case 6:
        case 8:
            leftSoftkeyVisible = true;
            rightSoftkeyVisible = true;
            break;
        case 4:
        case 5:
        case 11:
            leftSoftkeyVisible = false;
            rightSoftkeyVisible = true;
            break;
        case 7:
            leftSoftkeyVisible = true;
            rightSoftkeyVisible = false;
            break;
        }
        currentState = state;
    }

    public static void setSuspended(boolean on) {
        suspended = on;
    }

    /**
     * Pauses once; further calls do nothing until resumeGame, and nothing happens while suspended.
     * It remembers the applied state, pushes state 7, and stops music and vibration. currentTrack
     * is saved around stopSound so the track can be restarted on resume.
     */
    public final void pauseGame() {
        if (!suspended && !paused) {
            paused = true;
            savedState = currentState;
            pushState((byte) 7);
            int savedMusic = currentTrack;
            Assets.stopSound();
            currentTrack = savedMusic;
            Assets.stopVibrate();
        }
    }

    /**
     * popState drops the 7 pushed by pauseGame, and savedState is then made pending again so that
     * run() reapplies it on this same pass. Music restarts only if a track was playing when the
     * game paused, looping as it did then (currentTrackLoops).
     */
    public final void resumeGame() {
        popState();
        pendingState = savedState;
        paused = false;
        if (currentTrack != -1) {
            Assets.playSound(currentTrack, currentTrackLoops);
        }
    }

    /**
     * Runs the loop in run() on a new thread.
     */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }


    /**
     * Only clears the reference; run() sees this at the top of its next pass, leaves the loop and
     * calls midlet.exitApp().
     */
    public final void stopThread() {
        gameThread = null;
    }

    /**
     * progressMax is one less than the step count, so startProgress(7) lets progress reach 6, and
     * further advances stay at 6.
     */
    public static void startProgress(int maxProgress) {
        progressActive = true;
        progress = 0;
        progressMax = maxProgress - 1;
    }

    /**
     * Advances the bar and forces an immediate repaint of only the 3-pixel-high strip placed by
     * updateLayout. It needs instance to have been set by the constructor.
     */
    public static void advanceProgress() {
        if (progress < progressMax)
            progress++;
        instance.repaint(progressX, progressY, progressWidth, 3);
        instance.serviceRepaints();
    }

    public static void endProgress() {
        progressActive = false;
    }

    public void paint(Graphics g) {

    }

    /**
     * Each pass measures the frame time and updates according to crash, pause or normal mode. It
     * then consumes this frame's presses, moves pendingState into currentState when allowed,
     * repaints, and yields until at least 20 ms have passed since the frame began.
     */
    public void run() {

        lastFrameTime = System.currentTimeMillis();

        while (gameThread != null) {
            // Milliseconds are scaled by 1024/1000 and clamped: 20 ms gives 20, 50 ms gives 51,
            // and anything from 125 ms up gives 127, so one long stall cannot produce a huge step.
            long frameStart = System.currentTimeMillis();
            frameDelta = (int) ((frameStart - lastFrameTime) * 1024 / 1000);
            if (frameDelta < 1)
                frameDelta = 1;
            else if (frameDelta > 0x7f)
                frameDelta = 0x7f;
            lastFrameTime = frameStart;

            if (crashed) {
                // 0x10 is fire and 0x20 is key code -6 in getKeyMask.
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
                    midlet.exitApp();
                }
            } else if (paused) {
                if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
                    resumeGame();
                }
            } else {
                // An exception from any screen update switches the loop to crashed mode instead of
                // ending the thread.
                try {
                    updateState();
                } catch (Exception e) {
                    crashed = true;
                    errorMessage = e.toString();
                }

                currentTime += frameDelta;
            }
            // Cleared every pass, so each press is seen by exactly one update.
            keysPressed = 0;
            // A pending state is applied only when no progress bar is running, or during pause.
            // While a bar runs outside pause, the flags stay cleared and the change waits.
            if (currentState != pendingState && !progressActive) {
                clearInput();
                applyState(pendingState);
                currentState = pendingState;
            } else if (currentState != pendingState && paused) {
                clearInput();
                applyState(pendingState);
                currentState = pendingState;
            } else if (progressActive && !paused) {
                clearInput();
            }
            repaint(0, 0, screenWidth, screenHeight);
            serviceRepaints();
            // Yields until the frame has lasted at least 20 ms; a slower frame goes on at once.
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - frameStart < 20);
        }
        midlet.exitApp();

    }

    protected final void hideNotify() {
        // Called if the game canvas is backgrounded or overlapped by a dialog, menu, or otherwise
        pauseGame();
    }

    protected final void showNotify() {
// Called when returning to the foreground
// If the key tracking is no longer in sync,
// you should reset them here.
    }

    /**
     * Only counts while screenState is 1 and menuScreen is 0; otherwise the counter is reset. The
     * expected sequence is star, pound, star, star, pound, pound, star, star, star, pound, pound,
     * pound. The final match sets GameData.unlockedLevel to 23 and saves, unless it is already
     * 23.
     */
    final void checkUnlockCode(int keyCode) {
        if (screenState == 1 && menuScreen == 0) {
            switch (keySequence) {
            case 0:
                checkKeyCombo(keyCode, true);
                break;
            case 1:
                checkKeyCombo(keyCode, false);
                break;
            case 2:
                checkKeyCombo(keyCode, true);
                break;
            case 3:
                checkKeyCombo(keyCode, true);
                break;
            case 4:
                checkKeyCombo(keyCode, false);
                break;
            case 5:
                checkKeyCombo(keyCode, false);
                break;
            case 6:
                checkKeyCombo(keyCode, true);
                break;
            case 7:
                checkKeyCombo(keyCode, true);
                break;
            case 8:
                checkKeyCombo(keyCode, true);
                break;
            case 9:
                checkKeyCombo(keyCode, false);
                break;
            case 10:
                checkKeyCombo(keyCode, false);
                break;
            case 11:
                // After this match keySequence is 12, which no case handles, so further star or
                // pound presses are ignored until another key resets the counter in keyPressed.
                if (checkKeyCombo(keyCode, false) && GameData.unlockedLevel != 23) {
                    GameData.unlockedLevel = 23;
                    Assets.saveSettings();
                }
                break;
            }
        } else
            keySequence = 0;
    }

    /**
     * Advances the counter when the key is the expected one (star if forStar, pound otherwise),
     * and resets it to 0 on any other key. A wrong key therefore restarts the sequence from the
     * beginning, even if it could begin a new one. Returns whether the key matched.
     */
    final boolean checkKeyCombo(int keyCode, boolean forStar) {
        keySequence = (forStar && keyCode == Canvas.KEY_STAR) || (!forStar && keyCode == Canvas.KEY_POUND) ? keySequence + 1 : 0;
        return keySequence != 0;
    }

    /**
     * Star and pound feed the sequence check; any other key resets it. The key's bitmask is then
     * added to the held, this-frame and triggered masks. Key code -10 and keys with no mask are
     * not recorded.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
            checkUnlockCode(keyCode);
        else
            keySequence = 0;

        if (keyCode != -10) {
            int kc;
            if ((kc = getKeyMask(keyCode)) == 0)
                return;
            keysHeld |= kc;
            keysPressed |= kc;
            keysTriggered |= kc;
        }
    }

    /**
     * Clears only the held bits; keysPressed and keysTriggered keep the press until the frame or
     * clearKeys consumes it.
     */
    protected final void keyReleased(int keyCode) {
        keysHeld &= ~getKeyMask(keyCode);
    }

    /**
     * Maps a key code to bits: 1, 2, 4, 8 and 16 for up, down, left, right and fire; 32 and 64 for
     * codes -6 and -7; 128 for star; 256 for pound; 512 for 0; and 1024 to 262144 for 1 to 9,
     * doubling per digit. Codes -6 and -7 skip the game-action lookup. For other keys the device's
     * game action is ORed in, so a digit the device also maps to UP returns, for example, 2048 |
     * 1.
     */
    public final int getKeyMask(int keyCode) {
        int keyMask = 0;
        boolean gameAction = false;
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            keyMask = 1024;
            break;
        case Canvas.KEY_NUM2:
            keyMask = 2048;
            break;
        case Canvas.KEY_NUM3:
            keyMask = 4096;
            break;
        case Canvas.KEY_NUM4:
            keyMask = 8192;
            break;
        case Canvas.KEY_NUM5:
            keyMask = 16384;
            break;
        case Canvas.KEY_NUM6:
            keyMask = 0x8000;
            break;
        case Canvas.KEY_NUM7:
            keyMask = 65536;
            break;
        case Canvas.KEY_NUM8:
            keyMask = 0x20000;
            break;
        case Canvas.KEY_NUM9:
            keyMask = 262144;
            break;
        case Canvas.KEY_NUM0:
            keyMask = 512;
            break;
        case Canvas.KEY_STAR:
            keyMask = 128;
            break;
        case Canvas.KEY_POUND:
            keyMask = 256;
            break;
        case -6:
            keyMask = 32;gameAction = true;
            break;
        case -7:
            keyMask = 64;gameAction = true;
            break;
        }
        if (!gameAction) {
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                keyMask |= 1;
                break;
            case Canvas.DOWN:
                keyMask |= 2;
                break;
            case Canvas.LEFT:
                keyMask |= 4;
                break;
            case Canvas.RIGHT:
                keyMask |= 8;
                break;
            case Canvas.FIRE:
                keyMask |= 16;
                break;
            }
        }
        return keyMask;

    }

    /**
     * Drops all key state. enterScreen calls it so the press that changed screens does not act
     * again on the next one.
     */
    public static void clearKeys() {
        keysTriggered = 0;
        keysHeld = 0;
        keysPressed = 0;
    }

    /**
     * One call per frame from run(). On the frame after a change, or on the first frame via
     * skipUpdate, it only runs enterScreen, the setup for the current screenState. Otherwise it
     * runs that screen's update. A non-zero result runs leaveScreen, the teardown for the screen
     * being left, before screenState switches, and pendingChange makes the next frame set up the
     * new screen. Example: the splash returns 2, images are released, screenState becomes 2, and
     * the next frame calls enterMainMenu.
     */
    public synchronized void updateState() {
        if (skipUpdate || pendingChange != 0) {
            enterScreen();
            pendingChange = 0;
            skipUpdate = false;
        } else {
            byte nextState = 0;
            switch (screenState) {
            case 1:
                nextState = updateSplash();
                break;
            case 2:
                nextState = updateMenu();
                break;
            case 3:
                nextState = updateConfirm();
                break;
            case 4:
                nextState = getNextStateId();
                break;
            case 5:
                nextState = updateInfo();
                break;
            }
            if (nextState != 0) {
                pendingChange = 1;
                leaveScreen();
                screenState = nextState;
            }
        }
    }

    /**
     * Setup per screen: 1 loads the splash images and text colours, 2 builds the menus, 3 resets
     * its sub-state and pushes state 4, and 5 shows the info text; 4 has no setup. Keys are
     * cleared afterwards.
     */
    public void enterScreen() {
        switch (screenState) {
        case 1:
            enterSplashState();
            break;
        case 2:
            enterMainMenu();
            break;
        case 3:
            openSubMenu();
            break;
        case 5:
            showInfoText();
            break;
        }
        clearKeys();
    }

    /**
     * Teardown for the screen being left, called while screenState still holds the old value.
     * System.gc() follows because the teardowns drop images, menus and text.
     */
    public void leaveScreen() {
        switch (screenState) {
        case 1:
            releaseSplash();
            break;
        case 2:
            releaseMainMenu();
            break;
        case 3:
            exitStaticState();
            break;
        case 5:
            closeInfo();
            break;
        }
        System.gc();
    }

    /**
     * Paints one frame before loading, then wraps the two image loads in the progress bar;
     * idleTime restarts the splash timer.
     */
    public void enterSplashState() {
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
        startProgress(7);
        Assets.loadImage(13);
        Assets.loadImage(8);
        endProgress();
        idleTime = 0;

        Assets.setBackdropColor(100, 100, 100);
        Draw.setSpacing(5, 5);
        Draw.setTextColor(255, 255, 255);
        Draw.setShadeColor(100, 100, 100);
        Draw.setHighlightColor(255, 0, 0);
        Draw.setSelectColor(255, 255, 0);
    }

    /**
     * Runs as the teardown of the splash screen and releases images 8, 20 and 11.
     */
    public static void releaseSplash() {
        Assets.unloadImage(8);
        Assets.unloadImage(20);
        Assets.unloadImage(11);
    }

    /**
     * Splash steps 0 to 2 each last until idleTime reaches 3000 frame units (about 2.9 s) or any
     * key is pressed. Step 3 shows a wrapped text with state 2 pushed: fire or the -6 key turns
     * sound on, and the -7 key turns it off. After that answer splashStep becomes 4 and the method
     * returns 2, which moves to the menu screen.
     */
    public byte updateSplash() {
        boolean flush = false;
        switch (splashStep) {
        case 3:
            Draw.updateText(keysPressed, frameDelta);
            if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
                popState();
                GameData.soundOn = true;
                Draw.clearText();
                flush = true;
            } else if ((keysPressed & 0x40) != 0) {
                popState();
                GameData.soundOn = false;
                Draw.clearText();
                flush = true;
            }
            break;
        default:
            idleTime += frameDelta;
            if (idleTime >= 3000 || keysPressed != 0) {
                idleTime = 0;
                flush = true;
            }
            break;
        }
        if (flush) {
            splashStep++;
            if (splashStep == 3) {
                // The text is built once, on entering step 3, instead of on every frame.
                showText(Draw.wrapText(Assets.selectString(GameData.SOUND_CMD), viewWidth, font));
                pushState((byte) 2);
            }
            if (splashStep >= 4) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * focused is passed to Draw.setLayout before the list is set. The plain list is placed at the
     * view's top-left offset; the option list is placed at centerY, with GameData.unlockedLevel
     * passed along.
     */
    public static void showMenu(String[] items, int focused, boolean dynamic) {
        Draw.setLayout(focused);
        if (!dynamic) {
            Draw.setMenu(items, offsetX, offsetY, viewWidth, viewHeight, 5, font, 255, 255, 255, 0, true);
            Draw.setItemCount(items.length);
        } else {
            Draw.setOptionList(items, offsetX, centerY, viewWidth, viewHeight, 7, font, 255, 255, 255, 128, 128, 128, 0, true, GameData.unlockedLevel);
        }
    }

    public static void showText(String[] lines) {
        Draw.setLayout(0);
        Draw.setText(lines, offsetX, offsetY, viewWidth, viewHeight, 7, font, 255, 255, 255, 0, true);
    }

    /**
     * Drops and rebuilds all fixed menus, so their strings are read again through
     * Assets.selectString.
     */
    public final void reloadMenus() {
        clearMenus();
        buildMenus();
    }

    /**
     * Index positions matter: updateMenu dispatches on the selected index. For example, main menu
     * index 5 is the quit entry, and the -7 key jumps to the last index.
     */
    public void buildMenus() {
        String[] local = {Assets.selectString(GameData.PLAY_CMD), Assets.selectString(GameData.SCORE_CMD), Assets.selectString(GameData.OPTIONS_CMD), Assets.selectString(GameData.HELP_CMD), Assets.selectString(GameData.CREDITS_CMD), Assets.selectString(GameData.QUIT_CMD)};
        mainMenu = new String[local.length];
        for (int i = 0; i < local.length; i++)
            mainMenu[i] = local[i];
        local = new String[]{Assets.selectString(GameData.SOUND_CMD), Assets.selectString(GameData.VIBRATE_CMD), Assets.selectString(GameData.LANGUAGE_CMD), null, Assets.selectString(GameData.STR_49)};
        optionsMenu = new String[local.length];
        for (int i = 0; i < local.length; i++)
            optionsMenu[i] = local[i];
        local = new String[]{Assets.selectString(GameData.INACTIVE_STR), Assets.selectString(GameData.SOUND_CMD), Assets.selectString(GameData.SOUND_CMD)};
        soundMenu = new String[local.length];
        for (int i = 0; i < local.length; i++)
            soundMenu[i] = local[i];
        local = new String[]{Assets.selectString(GameData.INACTIVE_STR), Assets.selectString(GameData.ACTIVE_STR)};
        vibrationMenu = new String[local.length];
        for (int i = 0; i < local.length; i++)
            vibrationMenu[i] = local[i];
    }

    public final void clearMenus() {
        mainMenu = null;
        optionsMenu = null;
        soundMenu = null;
        vibrationMenu = null;
        System.gc();
    }

    /**
     * Shows the language list with the current language both selected and marked; menuScreen 4
     * routes input to the language branch of updateMenu.
     */
    public void showLanguageMenu() {
        menuScreen = 4;
        showMenu(languageMenu, 5, false);
        Draw.setSelection(GameData.language);
        Draw.setMarked(GameData.language);
    }

    /**
     * Setup for screen 2. The language list is copied from GameData.LANGUAGE_NAMES. On first
     * start (languageReset) the language list opens with state 7; otherwise the main menu opens
     * with state 6. Music track 4 starts either way.
     */
    public void enterMainMenu() {
        buildMenus();
        subState = 0;
        languageMenu = new String[GameData.LANGUAGE_NAMES.length];
        for (int i = 0; i < GameData.LANGUAGE_NAMES.length; i++)
            languageMenu[i] = GameData.LANGUAGE_NAMES[i];
        if (GameData.languageReset) {
            showLanguageMenu();
            pushState((byte) 7);
        }
        if (!GameData.languageReset) {
            showMenu(mainMenu, 0, false);
            menuScreen = 0;
            pushState((byte) 6);
        }
        Assets.loadSound(4);
        Assets.playSound(4, true);
    }

    /**
     * Teardown for screen 2: pops the state pushed on entry and drops the menus, the language list
     * and the music.
     */
    public final void releaseMainMenu() {
        popState();
        Draw.clearMenu();
        clearMenus();
        languageMenu = null;
        Assets.stopSound();
        Assets.unloadSound(24);
    }

    /**
     * subState 1, 2 and 3 mean a text page is shown (quit confirm, read-only page, reset confirm),
     * and that page takes input first. subState 0 passes keys to Draw.updateMenu and dispatches on
     * menuScreen, treating a selected value of -1 as no choice. Returns 3 or 5 to leave for the
     * confirm or info screen, and 0 otherwise.
     */
    public byte updateMenu() {
        boolean done = false;
        switch (subState) {
        case 1:
            Draw.updateText(keysPressed, frameDelta);
            if ((keysPressed & 0x20) != 0 || (keysPressed & 0x10) != 0) {
                midlet.exitApp();
            } else if ((keysPressed & 0x40) != 0) {
                popState();
                Draw.clearText();
                subState = 0;
            }
            break;
        case 2:
            Draw.updateText(keysPressed, frameDelta);
            if ((keysPressed & 0x20) != 0 || (keysPressed & 0x10) != 0) {
                popState();
                Draw.clearText();
                subState = 0;
            }
            break;
        case 3:
            Draw.updateText(keysPressed, frameDelta);
            if ((keysPressed & 0x20) != 0 || (keysPressed & 0x10) != 0) {
                // Defaults are restored and saved, then the menus are rebuilt from resources
                // before the page closes.
                GameData.clearScores();
                Assets.saveSettings();
                done = true;
                reloadMenus();
            } else if ((keysPressed & 0x40) != 0) {
                done = true;
            }
            if (done) {
                popState();
                Draw.clearText();
                subState = 0;
            }
            break;
        default: {
            int selected = Draw.updateMenu(keysPressed, frameDelta);
            switch (menuScreen) {
            case 0:
                // The -7 key moves the highlight to the last main entry instead of leaving the
                // menu.
                if ((keysPressed & 0x40) != 0) {
                    Draw.setSelection(mainMenu.length - 1);
                    break;
                }
                switch (selected) {
                case 0:
                    return 3;
                case 1: {
                    // score list: title followed by three numbered entries
                    String text = Assets.selectString(GameData.SCORE_CMD) + '=' + '=';
                    for (int i = 0; i < 3; i++)
                        text = text + "" + (i + 1) + "/-  " + GameData.savedScores[i] + '=';
                    String[] lines = Draw.wrapText(text, viewWidth, font);
                    subState = 2;
                    showText(lines);
                    pushState((byte) 7);
                    break;
                }
                case 2:
                    menuScreen = 1;
                    Draw.clearMenu();
                    showMenu(optionsMenu, 0, false);
                    break;
                case 3: {
                    String[] lines = Draw.wrapText(Assets.selectString(GameData.HELP_BODY), viewWidth, font);
                    subState = 2;
                    showText(lines);
                    pushState((byte) 7);
                    break;
                }
                case 4:
                    return 5;
                case 5: {
                    String[] lines = Draw.wrapText(Assets.selectString(GameData.QUIT_BODY), viewWidth, font);
                    subState = 1;
                    showText(lines);
                    pushState((byte) 2);
                    break;
                }
                }
                break;
            case 1:
                if ((keysPressed & 0x40) != 0) {
                    menuScreen = 0;
                    Draw.clearMenu();
                    showMenu(mainMenu, 0, false);
                    Draw.setSelection(2);
                    break;
                }
                switch (selected) {
                case 0: {
                    menuScreen = 2;
                    Draw.clearMenu();
                    showMenu(soundMenu, 0, false);
                    // Sound off maps to row 0, and sound on maps to volumeSetting + 1; for
                    // example, volumeSetting 1 highlights row 2.
                    int option = 0;
                    if (GameData.soundOn)
                        option = GameData.volumeSetting + 1;
                    Draw.setSelection(option);
                    Draw.setMarked(option);
                    pushState((byte) 3);
                    break;
                }
                case 1: {
                    menuScreen = 3;
                    Draw.clearMenu();
                    showMenu(vibrationMenu, 0, false);
                    int option = GameData.vibrationOn ? 1 : 0;
                    Draw.setSelection(option);
                    Draw.setMarked(option);
                    pushState((byte) 3);
                    break;
                }
                case 2:
                    showLanguageMenu();
                    pushState((byte) 3);
                    break;
                case 4: {
                    String[] lines = Draw.wrapText(Assets.selectString(GameData.STR_50), viewWidth, font);
                    subState = 3;
                    showText(lines);
                    pushState((byte) 2);
                    break;
                }
                }
                break;
            case 2:
                if ((keysPressed & 0x40) != 0) {
                    done = true;
                } else if (selected != -1) {
                    done = true;
                    // Row 0 turns sound off; row n turns it on and stores n - 1, which inverts the
                    // mapping used when this list opened.
                    if (selected == 0) {
                        GameData.soundOn = false;
                    } else {
                        GameData.soundOn = true;
                        GameData.volumeSetting = (byte) (selected - 1);
                    }
                    Assets.saveSettings();
                    if (GameData.soundOn) {
                        Assets.loadSound(4);
                        Assets.playSound(4, true);
                    } else {
                        Assets.stopSound();
                        Assets.unloadSound(4);
                    }
                }
                // Returns to the options menu with the sound row highlighted; popState removes the
                // 3 pushed when this list opened.
                if (done) {
                    popState();
                    Draw.clearMenu();
                    showMenu(optionsMenu, 0, false);
                    Draw.setSelection(0);
                    menuScreen = 1;
                }
                break;
            case 3:
                if ((keysPressed & 0x40) != 0) {
                    done = true;
                } else if (selected != -1) {
                    done = true;
                    // Any row other than 0 sets the flag.
                    GameData.vibrationOn = selected != 0;
                    Assets.saveSettings();
                    if (GameData.vibrationOn) {
                        Assets.vibrate(200);
                    } else {
                        Assets.stopVibrate();
                    }
                }
                if (done) {
                    popState();
                    Draw.clearMenu();
                    showMenu(optionsMenu, 0, false);
                    Draw.setSelection(1);
                    menuScreen = 1;
                }
                break;
            case 4:
                // On first start the -7 key cannot close the list, so a language must be chosen.
                if (!GameData.languageReset && (keysPressed & 0x40) != 0) {
                    done = true;
                } else if (selected != -1) {
                    done = true;
                    GameData.language = (byte) selected;
                    checkLanguage();
                    // Saved, and the menus rebuilt, before the next menu is drawn.
                    Assets.saveSettings();
                    reloadMenus();
                }
                if (done) {
                    popState();
                    Draw.clearMenu();
                    if (!GameData.languageReset) {
                        showMenu(optionsMenu, 0, false);
                        Draw.setSelection(2);
                        menuScreen = 1;
                    } else {
                        // first start: language chosen, go on to the main menu
                        GameData.languageReset = false;
                        showMenu(mainMenu, 0, false);
                        menuScreen = 0;
                        pushState((byte) 6);
                    }
                }
                break;
            }
            break;
        }
        }
        return 0;
    }

    /**
     * Setup for screen 3: state 4 stays pending until exitStaticState pops it on leaving.
     */
    public void openSubMenu() {
        subState = 0;
        pushState((byte) 4);
    }

    public static void exitStaticState() {
        popState();
    }

    /**
     * Screen 3 waits for the -7 key, which opens a confirm page. On that page, fire or -6 returns
     * 4, and -7 goes back to waiting.
     */
    public byte updateConfirm() {
        if (subState == 1) {
            Draw.updateText(keysPressed, frameDelta);
            if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
                popState();
                Draw.clearText();
                return 4;
            } else if ((keysPressed & 0x40) != 0) {
                popState();
                Draw.clearText();
                subState = 0;
            }
        } else if ((keysPressed & 0x40) != 0) {
            String[] lines = Draw.wrapText(Assets.selectString(GameData.MENU_BODY), viewWidth, font);
            subState = 1;
            showText(lines);
            pushState((byte) 2);
        }
        return 0;
    }

    /**
     * Screen 4 has no setup or teardown and moves on to screen 2 at its first update.
     */
    public static byte getNextStateId() {
        return 2;
    }

    /**
     * Chinese text mode is switched off only while the fixed Latin string is wrapped, then
     * restored.
     */
    public void showInfoText() {
        boolean save = Draw.chineseText;
        Draw.chineseText = false;
        infoLines = Draw.wrapText("GameTest=v01.01.15==Developed by Sample Studio 2005", viewWidth, font);
        Draw.chineseText = save;
        showText(infoLines);
        pushState((byte) 7);
    }

    /**
     * Teardown for screen 5: pops the 7 pushed by showInfoText.
     */
    public final void closeInfo() {
        popState();
        infoLines = null;
        Draw.clearText();
    }

    /**
     * Screen 5 returns to the menu on fire or the -6 key; other input goes to Draw.updateText for
     * the page.
     */
    public byte updateInfo() {
        Draw.updateText(keysPressed, frameDelta);
        if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0)
            return 2;
        return 0;
    }

    /**
     * Moves the camera toward its target once per call. Mode 2 steps frameDelta * cameraSpeed on
     * each axis and snaps when it would overshoot: from 0 toward 10000, with frameDelta 20 and
     * speed 400, it goes to 8000 and then snaps to 10000. Mode 1 halves the remaining gap, and any
     * other mode jumps straight to the target.
     */
    protected void updateCamera() {
        switch (cameraMode) {
        case 2:
            // When already on target, s is -1; the step then overshoots and the snap puts the
            // camera back exactly on target.
            int s = (targetX - cameraX) > 0 ? 1 : -1;
            cameraX += s * (frameDelta * cameraSpeed);
            if ((targetX - cameraX) * s < 0)
                cameraX = targetX;

            s = (targetY - cameraY) > 0 ? 1 : -1;
            cameraY += s * (frameDelta * cameraSpeed);
            if ((targetY - cameraY) * s < 0)
                cameraY = targetY;
            break;
        case 1:
            cameraX = (targetX + cameraX) / 2;
            cameraY = (targetY + cameraY) / 2;
            break;
        default:
            cameraX = targetX;
            cameraY = targetY;
            break;
        }
    }

    protected int cameraMode = 0;
    /**
     * Camera and target start at the same position, so the first update does not move the camera.
     */
    private int cameraX = 1000000;
    private int cameraY = 1000000;
    private int targetX = 1000000;
    private int targetY = 1000000;
    
    /**
     * World units are divided by GameData.unitsPerPixel to get pixels, relative to the camera at
     * the canvas centre. Position and camera are each truncated on their own, so the result can
     * differ by one pixel from dividing their difference.
     */
    public final int screenX(int worldX) {
        return getWidth() / 2 + worldX / GameData.unitsPerPixel - cameraX / GameData.unitsPerPixel;
    }

    public final int screenY(int worldY) {
        return getHeight() / 2 + worldY / GameData.unitsPerPixel - cameraY / GameData.unitsPerPixel;
    }

    /**
     * Inverse of screenX, exact only to within one unitsPerPixel step, because the forward mapping
     * truncates.
     */
    public final int screenToWorldX(int screenX) {
        return GameData.unitsPerPixel * (screenX - getWidth() / 2) + cameraX;
    }

    public final int screenToWorldY(int screenY) {
        return GameData.unitsPerPixel * (screenY - getHeight() / 2) + cameraY;
    }

    /**
     * Same scale factor as the coordinate mappings, applied to sizes instead of positions.
     */
    public static int toScreenUnits(int size) {
        return size / GameData.unitsPerPixel;
    }

    public static int toWorldUnits(int size) {
        return size * GameData.unitsPerPixel;
    }

    /**
     * Only sets the target; updateCamera moves the camera toward it.
     */
    public final void followX(Vehicle unit) {
        targetX = unit.getX();
    }

    public final void followY(Vehicle unit) {
        targetY = unit.getY();
    }

    /**
     * World-space bounds of the visible area. The right and bottom edges use screenWidth and
     * screenHeight while the mappings use getWidth() and getHeight(); they agree once the
     * constructor or sizeChanged has stored the size.
     */
    public final int getLeftEdge() {
        return screenToWorldX(0);
    }

    public final int getRightEdge() {
        return screenToWorldX(screenWidth);
    }

    public final int getTopEdge() {
        return screenToWorldY(0);
    }

    public final int getBottomEdge() {
        return screenToWorldY(screenHeight);
    }
}
