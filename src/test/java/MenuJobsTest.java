/*
 * Drives the start, intro and menu screens of the running game with key codes and reads each
 * outcome back from static fields of GameData, GameCanvas, GameView and Draw. A test first writes
 * a settings record with start. Then restart spoils every field the record holds, so only loading
 * the record can restore them, and started waits for the first update before any key goes in. Keys
 * go through press, which fails the test once the game has crashed. paint and reload hold the
 * game's monitor so no frame runs while they read or rewrite shared state. Recorder stands in for
 * Graphics so one paint can be checked for the strings and cached image slots it drew.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * The start, intro and menu features, one test each: keys go into the running game as a player
 * presses them, and the outcome is read back from the game's state.
 */
public class MenuJobsTest {

    /**
     * Negative codes that the game reads as the direction, fire and soft keys; star, pound and
     * digit keys are passed as their character codes, as the unlock test does.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** The line between the publisher logo and the partner logo ("in partnership with"). */
    static final String PARTNER_LINE = "\u0412 \u0441\u043e\u0434\u0440\u0443\u0436\u0435\u0441\u0442\u0432\u0435 \u0441";

    /**
     * The view of the current run; each new start replaces it, so the waiting lambdas read it
     * through this field rather than capturing one instance.
     */
    GameView game;

    @Before
    public void emulator() {
        GameTestSupport.newMidlet();
        clearStatics();
    }

    @After
    public void stop() {
        // The game is stopped before the sound and statics are reset, so no running loop rewrites
        // them afterwards; the locale is cleared because two tests set it and the next start would
        // read it.
        GameTestSupport.stopGame();
        Assets.stopSound();
        clearStatics();
        System.clearProperty("microedition.locale");
    }

    /** What a new VM starts with (GameTestSupport.startGame resets the sprite counters). */
    private static void clearStatics() {
        GameData.languageReset = false;
    }

    @Test
    public void startBuildsTheCanvasFromTheRecordAndRunsItsLoop() {
        // Language 1, highest unlocked level 4, no scores.
        start(1, 4);
        assertSame(game, GameCanvas.instance);
        assertSame(game, Display.getDisplay(GameTestSupport.midlet).getCurrent());
        assertEquals(4, GameData.unlockedLevel);
        assertEquals(24, GameView.levelGrids.length);
        assertEquals(24, GameView.levelTimes.length);
        // A grid cell spans 270000 world units, so 16 pixels per cell makes one pixel 16875 units.
        assertEquals(270000 / 16, GameData.unitsPerPixel);
        assertTrue(game.gameThread.isAlive());
        int time = GameCanvas.currentTime;
        GameTestSupport.frames(3);
        assertTrue(GameCanvas.currentTime > time);
        // Screen 1 at splash step 0 is the publisher page the intro opens on.
        assertEquals(1, GameView.screen);
        assertEquals(0, game.splashStep);
    }

    @Test
    public void introShowsThePublisherThenTheTitleEachLeavingAfterThreeSecondsOrOnAKey() {
        start(1, 0);
        int time = GameCanvas.currentTime;
        Recorder page = paint();
        // The publisher page draws cached slots 8 and 11 but not 20; slot 20 is drawn only once
        // the step has moved on.
        assertTrue(page.images[8] && page.images[11] && !page.images[20]);
        assertTrue(page.text.indexOf(PARTNER_LINE) >= 0);
        assertTrue(GameTestSupport.waitFor(() -> game.splashStep == 1, 20000));
        // Measured in game time, so the window of 2000 to 4500 around three seconds leaves room
        // for frame steps and a slow test machine.
        int waited = GameCanvas.currentTime - time;
        assertTrue("left after " + waited, waited >= 2000 && waited < 4500);
        assertTrue(paint().images[20]);
        // Any key leaves the title, here LEFT, and lands on step 3, the sound question, because a
        // record exists and the language list of step 2 is skipped.
        press(LEFT);
        assertEquals(3, game.splashStep);
    }

    @Test
    public void firstStartOpensTheLanguageListAndSavesTheChoice() {
        // No record and no locale, so the game has nothing to pick a language from and must ask.
        GameTestSupport.deleteSettings();
        System.clearProperty("microedition.locale");
        GameData.language = 0;
        GameData.languageReset = false;
        started(GameTestSupport.startGame());
        press(FIRE, FIRE);
        assertEquals(2, game.splashStep);
        assertArrayEquals(GameData.LANGUAGE_NAMES, Draw.items);
        // The list opens on row 0; DOWN then FIRE picks language 1.
        press(DOWN, FIRE);
        assertEquals(1, GameData.language);
        assertEquals(3, game.splashStep);
        // reload spoils the language first, so reading 1 back proves the choice was written to the
        // record.
        reload();
        assertEquals(1, GameData.language);
        press(FIRE);
        waitForMainMenu();
        assertEquals(GameData.PLAY_CMD[1], Draw.items[0]);
    }

