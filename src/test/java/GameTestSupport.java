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
        return new TwinSpin3();
    }

    /** Starts a fresh game: any earlier loop is stopped and the game's first screen is the intro. */
    static GameView startGame() {
        stopGame();
        GameView.screen = 1;
        midlet = newMidlet();
        midlet.xConst();
        game = (GameView) GameCanvas.instance;
        midlet.xCont();
        return game;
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

    /** Polls the condition every 5 ms for up to the given time. */
    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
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

    /** Waits until the loop has run the given number of further frames. */
    static void frames(int count) {
        final int target = GameCanvas.currentTime + count;
        waitFor(() -> GameCanvas.currentTime >= target || GameCanvas.crashed || game.inGameOver, 5000);
    }

    /** Presses and releases a key, each press seen by one frame of the loop. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        waitFor(() -> GameCanvas.keysPressed == 0, 2000);
        game.keyReleased(keyCode);
        frames(2);
    }
}
