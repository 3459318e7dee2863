/*
 * Checks rules behind the game against a single game started once for the whole class, calling the
 * game's own methods directly rather than through key presses. Because the loop keeps running,
 * tests that touch shared statics hold the game's monitor so no frame runs mid-check, and several
 * put back what they changed, such as the followed sprite, the language or a pushed state.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The rules the game rests on, grouped by part, each through the running game's own code.
 */
public class RulesTest {

    static GameView game;

    @BeforeClass
    public static void start() {
        game = GameTestSupport.startGame();
    }

    @AfterClass
    public static void stop() {
        GameTestSupport.stopGame();
    }

    @Test
    public void stateStackDropsPastTenAndPopsToZero() {
        synchronized (game) {
            GameCanvas.stackSize = 0;
            GameCanvas.pendingState = 0;
            // Twelve pushes keep only ten; states 11 and 12 are dropped, so the first pop gives
            // 10.
            for (int i = 1; i <= 12; i++)
                GameCanvas.pushState((byte) i);
            assertEquals(10, GameCanvas.stackSize);
            assertTrue(GameCanvas.popState());
            assertEquals(10, GameCanvas.pendingState);
            while (GameCanvas.stackSize > 0)
                GameCanvas.popState();
            assertEquals(1, GameCanvas.pendingState);
            // With the stack empty one more pop still succeeds with state 0; only the pop after
            // that fails.
            assertTrue(GameCanvas.popState());
            assertEquals(0, GameCanvas.pendingState);
            assertFalse(GameCanvas.popState());
            // Leaves state 6 on the stack for the running loop.
            GameCanvas.pushState((byte) 6);
        }
    }

    @Test
    public void keyMasksAndTheUnlockSequenceRestartingOnAWrongKey() {
        // Direction, fire and soft keys map to single bits: -1 to 1, -5 to 16, -6 to 32, -7 to 64.
        assertEquals(1, game.getKeyMask(-1));
        assertEquals(16, game.getKeyMask(-5));
        assertEquals(32, game.getKeyMask(-6));
        assertEquals(64, game.getKeyMask(-7));
        // Star takes bit 7 and the digits bits 9 to 18, so '0' is 512 and '9' is 262144; other
        // bits may be set too, hence the masks.
        assertEquals(128, game.getKeyMask('*') & 128);
        assertEquals(512, game.getKeyMask('0') & 512);
        assertEquals(262144, game.getKeyMask('9') & 262144);

        GameData.unlockedLevel = 0;
        // The code is read only on main menu screen 0.
        GameCanvas.menuScreen = 0;
        String code = "*#**##***###";
        for (int i = 0; i < 11; i++)
            game.keyPressed(code.charAt(i));
        assertEquals(11, game.keySequence);
        // Star where pound should come resets the count to 0, so the pound that follows unlocks
        // nothing.
        game.keyPressed('*');
        assertEquals(0, game.keySequence);
        game.keyPressed('#');
        assertEquals(0, GameData.unlockedLevel);
        for (int i = 0; i < 11; i++)
            game.keyPressed(code.charAt(i));
        // Any other key, here '0', also resets the count.
        game.keyPressed('0');
        assertEquals(0, game.keySequence);
        for (int i = 0; i < code.length(); i++)
            game.keyPressed(code.charAt(i));
        assertEquals(23, GameData.unlockedLevel);
    }

    @Test
    public void aShortRecordStartsFromTheDefaults() throws Exception {
        GameData.savedScores = new int[] {5, 6, 7};
        GameTestSupport.deleteSettings();
        // A record of eight bytes is shorter than loadSettings needs, so the load fails and the
        // scores fall back to zero.
        RecordStore store = RecordStore.openRecordStore("GameTest", true);
        store.addRecord(new byte[8], 0, 8);
        store.closeRecordStore();
        assertFalse(Assets.loadSettings());
        assertArrayEquals(new int[3], GameData.savedScores);
    }

    @Test
    public void progressStopsOneShortOfItsStepCount() {
        synchronized (game) {
            // With three steps, five advances stop at 2, one short of the count.
            GameCanvas.startProgress(3);
            for (int i = 0; i < 5; i++)
                GameCanvas.advanceProgress();
            assertEquals(2, GameCanvas.progress);
            GameCanvas.endProgress();
        }
    }

    @Test
    public void cameraModesAndWorldScreenConversion() {
        synchronized (game) {
            int base = GameData.unitsPerPixel;
            int centre = game.getWidth() / 2;
            // World and screen conversions round-trip at the centre, at pixel 40 and for 7 pixels
            // of length.
            assertEquals(centre, game.screenX(game.screenToWorldX(centre)));
            assertEquals(7, GameCanvas.toScreenUnits(GameCanvas.toWorldUnits(7)));
            assertEquals(game.getLeftEdge(), game.screenToWorldX(0));
            int world = game.screenToWorldX(40);
            assertEquals(40, game.screenX(world));

            int cameraX = game.screenToWorldX(centre);
            int cameraY = game.screenToWorldY(game.getHeight() / 2);
            Vehicle target = new Vehicle();
            target.setSpawnId(0);
            Vehicle followed = game.getTargetSprite();
            game.setTargetSprite(target);
            // Target placed 100 pixels right of the centre.
            target.setAnchor(game.screenToWorldX(centre) + 100 * base, game.screenToWorldY(game.getHeight() / 2));
            game.cameraMode = 1;
            // Mode 1 closes half the gap in one update, leaving the target 50 pixels right of
            // centre, give or take one pixel of rounding.
            game.updateCamera();
            assertEquals(centre + 50, game.screenX(target.getX()), 1);
            target.setAnchor(target.getX() - 400 * base, target.getY());
            game.cameraMode = 2;
            // Mode 2 moves up to 500 pixels an update, so the 400-pixel gap closes fully.
            GameCanvas.cameraSpeed = 500 * base;
            game.updateCamera();
            assertEquals(centre, game.screenX(target.getX()), 1);
            target.setAnchor(target.getX() + 30 * base, target.getY());
            // Mode 0 centres on the target directly.
            game.cameraMode = 0;
            game.updateCamera();
            assertEquals(centre, game.screenX(target.getX()), 1);
            // Puts the camera back and the followed sprite with it.
            target.setAnchor(cameraX, cameraY);
            game.updateCamera();
            game.setTargetSprite(followed);
        }
    }

    @Test
    public void localeMatchesALanguageCodeByPrefix() {
        byte language = GameData.language;
        System.setProperty("microedition.locale", "it-IT");
        // "it-IT" matches language 3 by its prefix.
        assertTrue(GameCanvas.detectLocale());
        assertEquals(3, GameData.language);
        // A one-letter locale matches nothing, and an unknown code leaves the language unchanged.
        System.setProperty("microedition.locale", "i");
        assertFalse(GameCanvas.detectLocale());
        System.setProperty("microedition.locale", "pt-BR");
        assertFalse(GameCanvas.detectLocale());
        assertEquals(3, GameData.language);
        System.clearProperty("microedition.locale");
        GameData.language = language;
    }

    @Test
    public void levelsComeInFourSetsOfSixAndTheLastSetHoldsAll() {
        // Five sets: the first four hold six consecutive levels each, and the fifth all 24 in
        // order.
        assertEquals(5, GameData.levelSets.length);
        for (int set = 0; set < 4; set++)
            for (int i = 0; i < 6; i++)
                assertEquals(set * 6 + i, GameData.levelSets[set][i]);
        assertEquals(24, GameData.levelSets[4].length);
        assertEquals(17, GameData.levelSets[4][17]);
    }
}