    @Test
    public void soundAnswerStartsTheThemeOrLeavesItOffThenOpensTheMainMenu() {
        start(1, 0);
        // LEFT_SOFT answers yes: sound on and theme track 24 playing.
        toMainMenu(LEFT_SOFT);
        assertTrue(GameData.soundOn);
        assertEquals(24, GameCanvas.currentTrack);
        assertArrayEquals(game.mainMenu, Draw.items);

        // A second start in the same test; restart stops the first theme, so track -1 after
        // RIGHT_SOFT reflects only this answer.
        start(1, 0);
        toMainMenu(RIGHT_SOFT);
        assertFalse(GameData.soundOn);
        assertEquals(-1, GameCanvas.currentTrack);
        assertArrayEquals(game.mainMenu, Draw.items);
    }

    @Test
    public void mainMenuHasSixEntriesThatUpDownAndFireUseAndRightSoftJumpsToExit() {
        start(1, 0);
        toMainMenu(FIRE);
        assertArrayEquals(new String[] {GameData.PLAY_CMD[1], GameData.SCORE_CMD[1], GameData.OPTIONS_CMD[1],
            GameData.HELP_CMD[1], GameData.CREDITS_CMD[1], GameData.QUIT_CMD[1]}, Draw.items);
        // DOWN, DOWN, UP from row 0 leaves row 1.
        press(DOWN, DOWN, UP);
        assertEquals(1, Draw.selected);
        // RIGHT_SOFT only moves the selection to the last row, Quit, without leaving menu screen
        // 0.
        press(RIGHT_SOFT);
        assertEquals(5, Draw.selected);
        assertEquals(0, GameCanvas.menuScreen);
        // Three UPs from row 5 reach row 2, Options, which opens menu screen 1.
        press(UP, UP, UP, FIRE);
        assertEquals(1, GameCanvas.menuScreen);
        assertArrayEquals(game.optionsMenu, Draw.items);
    }

    @Test
    public void levelSelectStartsOnlyUnlockedLevelsAndHintsOnLockedOnes() {
        // Levels up to index 2 unlocked.
        start(1, 2);
        toMainMenu(FIRE);
        press(FIRE);
        assertEquals(5, GameCanvas.menuScreen);
        assertEquals(24, Draw.items.length);
        assertEquals("< Niveau 1 >", Draw.items[0]);
        assertEquals("< Niveau 24 >", Draw.items[23]);
        // The list opens on the highest unlocked level, index 2.
        assertEquals(2, Draw.selected);
        // RIGHT moves one past the unlock, to a locked level, whose paint shows every tip line.
        press(RIGHT);
        assertEquals(3, Draw.selected);
        String shown = paint().text.toString();
        for (String line : GameView.tipLines)
            assertTrue(line, shown.contains(line));
        // FIRE on a locked level starts nothing: still screen 2, level list 5.
        press(FIRE);
        assertEquals(2, GameView.screen);
        assertEquals(5, GameCanvas.menuScreen);
        // Back on the unlocked level 2 the hint is gone.
        press(LEFT);
        assertFalse(paint().text.toString().contains(GameView.tipLines[0]));
        press(RIGHT_SOFT);
        assertEquals(0, GameCanvas.menuScreen);
        assertArrayEquals(game.mainMenu, Draw.items);
        // FIRE reopens the list on index 2, LEFT moves to 1 and FIRE starts it; screen 6 comes
        // first and screen 3 follows.
        press(FIRE, LEFT, FIRE);
        assertEquals(6, GameView.screen);
        assertTrue(GameTestSupport.waitFor(() -> GameView.screen == 3, 20000));
        assertEquals(1, game.levelNumber);
    }

    @Test
    public void highScoresListTheThreeBestRankedAndPadded() {
        // Language 2 with scores 1200, 450 and 7 saved in rank order.
        start(2, 0, 1200, 450, 7);
        toMainMenu(FIRE);
        // Row 1 of the main menu is the score page, menu screen 6.
        press(DOWN, FIRE);
        assertEquals(6, GameCanvas.menuScreen);
        // Heading, a blank row, then each score right-aligned in six characters after its rank: "
        // 1200", "   450", "     7".
        assertArrayEquals(new String[] {"Punktestand", "", "1.  1200", "2.   450", "3.     7"}, Draw.items);
        press(RIGHT_SOFT);
        assertEquals(0, GameCanvas.menuScreen);
        assertArrayEquals(game.mainMenu, Draw.items);
    }

