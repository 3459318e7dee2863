/*
 * Plays levels of the running game, which each test starts at the main menu and stops afterwards:
 * scoring, the timer and pivot swap, lost lives, level clear, the end of a set, game over, leaving
 * a level, pausing and the crash page. Changes to the game's fields are made under its monitor so
 * no frame runs mid-change, and because the loop runs on its own thread, outcomes are awaited with
 * waitFor under a time limit rather than read at once.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * What a level offers: play, its end, leaving it, pausing, and the crash page.
 */
public class PlayJobsTest {

    GameView game;

    @Before
    public void start() {
        game = GameTestSupport.startAtMainMenu();
    }

    @After
    public void stop() {
        GameTestSupport.stopGame();
    }

    @Test
    public void playSwapsThePivotPopsBalloonsAndRunsTheTimer() {
        GameTestSupport.playFirstLevel();
        // Balloons pop without any key, each worth 10 points, so the score is ten times the number
        // gone.
        int balloons = game.remaining;
        assertTrue(balloons >= 2);
        assertTrue(GameTestSupport.waitFor(() -> game.remaining < balloons, 10000));
        assertEquals(10 * (balloons - game.remaining), game.score);
        long time = game.timeLeft;
        Vehicle pivot = game.getTargetSprite();
        // RIGHT swaps the pivot to its partner, which takes the old pivot as its own partner, and
        // starts the timer.
        GameTestSupport.press(GameTestSupport.RIGHT);
        assertTrue(game.timerRunning);
        assertNotSame(pivot, game.getTargetSprite());
        assertSame(pivot, game.getTargetSprite().partner);
        GameTestSupport.frames(2);
        assertTrue(game.timeLeft < time);
    }

    @Test
    public void aTouchOfAHazardOrADeadlyTileCostsOneLifeAndNoMore() {
        synchronized (game) {
            // the last level shows both
            GameData.unlockedLevel = 23;
        }
        GameTestSupport.playFirstLevel();
        assertEquals(23, game.levelNumber);
        Vehicle hazard = null;
        // A hazard is a category-2 sprite whose block is deadly; the last one found is used.
        for (Object sprite : game.sprites)
            if (((Vehicle) sprite).category == 2 && GameView.blockDeadly[((Vehicle) sprite).categoryIndex])
                hazard = (Vehicle) sprite;
        // the orbiting ball sweeps over the hazard, 200000 below the pivot
        touchCostsOneLife(hazard.getX(), hazard.getY() - 200000, false);
        byte[][] grid = GameView.levelGrids[23];
        // Finds the first deadly cell; a cell is 270000 units square, so for column 2, row 3 the
        // pivot goes to x 675000, y 760000.
        for (int row = 0; row < grid.length; row++)
            for (int col = 0; col < grid[row].length; col++)
                if (GameView.tileDeadly[grid[row][col]] != 0) {
                    // the pivot just above the deadly cell; the key makes the ball over it the pivot
                    touchCostsOneLife(col * 270000 + 135000, row * 270000 - 50000, true);
                    return;
                }
        fail("no deadly tile");
    }

    private void touchCostsOneLife(int x, int y, boolean swapOnTheTile) {
        final int lives = game.lives;
        final Vehicle pivot = game.getTargetSprite();
        synchronized (game) {
            // Moved under the monitor so no frame sees a half-set position.
            pivot.setAnchor(x, y);
        }
        if (swapOnTheTile) {
            // Waits until the partner stands on a deadly tile, then makes it the pivot.
            assertTrue(GameTestSupport.waitFor(() -> pivot.partner.trackIndex >= 0 && GameView.tileDeadly[pivot.partner.trackIndex] != 0, 5000));
            GameTestSupport.press(GameTestSupport.RIGHT);
        }
        assertTrue(GameTestSupport.waitFor(() -> game.lives < lives, 5000));
        // The test then waits a further 600 of game time on the hazard and checks that the count
        // fell by exactly one.
        int time = GameCanvas.currentTime;
        GameTestSupport.waitFor(() -> GameCanvas.currentTime > time + 600, 5000);
        assertEquals(lives - 1, game.lives);
    }

