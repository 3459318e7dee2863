/*
 * Tests Draw's text wrapping and menu navigation; each test first calls GameTestSupport.newMidlet
 * so the headless emulator runs and fonts can be measured.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class DrawTest {

    @Test
    public void wrapTextBreaksAtEqualsSignsAndWithinTheWidth() {
        GameTestSupport.newMidlet();
        Font font = GameData.defaultFont;
        // Each "=" ends a line, so "==" yields an empty third line before the sentence is wrapped
        // to 60 pixels.
        String[] lines = Draw.wrapText("GameTest=v01.01.15==Developed by Sample Studio 2005", 60, font);
        assertEquals("GameTest", lines[0]);
        assertEquals("v01.01.15", lines[1]);
        assertEquals("", lines[2]);
        assertTrue(lines.length > 4);
        StringBuffer rest = new StringBuffer();
        for (int i = 3; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
            // Rejoining the wrapped lines with single spaces must rebuild the sentence, which
            // shows the breaks fall only at spaces.
            rest.append(i > 3 ? " " : "").append(lines[i]);
        }
        assertEquals("Developed by Sample Studio 2005", rest.toString());
        // A word with no space is cut at the width: exactly "abc" fits, so "abcdef" splits into
        // two halves.
        assertArrayEquals(new String[] {"abc", "def"}, Draw.wrapText("abcdef", font.stringWidth("abc"), font));
    }

    @Test
    public void listSelectionMovesWithUpAndDownAndIsReturnedOnFire() {
        GameTestSupport.newMidlet();
        Draw.setLayout(0);
        Draw.setMenu(new String[] {"a", "b", "c"}, 0, 0, 176, 220, 5, GameData.defaultFont, 255, 255, 255, 0, true);
        Draw.setItemCount(3);
        // updateMenu returns -1 while nothing is chosen; code 2 moves down one item, so two calls
        // take selected from 0 to 2, code 1 moves up to 1, 16 returns that index and 64 chooses
        // nothing.
        assertEquals(-1, Draw.updateMenu(2, 20));
        assertEquals(-1, Draw.updateMenu(2, 20));
        assertEquals(2, Draw.selected);
        assertEquals(-1, Draw.updateMenu(1, 20));
        assertEquals(1, Draw.updateMenu(16, 20));
        assertEquals(-1, Draw.updateMenu(64, 20));
    }
}