    @Test
    public void optionsSwitchTheThemeAndVibrationAndRebuildTheMenusInANewLanguage() {
        start(1, 0);
        toMainMenu(FIRE);
        // DOWN, DOWN, FIRE opens Options; FIRE on its first row opens the sound menu, which starts
        // on the current setting, row 1 for on.
        press(DOWN, DOWN, FIRE, FIRE);
        assertEquals(2, GameCanvas.menuScreen);
        assertEquals(1, Draw.selected);
        // Row 0 switches the theme off and returns to Options.
        press(UP, FIRE);
        assertFalse(GameData.soundOn);
        assertEquals(-1, GameCanvas.currentTrack);
        assertEquals(1, GameCanvas.menuScreen);
        // The sound menu now opens on row 0, so DOWN and FIRE switch it back on and restart track
        // 24.
        press(FIRE, DOWN, FIRE);
        assertTrue(GameData.soundOn);
        assertEquals(24, GameCanvas.currentTrack);
        // Row 1 of Options is vibration, saved off by start, so its menu opens on row 0 and DOWN,
        // FIRE turn it on.
        press(DOWN, FIRE, DOWN, FIRE);
        assertTrue(GameData.vibrationOn);
        // reload flips vibration before loading, so true afterwards can only come from the record.
        reload();
        assertTrue(GameData.vibrationOn);
        press(DOWN, DOWN, FIRE);
        assertEquals(4, GameCanvas.menuScreen);
        assertEquals(1, Draw.selected);
        // The language list opens on the current language 1; DOWN picks 2, and Options and the
        // main menu are rebuilt at once in that language.
        press(DOWN, FIRE);
        assertEquals(2, GameData.language);
        assertEquals(1, GameCanvas.menuScreen);
        assertArrayEquals(new String[] {GameData.SOUND_CMD[2], "Vibrator", "Sprache"}, Draw.items);
        assertEquals("Spielen", game.mainMenu[0]);
        // Picks each language in turn from the list, moving the selection up or down from wherever
        // the list opens, and checks that nothing comes out blank.
        for (int language = 0; language < GameData.LOCALE_CODES.length; language++) {
            press(FIRE);
            for (String name : Draw.items)
                assertFalse(name.isEmpty());
            while (Draw.selected > language)
                press(UP);
            while (Draw.selected < language)
                press(DOWN);
            press(FIRE);
            assertEquals(language, GameData.language);
            assertNoBlankLabel();
        }
    }

    /** Every menu row, page, panel heading and rank that the game shows in its language has words. */
    private void assertNoBlankLabel() {
        String language = GameData.LOCALE_CODES[GameData.language];
        for (String[] rows : new String[][] {game.mainMenu, game.optionsMenu, game.soundMenu, game.vibrationMenu})
            for (String row : rows)
                assertFalse(language, row.isEmpty());
        // A level name such as "< Niveau 1 >" would start "<  " if the language had an empty word
        // for level.
        assertFalse(language, game.levelNames[0].startsWith("<  "));
        assertFalse(language, game.highScoreLines[0].isEmpty());
        // A rank row that starts with a space would mean its rank text is empty, leaving only the
        // padded number.
        for (int rank = 2; rank < 5; rank++)
            assertFalse(language, game.highScoreLines[rank].startsWith(" "));
        // Each page is read in the current language through selectString.
        for (String[] page : new String[][] {GameData.SOUND_CMD, GameData.HELP_BODY, GameData.LEVEL_CLEAR_STR, GameData.QUIT_BODY})
            assertFalse(language, Assets.selectString(page).isEmpty());
    }

