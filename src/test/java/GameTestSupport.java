import javax.microedition.rms.RecordStore;

/*
 * Runs MicroEmulator headless in the test JVM, as org.microemu.app.Headless does with its launcher,
 * and starts the game behind SplashCanvas the way SplashCanvas.run() would: xConst(), then xCont().
 */
public class GameTestSupport {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean emulatorStarted;
    static TwinSpin3 midlet;
    static GameView game;

    interface Condition {
        boolean holds();
    }

    static synchronized TwinSpin3 newMidlet() {
        if (!emulatorStarted) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system"});
            emulatorStarted = true;
        }
        TwinSpin3 midlet = new TwinSpin3();
        // what the emulator does for the MIDlet it starts, so that its screens are painted
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** Starts a fresh game: any earlier loop is stopped and the game's first screen is the intro. */
    static GameView startGame() {
        stopGame();
        // statics that a new VM starts with and a played level leaves set
        GameView.screen = 1;
        GameView.fixedCount = 0;
        GameView.orderIndex = 0;
        TwinSpin3.destroyed = false;
        midlet = newMidlet();
        midlet.xConst();
        game = (GameView) GameCanvas.instance;
        midlet.xCont();
        waitFor(() -> game.isShown(), 2000);
        frames(1);
        return game;
    }

    /**
     * Saves French, sound question still to come, level 1 unlocked and no scores, then starts and
     * answers the intro with fire until the main menu is set up.
     */
    static GameView startAtMainMenu() {
        newMidlet();
        GameData.language = 1;
        GameData.vibrationOn = false;
        GameData.unlockedLevel = 0;
        GameData.savedScores = new int[3];
        Assets.saveSettings();
        startGame();
        for (int i = 0; i < 10 && GameView.screen == 1; i++)
            press(FIRE);
        waitFor(() -> GameView.screen == 2 && game.pendingChange == 0 && Draw.items == game.mainMenu, 2000);
        return game;
    }

    /** From the main menu, plays level 1 until its caption is over and play runs. */
    static void playFirstLevel() {
        press(FIRE);
        press(FIRE);
        waitFor(() -> GameView.screen == 3 && game.state == 2, 10000);
    }

    static void stopGame() {
        if (game != null) {
            Thread loop = game.gameThread;
            game.stopThread();
            try {
                if (loop != null)
                    loop.join(5000);
            } catch (InterruptedException e) {
            }
            game = null;
        }
    }

    static void deleteSettings() {
        try {
            RecordStore.deleteRecordStore("GameTest");
        } catch (Exception e) {
        }
    }

    /**
     * Polls the condition every 5 ms for up to the given time, between two updates of the game so
     * that it never sees one half done.
     */
    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(Condition condition) {
        Object lock = game != null ? (Object) game : GameTestSupport.class;
        synchronized (lock) {
            return condition.holds();
        }
    }

    /** Waits until the loop has run the given number of further frames. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            final int time = GameCanvas.currentTime;
            waitFor(() -> GameCanvas.currentTime != time || GameCanvas.crashed || game.paused, 2000);
        }
    }

    /** Waits until the game's current state has lasted the given time. */
    static boolean stateLasts(long millis) {
        return waitFor(() -> GameCanvas.currentTime > game.stateStart + millis, 2 * millis + 2000);
    }

    /** Presses and releases a key, each press seen by one frame of the loop. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        waitFor(() -> GameCanvas.keysPressed == 0, 2000);
        game.keyReleased(keyCode);
        frames(2);
    }
}
