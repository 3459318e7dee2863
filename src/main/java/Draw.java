/*
 * The menu and text widget. It holds one current list (a plain vertical list, or an option list
 * that shows one entry at a time) and, separately, one current text page, so a page opened from a
 * menu closes back onto the same menu with the same cursor. Everything is static: the canvas sets
 * a list or page, feeds it the keys pressed in each frame, and paints it from paint().
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Draw {

    /**
     * Set while the current language is Chinese: wrapText may then break a line between any two
     * characters instead of only at spaces.
     */
    public static boolean chineseText;

    /**
     * The cursor index in the current list, and the list itself (null when no list is set).
     */
    public static int selected;

    public static String[] items;

    private static int count;
    private static int marked = -1;
    private static boolean optionList;
    private static int maxEnabled;
    private static int listX, listY, listWidth, listHeight, listGap, listColor, lockedColor, listEffect;
    private static Font listFont;
    private static boolean listCentred;

    private static String[] lines;
    private static int scroll;
    private static int textX, textY, textWidth, textHeight, textGap, textEffect;
    private static Font textFont;
    private static boolean textCentred;

    private static int layout;
    private static int spacingX, spacingY;
    private static int textColor, shadeColor, highlightColor, selectColor;

    /**
     * The row the next plain list opens on, clamped to its rows; 0 opens on the first row.
     */
    public static void setLayout(int focused) {
        layout = focused;
    }

    /**
     * Replaces the current list with a plain list of rows font height + gap apart in the box
     * (x, y, w, h), in r, g, b, centred in w when centred is set; effect goes to
     * Assets.drawOutlinedText. Null entries are painted as empty rows and skipped by the cursor.
     * The text page is left alone.
     */
    public static void setMenu(String[] items, int x, int y, int w, int h, int gap, Font font,
            int r, int g, int b, int effect, boolean centred) {
        optionList = false;
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
        listGap = gap;
        listFont = font;
        listColor = (r << 16) | (g << 8) | b;
        listEffect = effect;
        listCentred = centred;
        marked = -1;
        count = items.length;
        selected = Math.max(0, Math.min(layout, count - 1));
        Draw.items = items;
    }

    /**
     * The number of rows painted and reached by the cursor, at most the length of the list.
     */
    public static void setItemCount(int n) {
        count = Math.min(n, items.length);
    }

    /**
     * Replaces the current list with an option list: only the selected entry is shown, centred
     * vertically on y. Entries past max (the last unlocked one) are drawn in r2, g2, b2 but can
     * still be reached; the list opens on max.
     */
    public static void setOptionList(String[] items, int x, int y, int w, int h, int gap, Font font,
            int r, int g, int b, int r2, int g2, int b2, int effect, boolean centred, int max) {
        setMenu(items, x, y, w, h, gap, font, r, g, b, effect, centred);
        lockedColor = (r2 << 16) | (g2 << 8) | b2;
        maxEnabled = max;
        selected = Math.max(0, Math.min(max, count - 1));
        optionList = true;
    }

    /**
     * Replaces the current text page with lines already wrapped by wrapText, shown from the top in
     * the box (x, y, w, h) with gap pixels between lines. The list is left alone.
     */
    public static void setText(String[] lines, int x, int y, int w, int h, int gap, Font font,
            int r, int g, int b, int effect, boolean centred) {
        textX = x;
        textY = y;
        textWidth = w;
        textHeight = h;
        textGap = gap;
        textFont = font;
        textEffect = effect;
        textCentred = centred;
        setTextColor(r, g, b);
        scroll = 0;
        Draw.lines = lines;
    }

    /**
     * Moves the cursor to row i, clamped to the rows; this does not choose the row.
     */
    public static void setSelection(int i) {
        selected = Math.max(0, Math.min(i, count - 1));
    }

    /**
     * Marks row i as the option now in force; it is drawn in the select colour.
     */
    public static void setMarked(int i) {
        marked = i;
    }

    public static void clearMenu() {
        items = null;
        count = 0;
        selected = 0;
        marked = -1;
        optionList = false;
    }

    public static void clearText() {
        lines = null;
        scroll = 0;
    }

    /**
     * A text page gets a frame in the shade colour, inset by these horizontal and
     * vertical margins from the page box, and only when what is left has a positive size: with
     * (200, 0) a page has no frame.
     */
    public static void setSpacing(int horizontal, int vertical) {
        spacingX = horizontal;
        spacingY = vertical;
    }

    /**
     * Colours: text pages (also set by setText), the backdrop passed to Assets' text drawing and
     * the page frame, the cursor row, and the marked row.
     */
    public static void setTextColor(int r, int g, int b) {
        textColor = (r << 16) | (g << 8) | b;
    }

    public static void setShadeColor(int r, int g, int b) {
        shadeColor = (r << 16) | (g << 8) | b;
    }

    public static void setHighlightColor(int r, int g, int b) {
        highlightColor = (r << 16) | (g << 8) | b;
    }

    public static void setSelectColor(int r, int g, int b) {
        selectColor = (r << 16) | (g << 8) | b;
    }

    /**
     * Up and down (and, in an option list, left and right) move the cursor one row, wrapping at
     * both ends. Returns the selected index when fire or the left soft key is pressed, and -1
     * otherwise; the right soft key is left to the caller. Moves are per press, so frameDelta is
     * not needed.
     */
    public static int updateMenu(int keys, int frameDelta) {
        if (count == 0)
            return -1;
        int step = 0;
        if ((keys & 1) != 0 || (optionList && (keys & 4) != 0))
            step = -1;
        else if ((keys & 2) != 0 || (optionList && (keys & 8) != 0))
            step = 1;
        for (int i = 0; step != 0 && i < count; i++) {
            selected = (selected + step + count) % count;
            if (items[selected] != null)
                break;
        }
        return (keys & 0x30) != 0 ? selected : -1;
    }

    /**
     * Up and down scroll a page longer than its box by one line, within its length.
     */
    public static void updateText(int keys, int frameDelta) {
        if (lines == null)
            return;
        int lineHeight = Assets.fontHeight(textFont) + textGap;
        if ((keys & 1) != 0)
            scroll -= lineHeight;
        if ((keys & 2) != 0)
            scroll += lineHeight;
        scroll = Math.max(0, Math.min(scroll, lines.length * lineHeight - textGap - textHeight));
    }

    /**
     * Splits text into lines no wider than width. Each '=' ends a line ("==" gives an empty one),
     * spaces around a line are dropped, and lines break at spaces, or at any character while
     * chineseText is set. A word wider than width is broken by characters.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector result = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('=', start);
            if (end < 0)
                end = text.length();
            String rest = text.substring(start, end).trim();
            if (rest.length() == 0)
                result.addElement("");
            while (rest.length() > 0) {
                // fit is the longest start of rest that fits, but at least one character
                int fit = 1;
                while (fit < rest.length() && font.substringWidth(rest, 0, fit + 1) <= width)
                    fit++;
                int cut = fit;
                if (fit < rest.length() && !chineseText) {
                    int space = rest.lastIndexOf(' ', fit);
                    if (space > 0)
                        cut = space;
                }
                result.addElement(rest.substring(0, cut).trim());
                rest = rest.substring(cut).trim();
            }
            start = end + 1;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    /**
     * Paints the current plain list, centred vertically in its box. When the rows do not all fit,
     * the visible ones follow the cursor. The cursor row is in the highlight colour, the marked
     * row in the select colour.
     */
    public static void drawList(Graphics g) {
        String[] list = items;
        if (list == null)
            return;
        g.setFont(listFont);
        int rowHeight = Assets.fontHeight(listFont) + listGap;
        int visible = Math.max(1, (listHeight + listGap) / rowHeight);
        int first = Math.max(0, selected - visible + 1);
        int shown = Math.min(Math.min(count, list.length) - first, visible);
        int top = listY + (listHeight - shown * rowHeight + listGap) / 2;
        for (int i = 0; i < shown; i++) {
            int row = first + i;
            int color = row == selected ? highlightColor : row == marked ? selectColor : listColor;
            if (list[row] != null)
                drawLine(g, list[row], listX, top + i * rowHeight, listWidth, listCentred, color, listEffect);
        }
    }

    /**
     * Paints the current list: the option list's selected entry, or the plain list.
     */
    public static void drawMenu(Graphics g) {
        String[] list = items;
        if (!optionList || list == null) {
            drawList(g);
            return;
        }
        g.setFont(listFont);
        int color = selected <= maxEnabled ? listColor : lockedColor;
        drawLine(g, list[selected], listX, listY - Assets.fontHeight(listFont) / 2, listWidth, listCentred, color, listEffect);
    }

    /**
     * Paints the current text page: its frame (see setSpacing), then the lines at the scroll
     * position, clipped to the page box and centred vertically when they are shorter than it.
     */
    public static void drawText(Graphics g) {
        String[] page = lines;
        if (page == null)
            return;
        int frameWidth = textWidth - 2 * spacingX;
        int frameHeight = textHeight - 2 * spacingY;
        if (frameWidth > 0 && frameHeight > 0) {
            Assets.setColor(g, shadeColor);
            g.drawRect(textX + spacingX, textY + spacingY, frameWidth - 1, frameHeight - 1);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(textX, textY, textWidth, textHeight);
        g.setFont(textFont);
        int lineHeight = Assets.fontHeight(textFont) + textGap;
        int top = textY + Math.max(0, (textHeight - page.length * lineHeight + textGap) / 2) - scroll;
        for (int i = 0; i < page.length; i++) {
            int y = top + i * lineHeight;
            if (y + lineHeight > textY && y < textY + textHeight)
                drawLine(g, page[i], textX, y, textWidth, textCentred, textColor, textEffect);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawLine(Graphics g, String text, int x, int y, int width, boolean centred,
            int color, int effect) {
        if (centred)
            x += (width - Assets.getStringWidth(g.getFont(), text)) / 2;
        Assets.setBackdropColor(shadeColor >> 16, (shadeColor >> 8) & 0xFF, shadeColor & 0xFF);
        Assets.drawOutlinedText(g, text, x, y, color >> 16, (color >> 8) & 0xFF, color & 0xFF, effect);
    }
}
