/*
 * Checks that settings held in static GameData fields survive a save and load through Assets, and
 * that loading with no stored record fails and zeroes the scores.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void savedSettingsComeBackAndAMissingRecordClearsScores() {
        GameTestSupport.newMidlet();
        GameData.language = 3;
        GameData.vibrationOn = false;
        GameData.unlockedLevel = 7;
        GameData.savedScores = new int[] {900, 450, 70000};
        assertTrue(Assets.saveSettings());

        // Overwrite every field so the checks below pass only if loading restored the saved
        // values.
        GameData.language = 0;
        GameData.vibrationOn = true;
        GameData.unlockedLevel = 0;
        GameData.savedScores = new int[3];
        assertTrue(Assets.loadSettings());
        assertEquals(3, GameData.language);
        assertFalse(GameData.vibrationOn);
        assertEquals(7, GameData.unlockedLevel);
        assertArrayEquals(new int[] {900, 450, 70000}, GameData.savedScores);

        GameTestSupport.deleteSettings();
        assertFalse(Assets.loadSettings());
        // The scores loaded earlier must not remain; three zeros are expected.
        assertArrayEquals(new int[3], GameData.savedScores);
    }
}