    @Test
    public void aClearedLevelScoresTimeAndLivesThenTheLastOfTheSetWins() {
        // The new score must rank between 1000000 and 2, pushing 2 down and dropping 1.
        GameData.savedScores = new int[] {1000000, 2, 1};
        GameTestSupport.playFirstLevel();
        // State 3 follows a cleared level.
        assertTrue(GameTestSupport.waitFor(() -> game.state == 3, 20000));
        int lives = game.lives;
        // Lives are counted down to zero into a bonus of 100 points each.
        assertTrue(GameTestSupport.waitFor(() -> game.lives == 0, 10000));
        assertTrue(game.gainedPoints > 0);
        assertEquals(100 * lives, game.bonusPoints);
        // Moving to the last level of the set makes the next clear end the set, state 5.
        synchronized (game) {
            game.levelIndex = GameData.levelSets[game.currentSet].length - 1;
        }
        assertTrue(GameTestSupport.waitFor(() -> game.state == 5, 5000));
        assertTrue(GameData.unlockedLevel >= 1);
        int score = game.score;
        assertTrue(Assets.loadSettings());
        assertArrayEquals(new int[] {1000000, score, 2}, GameData.savedScores);
        assertTrue(GameData.unlockedLevel >= 1);
        GameTestSupport.stateLasts(1000);
        GameTestSupport.press(GameTestSupport.LEFT_SOFT);
        assertTrue(GameTestSupport.waitFor(() -> GameView.screen == 2, 2000));
    }

    @Test
    public void aLevelClearedGoesOnToTheNextAndOutOfLivesIsGameOver() {
        GameTestSupport.playFirstLevel();
        // After level 0, state 1 arrives with level 1 loaded.
        assertTrue(GameTestSupport.waitFor(() -> game.state == 1 && game.levelNumber == 1, 30000));
        assertTrue(GameTestSupport.waitFor(() -> game.state == 2, 5000));
        synchronized (game) {
            // With no lives left, state 6, game over, follows.
            game.lives = 0;
        }
        assertTrue(GameTestSupport.waitFor(() -> game.state == 6, 2000));
        GameTestSupport.stateLasts(1000);
        GameTestSupport.press(GameTestSupport.LEFT_SOFT);
        // LEFT_SOFT goes back to the level list, menu screen 5.
        assertTrue(GameTestSupport.waitFor(() -> GameView.screen == 2 && GameCanvas.menuScreen == 5, 2000));
    }

    @Test
    public void theRightSoftKeyAsksBeforeLeavingALevel() {
        GameTestSupport.playFirstLevel();
        GameTestSupport.press(GameTestSupport.RIGHT_SOFT);
        assertEquals(1, game.subState);
        GameTestSupport.press(GameTestSupport.RIGHT_SOFT);
        assertEquals(0, game.subState);
        assertEquals(3, GameView.screen);
        synchronized (game) {
            // Set before confirming, so the quit's save can be seen in the record.
            game.savedScore = 777;
        }
        GameTestSupport.press(GameTestSupport.RIGHT_SOFT);
        GameTestSupport.press(GameTestSupport.FIRE);
        assertTrue(GameTestSupport.waitFor(() -> GameView.screen == 2 && Draw.items == game.mainMenu, 2000));
        assertTrue(Assets.loadSettings());
        assertEquals(777, GameData.savedScores[0]);
    }

    @Test
    public void hidingTheCanvasPausesUntilFire() {
        int track = GameCanvas.currentTrack;
        assertEquals(24, track);
        // Hiding pauses the game and drops the player.
        game.hideNotify();
        assertTrue(game.paused);
        assertNull(GameCanvas.player);
        int time = GameCanvas.currentTime;
        // While paused, time stands still and non-fire keys move no selection.
        GameTestSupport.press(GameTestSupport.DOWN);
        assertEquals(time, GameCanvas.currentTime);
        assertEquals(0, Draw.selected);
        // FIRE resumes and restarts the same track.
        GameTestSupport.press(GameTestSupport.FIRE);
        assertFalse(game.paused);
        assertEquals(track, GameCanvas.currentTrack);
        GameTestSupport.frames(2);
        assertTrue(GameCanvas.currentTime > time);
        // in a level, where the state stack is kept, the resume leaves the stack as the pause found it
        GameTestSupport.playFirstLevel();
        int stacked = GameCanvas.stackSize;
        game.hideNotify();
        GameTestSupport.press(GameTestSupport.FIRE);
        // State 4 holds after the resume.
        assertEquals(stacked, GameCanvas.stackSize);
        assertEquals(4, GameCanvas.currentState);
    }

    @Test
    public void anUpdateThatThrowsShowsTheErrorAndFireExits() {
        synchronized (game) {
            // A null menu makes the update triggered by RIGHT_SOFT throw; the game keeps the
            // error, shows it, and FIRE then destroys the midlet.
            game.mainMenu = null;
        }
        GameTestSupport.press(GameTestSupport.RIGHT_SOFT);
        assertTrue(GameCanvas.crashed);
        assertNotNull(GameCanvas.errorMessage);
        GameTestSupport.press(GameTestSupport.FIRE);
        assertTrue(TwinSpin3.destroyed);
    }
}