    @Test
    public void helpIsAPageThatUpAndDownScrollAndFireCloses() {
        start(1, 0);
        toMainMenu(FIRE);
        // Resized under the monitor so no frame draws at the old size.
        synchronized (game) {
            // a page box shorter than the instructions
            game.setViewSize(GameCanvas.screenWidth, 100);
        }
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, game.subState);
        // The expected page is the help text wrapped at the view width in the default font.
        String[] page = Draw.wrapText(GameData.HELP_BODY[1], GameCanvas.viewWidth, GameData.defaultFont);
        assertArrayEquals(page, (String[]) drawField("lines"));
        // One scroll step is a font line plus a 7-pixel gap.
        int line = GameData.defaultFont.getHeight() + 7;
        // The page, less its last gap, must exceed the 100-pixel box by more than two steps, so
        // two DOWNs scroll without reaching the end.
        assertTrue(page.length * line - 7 > 100 + 2 * line);
        assertEquals(0, drawField("scroll"));
        press(DOWN, DOWN);
        assertEquals(2 * line, drawField("scroll"));
        press(UP);
        assertEquals(line, drawField("scroll"));
        // FIRE closes the page, frees its lines and shows the main menu again.
        press(FIRE);
        assertEquals(0, game.subState);
        assertNull(drawField("lines"));
        assertArrayEquals(game.mainMenu, Draw.items);
    }

    @Test
    public void aboutShowsTheCreditsAndFireGoesBackToTheMenu() {
        start(1, 0);
        toMainMenu(FIRE);
        // Row 4 is Credits, which moves the game to screen 5.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, GameView.screen);
        String[] page = (String[]) drawField("lines");
        assertTrue(Arrays.asList(page).contains("Northwind Games"));
        press(FIRE);
        waitForMainMenu();
        assertArrayEquals(game.mainMenu, Draw.items);
        assertNull(drawField("lines"));
    }

    @Test
    public void exitAsksFirstThenNoGoesBackAndYesEndsTheLoopAndTheMidlet() throws Exception {
        start(1, 0);
        toMainMenu(FIRE);
        Thread loop = game.gameThread;
        // RIGHT_SOFT jumps to Quit and FIRE asks, sub-state 1.
        press(RIGHT_SOFT, FIRE);
        assertEquals(1, game.subState);
        // RIGHT_SOFT answers no: the menu stays, the loop keeps running and the midlet is not
        // destroyed.
        press(RIGHT_SOFT);
        assertEquals(0, game.subState);
        assertEquals(2, GameView.screen);
        assertTrue(loop.isAlive());
        assertFalse(TwinSpin3.destroyed);
        press(FIRE);
        assertEquals(1, game.subState);
        // the last key: once the loop ends, no frame will consume it
        synchronized (game) {
            game.keyPressed(FIRE);
        }
        // Waits at most five seconds for the loop to end; it clears gameThread and the midlet is
        // destroyed.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNull(game.gameThread);
        assertTrue(TwinSpin3.destroyed);
    }

    @Test
    public void aChangeIsReadByTheNextStartAndAMissingRecordGivesTheDefaults() {
        // Language 1, level 5, three scores saved.
        start(1, 5, 900, 80, 3);
        toMainMenu(FIRE);
        // Options, then row 2 for language, then two DOWNs from the current language 1 pick
        // language 3.
        press(DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(3, GameData.language);
        // restart spoils every field the record holds, so the values checked next come only from
        // the saved record.
        restart();
        assertEquals(3, GameData.language);
        assertFalse(GameData.vibrationOn);
        assertEquals(5, GameData.unlockedLevel);
        assertArrayEquals(new int[] {900, 80, 3}, GameData.savedScores);
        toMainMenu(FIRE);
        assertEquals(GameData.PLAY_CMD[3], Draw.items[0]);

        // With no record the same spoiled fields must fall back to the defaults: vibration on,
        // level 0, zero scores, and languageReset raised.
        GameTestSupport.deleteSettings();
        GameData.vibrationOn = false;
        GameData.unlockedLevel = 9;
        GameData.savedScores = new int[] {1, 2, 3};
        started(GameTestSupport.startGame());
        assertTrue(GameData.vibrationOn);
        assertEquals(0, GameData.unlockedLevel);
        assertArrayEquals(new int[3], GameData.savedScores);
        assertTrue(GameData.languageReset);
    }

    @Test
    public void theStarPoundCodeOnTheMainMenuUnlocksEveryLevelAndIsSaved() {
        start(1, 0);
        toMainMenu(FIRE);
        // The twelve-key code, typed on the main menu.
        for (char key : "*#**##***###".toCharArray())
            press(key);
        // Index 23 is the last of the 24 levels.
        assertEquals(23, GameData.unlockedLevel);
        reload();
        assertEquals(23, GameData.unlockedLevel);
        // The level list opens on the newly unlocked level 23.
        press(FIRE);
        assertEquals(23, Draw.selected);
        press(FIRE);
        assertTrue(GameTestSupport.waitFor(() -> GameView.screen == 3, 20000));
        assertEquals(23, game.levelNumber);
    }

    @Test
    public void aMatchingLocalePicksTheLanguageAtFirstStartWithoutTheList() {
        GameTestSupport.deleteSettings();
        // A locale starting with a known code, here de, gives language 2 with no list and no
        // languageReset.
        System.setProperty("microedition.locale", "de-DE");
        GameData.language = 0;
        GameData.languageReset = false;
        started(GameTestSupport.startGame());
        assertEquals(2, GameData.language);
        assertFalse(GameData.languageReset);
        toMainMenu(FIRE);
        assertEquals(GameData.PLAY_CMD[2], Draw.items[0]);
    }

    /** Saves a record as an earlier run left it (vibration off), then starts the game on it. */
    private void start(int language, int level, int... scores) {
        GameData.language = (byte) language;
        GameData.vibrationOn = false;
        GameData.unlockedLevel = (byte) level;
        // Any score count other than three saves three zeros.
        GameData.savedScores = scores.length == 3 ? scores : new int[3];
        assertTrue(Assets.saveSettings());
        restart();
    }

    /** A new start: the fields the record holds are spoiled first, so only the record can restore them. */
    private void restart() {
        // The previous run's theme is stopped so its track cannot show through in the next start.
        Assets.stopSound();
        GameData.language = 0;
        GameData.languageReset = false;
        GameData.vibrationOn = true;
        GameData.unlockedLevel = 9;
        GameData.savedScores = new int[] {1, 2, 3};
        started(GameTestSupport.startGame());
    }

    /** Waits until the first update has set up the intro. */
    private void started(GameView view) {
        game = view;
        // The first update clears skipUpdate; keys sent before it would reach an intro not yet set
        // up.
        assertTrue(GameTestSupport.waitFor(() -> !game.skipUpdate, 10000));
    }

    /** Keys through the publisher and title screens (no language list) and answers the sound question. */
    private void toMainMenu(int soundKey) {
        // Two FIREs leave the publisher and title pages; step 3 confirms no language list came up.
        press(FIRE, FIRE);
        assertEquals(3, game.splashStep);
        press(soundKey);
        waitForMainMenu();
    }

    private void waitForMainMenu() {
        // Screen 2 with no screen change still pending is the settled main menu.
        assertTrue(GameTestSupport.waitFor(() -> GameView.screen == 2 && game.pendingChange == 0, 10000));
        assertEquals(0, GameCanvas.menuScreen);
    }

    /** Presses each key once no update runs: one still running (sound, images) would clear it unseen. */
    private void press(int... keys) {
        for (int key : keys) {
            synchronized (game) {
                // The crash flag and message are read under the monitor; a crash fails here with
                // the game's error text.
                assertFalse(GameCanvas.errorMessage, GameCanvas.crashed);
            }
            GameTestSupport.press(key);
        }
    }

    /** Reads the record back into GameData, the fields it holds spoiled first, while no frame runs. */
    private void reload() {
        synchronized (game) {
            GameData.language = 0;
            // Flipped rather than set, so whichever value was saved, a passing check proves the
            // load wrote it.
            GameData.vibrationOn = !GameData.vibrationOn;
            GameData.unlockedLevel = 9;
            assertTrue(Assets.loadSettings());
        }
    }

    /**
     * Reads a private static field of Draw; any reflection failure becomes an AssertionError, so
     * the test fails rather than erroring.
     */
    private static Object drawField(String name) {
        try {
            Field field = Draw.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Paints one frame of the running game into a Recorder, while no frame runs. */
    private Recorder paint() {
        Recorder g = new Recorder();
        synchronized (game) {
            game.paint(g);
        }
        return g;
    }

    /** Records the strings and the cached image slots that one paint draws. */
    static class Recorder extends Graphics {
        final StringBuffer text = new StringBuffer();
        /**
         * One flag per slot of the image cache.
         */
        final boolean[] images = new boolean[GameData.cachedImages.length];
        private Font font = GameData.defaultFont;

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            // Images that are not in the cache are ignored.
            int slot = Arrays.asList(GameData.cachedImages).indexOf(image);
            if (slot >= 0)
                images[slot] = true;
        }

        public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            // A region counts as a draw of its whole image.
            drawImage(image, x, y, anchor);
        }

        public int getClipX() {
            return 0;
        }

        public int getClipY() {
            return 0;
        }

        /**
         * The clip is reported as the whole screen.
         */
        public int getClipWidth() {
            return GameCanvas.screenWidth;
        }

        public int getClipHeight() {
            return GameCanvas.screenHeight;
        }

        // what fills, frames, colours and clips the screen is not recorded
        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        /**
         * Kept so getFont returns whatever paint last set, starting from the default font.
         */
        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }
    }
}
