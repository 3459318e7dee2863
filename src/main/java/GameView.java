/*
 * Loads the level layouts and the per-tile, per-block and per-zone tables from two bundled
 * resources, lays out the HUD in pixel units, and runs the screen machine for splash, menus, play,
 * about and image preload. Each tick, updateState either finishes a pending screen change through
 * enterScreen or calls the current screen's handler. A handler returns the next screen id, or 0 to
 * stay, and a non-zero id triggers leaveScreen. paint runs under paintLock and draws a screen only
 * when no change is pending. During play, updateGame moves through level states 1 to 6, while
 * sprites live in an ordered Vector fed by pending-add and pending-remove lists that tickPlay
 * commits each frame. Most tables are static and are read by Vehicle as well.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The static tables below belong to the class, not to an instance. loadLevelSprites reaches the
 * live object by casting GameCanvas.instance back to GameView.
 */
public final class GameView extends GameCanvas
{

    /**
     * Settings are loaded first. isLocaleMatched runs only when loadSettings returns false,
     * because of the short-circuit &&. If no saved settings exist and the device locale matches no
     * known code, languageReset makes the splash and the menu ask for a language.
     */
    public GameView(TwinSpin3 midlet)
    {
        super(midlet);
        if(!Assets.loadSettings() && !isLocaleMatched())
        {
            GameData.languageReset = true;
        }
        // initLayout is static and reads resources through GameCanvas.instance, so it has to run
        // after super(midlet) has finished.
        initLayout();
    }

    /**
     * Fills levelSprites and levelGrids for 24 levels from the binary resource at name index 26,
     * then reads every gameplay table from resource 25. The second resource is read strictly in
     * the order listed below, because each helper consumes its own length prefixes from one shared
     * stream.
     */
    private static void loadLevelData()
    {
        levelSprites = new int[24][][];
        levelGrids = new byte[24][][];
        try
        {
            // GameCanvas.instance is dereferenced to reach the class loader, so it must already be
            // assigned when this runs.
            DataInputStream reader = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(GameData.resourceNames[26]));
            // A leading int header is read and discarded before the per-level records.
            reader.readInt();
            for(int i = 0; i < 24; i++)
            {
                // The count is a signed byte, so the format allows 0 to 127 sprites per level. A
                // negative value would make the allocation throw, which the catch below would
                // absorb.
                int spriteCount = reader.readByte();
                levelSprites[i] = new int[spriteCount][];
                for(int j = 0; j < spriteCount; j++)
                {
                    // Each entry is read in the order x, y, spawn id, matching levelSpriteX,
                    // levelSpriteY and levelSpriteId, which index 0, 1 and 2.
                    levelSprites[i][j] = new int[3];
                    for(int k = 0; k < 3; k++)
                        levelSprites[i][j][k] = reader.readInt();
                }

            }

            for(int i = 0; i < 24; i++)
            {
                // Grid sizes are signed bytes read as rows then columns, and the cells follow row
                // by row. gridAt later reads levelGrid[row][col].
                int rows = reader.readByte();
                int cols = reader.readByte();
                levelGrids[i] = new byte[rows][];
                for(int r = 0; r < rows; r++)
                {
                    levelGrids[i][r] = new byte[cols];
                    for(int c = 0; c < cols; c++)
                        levelGrids[i][r][c] = reader.readByte();

                }

            }

            reader.close();
        }
        catch(Exception e)
        {
            // On a read failure, levels already filled keep their arrays and the later ones stay
            // null. Execution then continues with the second resource.
            e.printStackTrace();
        }
        try
        {
            // Opens resource 25 in Assets. Every read helper below pulls from that open stream
            // until closeResource.
            Assets.openResource(25);
            levelTimes = readIntArray();
            levelSpinSpeeds = readIntArray();
            zoneSizes = readIntGrid();
            zoneParams = readIntGrid();
            zoneColors = readIntJaggedArray();
            zoneCharges = readIntArray();
            zoneLayers = readIntArray();
            zoneRotators = Assets.readBooleans();
            zoneAnimated = Assets.readBooleans();
            zoneFrames = readIntJaggedArray();
            zoneDurations = readIntJaggedArray();
            blockMotion = readIntJaggedArray();
            blockLevels = readIntArray();
            blockDeadly = Assets.readBooleans();
            blockKnockback = readIntArray();
            blockPersistent = Assets.readBooleans();
            blockPivotOnly = Assets.readBooleans();
            blockWidths = readIntGrid();
            blockColorToggles = Assets.readBooleans();
            blockColors = readIntArray();
            blockBoxCollision = Assets.readBooleans();
            blockHitSizes = readIntArray();
            blockLayers = readIntArray();
            blockPulsePeriods = readIntArray();
            blockSolid = Assets.readBooleans();
            blockRegenerates = Assets.readBooleans();
            blockFrames = readQuadIntArray();
            blockDurations = readQuadIntArray();
            blockPopFrames = readIntJaggedArray();
            blockPopDurations = readIntJaggedArray();
            blockHitFrames = readIntJaggedArray();
            blockHitDurations = readIntJaggedArray();
            spawnCategories = readIntArray();
            categoryStarts = readIntArray();
            ballColors = readIntArray();
            pickupSizes = readIntGrid();
            pickupFrames = readIntGrid();
            pickupDurations = readIntGrid();
            pickupLives = readIntArray();
            pickupTimeDivisors = readIntArray();
            blockRequired = Assets.readBooleans();
            markerFrames = readIntGrid();
            markerDurations = readIntGrid();
            tileImages = readIntArray();
            tileDeadly = readIntArray();
            tileFriction = readIntArray();
            // The friction entry for tile 17 is raised by half after loading, with integer
            // division. For example, 40 becomes 60 and 5 becomes 7.
            tileFriction[17] = tileFriction[17] * 3 / 2;
            tilePush = readIntArray();
            tilePivotOnly = readIntArray();
            tileDrift = readIntArray();
            tilePassable = readIntArray();
            tilePreferred = readIntArray();
            tileBounce = readIntGrid();
            // The final block of the resource is a short array stored in GameData.shortBuffer.
            GameData.shortBuffer = Assets.readShortArray();
            Assets.closeResource();
        }
        catch(Exception e)
        {
            // Any failure ends loading silently. Tables assigned before the failing read keep
            // their new values, and the later ones keep whatever they held before.
            return;
        }
    }

    /**
     * Reads a short length followed by that many ints. A prefix of 3 followed by 10, 20, 30 yields
     * {10, 20, 30}, and a prefix of 0 yields an empty array.
     */
    private static int[] readIntArray()
    {
        int length = Assets.readShort();
        int result[] = new int[length];
        for(int i = 0; i < length; i++)
            result[i] = Assets.readInt();

        return result;
    }

    /**
     * Reads a short row count, then each row through readIntArray with its own length prefix, so
     * rows may differ in length.
     */
    private static int[][] readIntJaggedArray()
    {
        int length = Assets.readShort();
        int result[][] = new int[length][];
        for(int i = 0; i < length; i++)
            result[i] = readIntArray();

        return result;
    }

    /**
     * Reads rows and cols once as shorts, then rows×cols ints row by row. For example, 2 and 3 are
     * followed by six ints filling result[0][0..2] and then result[1][0..2].
     */
    private static int[][] readIntGrid()
    {
        int rows = Assets.readShort();
        int cols = Assets.readShort();
        int result[][] = new int[rows][cols];
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < cols; j++)
                result[i][j] = Assets.readInt();

        }

        return result;
    }

    /**
     * Reads a four-level array: an outer short count, then for each outer entry its own short
     * sub-count, then each inner element as a jagged array with its own prefixes.
     */
    private static int[][][][] readQuadIntArray()
    {
        int result[][][][] = new int[Assets.readShort()][][][];
        for(int i = 0; i < result.length; i++)
        {
            int sub = Assets.readShort();
            result[i] = new int[sub][][];
            for(int j = 0; j < sub; j++)
                result[i][j] = readIntJaggedArray();

        }

        return result;
    }

    /**
     * Runs loadLevelData, then derives the dialog and HUD geometry. The dialog is a square 90% of
     * the smaller screen side. On a 176×208 screen that gives 158, a button height of 26 and a
     * body height of 158 − 52 = 106.
     */
    private static void initLayout()
    {
        loadLevelData();
        dialogWidth = Math.min(GameCanvas.screenWidth, GameCanvas.screenHeight) * 9 / 10;
        dialogHeight = dialogWidth;
        buttonHeight = dialogHeight / 6;
        bodyHeight = dialogHeight - (buttonHeight << 1);
        // Image 104 is loaded only to measure its width and is unloaded right after. One grid cell
        // of 270000 world units then maps to that many pixels.
        Assets.loadImage(104);
        // For example, a width of 18 px gives 15000 world units per pixel. This value converts
        // world positions to screen positions throughout the game.
        GameData.unitsPerPixel = 270000 / Assets.imageWidth(104);
        Assets.unloadImage(104);
        // HUD offsets are fixed fractions of a cell converted to pixels. With 15000 units per
        // pixel, scoreX is 6, scoreMargin 5 (80000/15000 truncates), livesX 3, bottomMargin 1 and
        // timerCenter 5.
        scoreX = 90000 / GameData.unitsPerPixel;
        scoreMargin = 80000 / GameData.unitsPerPixel;
        livesX = 50000 / GameData.unitsPerPixel;
        bottomMargin = 20000 / GameData.unitsPerPixel;
        timerCenter = 80000 / GameData.unitsPerPixel;
        // the last set holds every level of the other sets
        GameData.levelSets[GameData.setCount - 1] = new int[6 * (GameData.setCount - 1)];
        // Each earlier set gets six consecutive level numbers. Set 1 holds 6 to 11, and the same
        // numbers are copied into positions 6 to 11 of the last set, so that set lists the levels
        // in order.
        for(int i = 0; i < GameData.setCount - 1; i++)
        {
            GameData.levelSets[i] = new int[6];
            for(int j = 0; j < 6; j++)
            {
                GameData.levelSets[i][j] = i * 6 + j;
                GameData.levelSets[GameData.setCount - 1][i * 6 + j] = i * 6 + j;
            }

        }

    }

    /**
     * Delegates the loop to GameCanvas. The override only pins the method as final here.
     */
    public final void run()
    {
        super.run();
    }

    /**
     * Does nothing after the midlet has been destroyed. Otherwise it resets the clip and draws one
     * frame while holding paintLock, so drawing never overlaps another holder of that lock.
     */
    public final void paint(Graphics g)
    {
        if(TwinSpin3.destroyed)
            return;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        synchronized(paintLock)
        {
            // The loading screen is drawn first until loadingDone is set. The screen content, if
            // any, is painted over it.
            if(!loadingDone)
                drawLoadingScreen(g);
            g.setFont(GameData.defaultFont);
            if(GameCanvas.crashed)
            {
                GameData.paintScreen(g, 0, 0, 0);
                Assets.drawOutlinedText(g, GameCanvas.errorMessage, 0, 0, 255, 255, 255, 0);
            } else
            if(paused)
            {
                String pausedText = Assets.selectString(GameData.PAUSED_STR);
                GameData.paintScreen(g, 0, 0, 0);
                Assets.drawCentered(g, pausedText, GameCanvas.centerY - Assets.fontHeight(GameData.defaultFont) / 2, 255, 255, 255, 0);
            } else
            {
                // Nothing screen-specific is drawn while a screen change is pending. The new
                // screen's images and menus are only prepared when updateState calls enterScreen
                // on the next tick.
                if(!skipUpdate && pendingChange == 0)
                    switch(screen)
                    {
                    case 1:
                        drawSplash(g);
                        break;

                    case 2:
                        drawMenus(g);
                        break;

                    case 3:
                        drawGameState(g);
                        break;

                    case 5:
                        drawAboutScreen(g);
                        break;

                    case 6:
                        drawPreload(g);
                        break;
                    }
                // The progress track is a 3 px dark bar with a 1 px fill inset by one pixel. The
                // fill width is progress×width/max − 2, so 5 of 10 on a 100 px bar gives 48 px,
                // and a result of 0 or less draws no fill.
                if(GameCanvas.progressActive)
                {
                    Assets.setColor(g, 4356608);
                    g.fillRect(GameCanvas.progressX, GameCanvas.progressY, GameCanvas.progressWidth, 3);
                    Assets.setColor(g, 13442308);
                    int progress;
                    if((progress = (GameCanvas.progress * GameCanvas.progressWidth) / GameCanvas.progressMax - 2) > 0)
                        g.fillRect(GameCanvas.progressX + 1, GameCanvas.progressY + 1, progress, 1);
                }
            }
            // Wakes every thread waiting on paintLock once the frame has been drawn.
            paintLock.notifyAll();
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The left softkey icon is the 11×9 region at (0,0) of image 13, placed 3 px from the
            // left. It is shown while paused even if a progress bar is active. Pausing while the
            // top state is 1 pushes state 7 first.
            if(GameCanvas.leftSoftkeyVisible && !GameCanvas.progressActive || paused)
            {
                if(paused && GameCanvas.currentState == 1)
                    GameCanvas.pushState((byte)7);
                Assets.drawImageRegion(g, 13, 3, GameCanvas.progressY + 3 + 2, 0, 0, 11, 9, 0);
            }
            // The right softkey icon is the region at (0,9) of image 13. It is hidden during the
            // level intro (state 1) and the tally (state 3), where updateGame sets inputLocked.
            if(GameCanvas.rightSoftkeyVisible && !GameCanvas.progressActive && state != 1 && state != 3)
                Assets.drawImageRegion(g, 13, GameCanvas.screenWidth - 11 - 3, GameCanvas.progressY + 3 + 2, 0, 9, 11, 9, 0);
        }
    }

    /**
     * Draws a red bar scaled by (loadProgress + 1)/loadTotal, computed in long arithmetic so the
     * product cannot overflow int. loadProgress starts at −1, so the first frame shows an empty
     * bar, and 4 of 10 on a 170 px bar gives 85 px. Two fixed lines of text are drawn above the
     * bar.
     */
    private static void drawLoadingScreen(Graphics g)
    {
        if(loading)
        {
            int barProgress = (int)((long)(loadProgress + 1) * loadingBarWidth / loadTotal);
            Assets.setColor(g, 0);
            g.drawRect(1, loadingBarY - 2, loadingBarWidth + 3, 6);
            Assets.setColor(g, 16711680);
            g.fillRect(3, loadingBarY, barProgress, 3);
        }
        Assets.drawCentered(g, "Veuillez patienter", loadingTextY, 255, 0, 0, 0);
        Assets.drawCentered(g, "Installation en cours", loadingTextY + 10, 255, 0, 0, 0);
    }

    /**
     * Draws the splash step chosen by splashStep. Step 0 is the logo page, 1 the background image,
     * 2 the language list, 3 the sound prompt text, and anything else a white screen. The
     * background ball sprites are drawn over every step.
     */
    private void drawSplash(Graphics g)
    {
        switch(splashStep)
        {
        case 0:
            {
                int textX = (GameCanvas.screenWidth - Assets.getStringWidth(GameData.defaultFont, "\u0412 \u0441\u043e\u0434\u0440\u0443\u0436\u0435\u0441\u0442\u0432\u0435 \u0441")) / 2;
                int logoHeight = Assets.imageHeight(8);
                int logoBlock = logoHeight + 6;
                int partnerHeight = Assets.imageHeight(11);
                int lineHeight = Assets.fontHeight(Font.getDefaultFont());
                // The space left after the logo block, the text line and image 11 is split into
                // four gaps, and three of them go above the logo, text and partner image. On a 208
                // px screen with a 40 px logo, a 30 px image and 14 px text, the gap is 29, the
                // items land at y = 29, 104 and 147, and 31 px remain below.
                int spacing = (GameCanvas.screenHeight - (logoBlock + partnerHeight + lineHeight)) / 4;
                int logoWidth = Assets.imageWidth(8);
                int logoY = spacing;
                int textY = spacing + logoHeight + 6 + spacing;
                int partnerY = textY + lineHeight + spacing;
                fillScreen(g, 255, 255, 255);
                int partnerX = GameCanvas.centerX - (Assets.imageWidth(11) >> 1);
                Assets.drawImage(g, 8, GameCanvas.centerX - logoWidth / 2, logoY, 0);
                Assets.drawImage(g, 11, partnerX, partnerY, 0);
                Assets.drawOutlinedText(g, "\u0412 \u0441\u043e\u0434\u0440\u0443\u0436\u0435\u0441\u0442\u0432\u0435 \u0441", textX, textY, 0, 0, 0, 0);
                break;
            }

        case 1:
            drawBackground(g);
            break;

        case 2:
            GameData.paintScreen(g, 0, 0, 0);
            Draw.setHighlightColor(255, 0, 0);
            Draw.drawList(g);
            break;

        case 3:
            GameData.paintScreen(g, 0, 0, 0);
            Draw.drawText(g);
            break;

        default:
            fillScreen(g, 255, 255, 255);
            break;
        }
        drawSprites(g);
    }

    /**
     * Sub-states 1 and 2 show the quit prompt or the help text over a gray fill. Otherwise a
     * scrolling checkerboard, the current menu and, on the level list, the title and unlock tip
     * are drawn.
     */
    private void drawMenus(Graphics g)
    {
        switch(subState)
        {
        case 1:
        case 2:
            fillScreen(g, grayLevel, grayLevel, grayLevel);
            Draw.drawText(g);
            break;

        default:
            {
                fillScreen(g, 255, 255, 255);
                // Tiles are a third of the screen width. The offset grows by one pixel per paint
                // and wraps at the tile size, and drawing starts one tile up and left so the
                // shifting pattern still reaches the top-left corner.
                int tileSize = getWidth() / 3;
                scrollOffset = (scrollOffset + 1) % tileSize;
                // scrolling checkerboard background
                for(int x = 0; x < 5; x++)
                {
                    for(int y = 0; y < 5; y++)
                    {
                        // Tile colour alternates with the parity of x + y, giving the checkerboard
                        // pattern.
                        Assets.setColor(g, (x + y) % 2 == 0 ? 8440360 : 5808640);
                        g.fillRect(scrollOffset - tileSize + x * tileSize, scrollOffset - tileSize + y * tileSize, tileSize, tileSize);
                    }
                }

                if(GameCanvas.menuScreen == 5)
                {
                    String menuTitle = Assets.selectString(GameData.SELECT_LEVEL_STR);
                    int titleWidth = Assets.getStringWidth(g.getFont(), menuTitle);
                    int lineHeight = Assets.fontHeight(g.getFont());
                    Assets.drawOutlinedText(g, menuTitle, (GameCanvas.screenWidth - titleWidth) / 2, (GameCanvas.screenHeight - (lineHeight << 2)) / 2, 255, 255, 255, 0);
                    // The unlock tip is shown only while the highlighted level is beyond
                    // unlockedLevel, matching the check that blocks starting such a level.
                    if(Draw.selected > GameData.unlockedLevel)
                    {
                        for(int i = 0; i < tipLines.length; i++)
                            Assets.drawCentered(g, tipLines[i], (GameCanvas.screenHeight + lineHeight * (4 + (i << 1))) / 2 - 15, 255, 255, 255, 0);

                    }
                }
                Draw.drawMenu(g);
                break;
            }
        }
        drawSprites(g);
    }

    /**
     * Uses the same scrolling checkerboard as the menus while images preload, and shows the chosen
     * level as "< level n >" with n counted from 1.
     */
    private void drawPreload(Graphics g)
    {
        fillScreen(g, 255, 255, 255);
        int tileSize = getWidth() / 3;
        scrollOffset = (scrollOffset + 1) % tileSize;
        for(int x = 0; x < 5; x++)
        {
            for(int y = 0; y < 5; y++)
            {
                Assets.setColor(g, (x + y) % 2 == 0 ? 8440360 : 5808640);
                g.fillRect(scrollOffset - tileSize + x * tileSize, scrollOffset - tileSize + y * tileSize, tileSize, tileSize);
            }
        }
        Assets.drawCentered(g, "< " + Assets.selectString(GameData.LEVEL_STR) + " " + (levelNumber + 1) + " >", GameCanvas.centerY, 255, 255, 255, 0);
    }

    /**
     * While the in-game quit prompt is open (subState 1), its text replaces the world view.
     */
    private void drawPlayArea(Graphics g)
    {
        if(subState == 1)
        {
            fillScreen(g, 0, 0, 0);
            Draw.drawText(g);
        } else
        {
            drawWorld(g);
        }
    }

    /**
     * Clears to black, then draws according to the level state. Any non-zero subState bypasses the
     * state drawing and shows only the play area or the prompt.
     */
    private void drawGameState(Graphics g)
    {
        Assets.setColor(g, 0);
        fillRectClipped(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(subState != 0)
        {
            drawPlayArea(g);
            return;
        }
        switch(state)
        {
        case 1:
            long timeSinceStart;
            // The caption takes 500 ms to slide halfway, holds for 1000 ms, then slides the rest
            // of the way in 500 ms. Its total travel is the screen width plus the caption width,
            // so with 176 + 60 = 236 it sits at x = 117 at 250 ms, at 58 during the hold, and near
            // −1 at 1750 ms.
            if((timeSinceStart = GameCanvas.currentTime - stateStart) < 2000L)
            {
                // level caption slides in, pauses in the middle, then slides out
                String levelIntro = Assets.selectString(GameData.LEVEL_STR) + " " + (levelIndex + 1);
                long labelWidth = GameCanvas.screenWidth + GameData.defaultFont.stringWidth(levelIntro);
                int introX;
                long stepWidth;
                if(timeSinceStart < 500L)
                {
                    introX = GameCanvas.screenWidth;
                    stepWidth = timeSinceStart * labelWidth / 2L / 500L;
                } else
                if(timeSinceStart < 1500L)
                {
                    introX = GameCanvas.screenWidth;
                    stepWidth = labelWidth / 2L;
                } else
                {
                    introX = GameCanvas.screenWidth;
                    stepWidth = (timeSinceStart - 500L - 1000L) * labelWidth / 2L / 500L + labelWidth / 2L;
                }
                introX -= (int)stepWidth;
                int introY = GameCanvas.screenHeight / 2;
                Assets.setColor(g, 16777215);
                Assets.drawOutlinedText(g, levelIntro, introX, introY, 255, 255, 255, 0);
            } else
            {
                drawPlayArea(g);
                // After the caption, the world opens from the centre over 800 ms. updateGame
                // switches to state 2 at 2800 ms, which is 2000 + 800.
                fillTransition(g, GameCanvas.currentTime - stateStart - 2000L, 800L);
            }
            break;

        case 2:
            drawPlayArea(g);
            // The last vehicle reported by onSpriteHit is drawn again over the world. updateGame
            // waits for it to be null before ending the level.
            if(hitSprite != null)
            {
                hitSprite.paint(g, GameCanvas.currentTime, GameCanvas.frameDelta);
                hitSprite.drawFrame(g, GameCanvas.frameDelta);
            }
            break;

        case 3:
            drawPlayArea(g);
            drawCounter(g, false);
            // Once both time and lives have been tallied, the window closes over the last second.
            // The elapsed argument counts down from 1000 because stateStart was reset at the final
            // tally step.
            if(timeLeft <= 0L && lives <= 0)
                fillTransition(g, 1000L - (GameCanvas.currentTime - stateStart), 1000L);
            break;

        case 4:
            drawPlayArea(g);
            drawCounter(g, true);
            // For the time-out state, the closing window starts at 3000 ms and ends at 4000 ms.
            // That is when updateGame takes a life and moves on.
            if(GameCanvas.currentTime >= stateStart + 3000L)
                fillTransition(g, 1000L - (GameCanvas.currentTime - stateStart - 3000L), 1000L);
            break;

        case 5:
            drawResultPanel(g, true);
            break;

        case 6:
            drawResultPanel(g, false);
            break;
        }
    }

    /**
     * Resets the shared text spacing and colours on every paint, because the help screen and the
     * menus change the same Draw settings.
     */
    private static void drawAboutScreen(Graphics g)
    {
        fillScreen(g, 0, 0, 0);
        Draw.setSpacing(5, 5);
        Draw.setTextColor(255, 255, 255);
        Draw.setShadeColor(100, 100, 100);
        Draw.drawText(g);
    }

    /**
     * Fills the whole screen with one RGB colour, ignoring bounds checks.
     */
    private static void fillScreen(Graphics g, int r, int gval, int b)
    {
        Assets.setGraphicsColorRgb(g, r, gval, b);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws a solid background with image 20 centred on the screen, for splash step 1.
     */
    private void drawBackground(Graphics g)
    {
        Assets.setColor(g, 6070788);
        fillRectClipped(g, 0, 0, getWidth(), getHeight());
        Assets.drawImage(g, 20, GameCanvas.centerX - (Assets.imageWidth(20) >> 1), GameCanvas.centerY - (Assets.imageHeight(20) >> 1), 0);
    }

    /**
     * Skips the draw when the rectangle lies wholly off-screen or has a negative size. Zero-size
     * rectangles still reach fillRect.
     */
    public static void fillRectClipped(Graphics g, int x, int y, int width, int height)
    {
        if(!isOffscreen(x, y, width, height))
            g.fillRect(x, y, width, height);
    }

    /**
     * Touching an edge counts as on-screen because the comparisons are inclusive. For example,
     * (−10, 0, 10, 5) ends exactly at x = 0 and is still drawn. Any negative width or height
     * reports true.
     */
    private static boolean isOffscreen(int x, int y, int width, int height)
    {
        if(x <= GameCanvas.screenWidth && y <= GameCanvas.screenHeight && x + width >= 0 && y + height >= 0 && width >= 0 && height >= 0)
            return false;
        return true;
    }

    /**
     * Paints every listed sprite without checking its visible flag. It is used on the splash and
     * menu screens, where tickPlay does not run.
     */
    private void drawSprites(Graphics g)
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
            ((Vehicle)it.nextElement()).paint(g, GameCanvas.currentTime, GameCanvas.frameDelta);

    }

    /**
     * Draws the tiles, then only the sprites tickPlay marked visible, then the HUD on top.
     */
    private void drawWorld(Graphics g)
    {
        drawTiles(g);
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite;
            if((sprite = (Vehicle)it.nextElement()).visible)
                sprite.paint(g, GameCanvas.currentTime, GameCanvas.frameDelta);
        }

        drawOverlays(g);
    }

    private static void drawTiles(Graphics g)
    {
        // Screen corners are converted to world units. The right and bottom edges are pushed out
        // by one cell so a partly visible cell at those edges is included.
        int screenLeft = GameCanvas.instance.screenToWorldX(0);
        int screenTop = GameCanvas.instance.screenToWorldY(0);
        int screenRight = GameCanvas.instance.screenToWorldX(GameCanvas.screenWidth - 1) + 270000;
        int screenBottom = GameCanvas.instance.screenToWorldY(GameCanvas.screenHeight - 1) + 270000;
        int startCol = gridCol(screenLeft);
        int startRow = gridRow(screenTop);
        int endCol = gridCol(screenRight);
        int endRow = gridRow(screenBottom);
        // Drawing starts at the screen position of the first cell's world origin and advances by
        // the precomputed pixel cell size, so no per-cell conversion is needed.
        int startX = GameCanvas.instance.screenX(startCol * 270000);
        int startY = GameCanvas.instance.screenY(startRow * 270000);
        int x = startX;
        for(int col = startCol; col <= endCol; col++)
        {
            int y = startY;
            for(int row = startRow; row < endRow; row++)
            {
                drawCell(g, gridAt(col, row), x, y);
                y += cellHeight;
            }

            x += cellWidth;
        }

    }

    /**
     * Draws one cell from the tileImages entry of its tile index. A colour fill has the cell's
     * size in screen pixels, and an entry of −255 fills with colour 0x0000FF.
     */
    private static void drawCell(Graphics g, int tileIndex, int screenX, int screenY)
    {
        int type;
        // non-positive types are plain colours, 999 is an empty cell
        if((type = tileImages[tileIndex]) <= 0)
        {
            // Both sides come from the same 270000-unit cell, so colour cells are always square.
            int w = GameCanvas.toScreenUnits(270000);
            int h = GameCanvas.toScreenUnits(270000);
            Assets.setColor(g, -type);
            g.fillRect(screenX, screenY, w, h);
        } else
        if(type != 999)
            Assets.drawImage(g, type, screenX, screenY, 0);
    }

    /**
     * Out-of-range positions read as tile 0, so all tile tables must hold an entry for index 0
     * that describes space outside the grid. The column bound uses the width of row 0.
     */
    private static int gridAt(int col, int row)
    {
        if(col < 0 || col >= levelGrid[0].length || row < 0 || row >= levelGrid.length)
            return 0;
        return levelGrid[row][col];
    }

    /**
     * Adding gridOffsetX keeps the dividend non-negative, so integer division floors instead of
     * truncating toward zero, and subtracting gridOriginCol cancels the shift. With an offset of
     * 540000 (origin 2), x = −100000 gives 440000/270000 − 2 = −1, while plain division would give
     * 0.
     */
    private static int gridCol(int x)
    {
        return (x + gridOffsetX) / 270000 - gridOriginCol;
    }

    /**
     * Uses the same floor trick as gridCol, with the vertical offset and origin.
     */
    private static int gridRow(int y)
    {
        return (y + gridOffsetY) / 270000 - gridOriginRow;
    }

    /**
     * The HUD is drawn in this order, so the score box lies over the timer and lives if they
     * overlap.
     */
    private void drawOverlays(Graphics g)
    {
        drawLives(g);
        drawTimerBar(g);
        drawScoreBox(g);
    }

    /**
     * One icon per life, stepping right by the icon width from livesX, with each icon centred on
     * its point. With livesX = 3 and 10 px icons, three lives are centred at 3, 13 and 23.
     */
    private void drawLives(Graphics g)
    {
        int imgW = Assets.imageWidth(49);
        int imgH = Assets.imageHeight(49);
        int x = livesX;
        int y = GameCanvas.screenHeight - bottomMargin - imgH;
        for(int i = 0; i < lives; i++)
        {
            Assets.drawImage(g, 49, x - (imgW >> 1), y - (imgH >> 1), 0);
            x += imgW;
        }

    }

    /**
     * Image 38 is centred at (timerCenter, timerCenter). A 5 px bar runs from its right edge to
     * timerCenter pixels short of the screen's right side: red underneath, a yellow fill for the
     * time left, and a black outline.
     */
    private void drawTimerBar(Graphics g)
    {
        // blinks once time has run out at the end of a level
        if(state != 4 && state != 6 || timeLeft > 0L || GameCanvas.currentTime % 500L < 250L)
        {
            int boxCenterX = timerCenter;
            int boxCenterY = timerCenter;
            int boxW = Assets.imageWidth(38);
            int boxH = Assets.imageHeight(38);
            Assets.drawImage(g, 38, boxCenterX - (boxW >> 1), boxCenterY - (boxH >> 1), 0);
            int innerLeft = boxCenterX + (boxW >> 1);
            int innerTop = boxCenterY - (boxH >> 1);
            int innerW = GameCanvas.screenWidth - timerCenter - innerLeft;
            Assets.setColor(g, 16711680);
            fillRectClipped(g, innerLeft, innerTop, innerW, 5);
            // The fill is timeLeft/levelTime of the bar width minus 2. On a 100 px bar, 15000 of
            // 30000 ms gives 49 px. levelTime must be non-zero here.
            int fillW = (int)(timeLeft * (innerW - 2) / levelTime);
            Assets.setColor(g, 16776960);
            fillRectClipped(g, innerLeft, innerTop, fillW, 5);
            Assets.setColor(g, 0);
            drawRectClipped(g, innerLeft, innerTop, innerW, 5);
        }
    }

    /**
     * Applies the same off-screen test as fillRectClipped, but for outlines.
     */
    private static void drawRectClipped(Graphics g, int x, int y, int width, int height)
    {
        if(!isOffscreen(x, y, width, height))
            g.drawRect(x, y, width, height);
    }

    /**
     * Shows the remaining counter, which onSpriteHit decrements, centred in image 51 above the
     * bottom margin. The number is outlined and nudged one pixel right.
     */
    private void drawScoreBox(Graphics g)
    {
        int boxW = Assets.imageWidth(51);
        int boxH = Assets.imageHeight(51);
        int centerX = scoreX;
        int centerY = GameCanvas.screenHeight - scoreMargin - bottomMargin - boxH;
        Assets.drawImage(g, 51, centerX - (boxW >> 1), centerY - (boxH >> 1), 0);
        String remainingText = "" + remaining;
        Assets.drawOutlinedText(g, remainingText, centerX - (Assets.getStringWidth(GameData.defaultFont, remainingText) >> 1) + 1, centerY - (Assets.fontHeight(GameData.defaultFont) >> 1), 0, 0, 0, 2);
    }

    /**
     * Opens a centred clear window whose size is elapsed/duration of the screen and blacks out
     * everything around it. At 400 of 800 ms on 176×208, the window is 88×104 at (44, 52). When
     * elapsed reaches duration, nothing is filled.
     */
    private void fillTransition(Graphics g, long elapsed, long duration)
    {
        int regionWidth = (int)(elapsed * GameCanvas.screenWidth / duration);
        int regionHeight = (int)(elapsed * GameCanvas.screenHeight / duration);
        Assets.setColor(g, 0);
        fillAround(g, (GameCanvas.screenWidth - regionWidth) / 2, (GameCanvas.screenHeight - regionHeight) / 2, regionWidth, regionHeight);
    }

    /**
     * Fills four bands around the window: top, bottom, left and right. Bands that come out empty
     * or negative are skipped by fillRectClipped.
     */
    private static void fillAround(Graphics g, int x, int y, int width, int height)
    {
        fillRectClipped(g, 0, 0, GameCanvas.screenWidth, y);
        fillRectClipped(g, 0, y + height, GameCanvas.screenWidth, GameCanvas.screenHeight - y - height);
        fillRectClipped(g, 0, y, x, height);
        fillRectClipped(g, x + width, y, GameCanvas.screenWidth - x - width, height);
    }

    /**
     * Until resultReady is set, the panel grows from 0 to 100% over 400 ms, matching the 400 ms at
     * which updateGame sets the flag. At full size it is 120 px wide with black, white and black
     * bands of 30, 30 and 60 px.
     */
    private void drawCounter(Graphics g, boolean gameEnding)
    {
        int interpolation = 100;
        if(!resultReady)
            interpolation = (int)((GameCanvas.currentTime - stateStart) * 100L / 400L);
        int counterW = (120 * interpolation) / 100;
        int counterH = (30 * interpolation) / 100;
        int delayH = (30 * interpolation) / 100;
        int penaltyH = (60 * interpolation) / 100;
        int boxLeft = (GameCanvas.screenWidth - counterW) / 2;
        int boxTop = (GameCanvas.screenHeight - counterW) / 2;
        Assets.setColor(g, 0);
        fillRectClipped(g, boxLeft, boxTop, counterW, counterH);
        Assets.setColor(g, 16777215);
        fillRectClipped(g, boxLeft, boxTop + counterH, counterW, delayH);
        Assets.setColor(g, 0);
        fillRectClipped(g, boxLeft, boxTop + counterH + delayH, counterW, penaltyH);
        if(resultReady)
        {
            String menuLabel;
            if(currentSet >= GameData.levelSets.length - 1)
                menuLabel = Assets.selectString(!gameEnding ? GameData.LEVEL_CLEAR_STR : GameData.LOSE_STR);
            else
                menuLabel = Assets.selectString(!gameEnding ? GameData.LEVEL_CLEAR_STR : GameData.LOSE_STR);
            Assets.drawCentered(g, menuLabel, boxTop + (buttonHeight - Assets.fontHeight(GameData.defaultFont)) / 2, 255, 255, 255, 0);
            Assets.drawCentered(g, "" + score, boxTop + 30 + 5, 0, 0, 0, 0);
            // The time-out variant shows the fixed 300-point deduction applied by updateGame when
            // state 4 begins. A cleared level shows the time points and the life bonus accumulated
            // by the tally.
            if(gameEnding)
            {
                Assets.drawCentered(g, "-300", boxTop + 30 + 30 + 5, 255, 255, 255, 0);
            } else
            {
                Assets.drawCentered(g, "+" + gainedPoints, boxTop + 30 + 30 + 5, 255, 255, 0, 0);
                Assets.drawCentered(g, "+" + bonusPoints, boxTop + 30 + 30 + GameData.defaultFont.getHeight() + 10, 255, 0, 0, 0);
            }
        }
    }

    /**
     * Draws the end-of-run dialog sized in initLayout: a yellow title band with the win or lose
     * text, a white body with the result label and score, and a yellow bottom band.
     */
    private void drawResultPanel(Graphics g, boolean isCleared)
    {
        int panelX = (GameCanvas.screenWidth - dialogWidth) / 2;
        int panelY = (GameCanvas.screenHeight - dialogHeight) / 2;
        Assets.setColor(g, 16776960);
        fillRectClipped(g, panelX, panelY, dialogWidth, buttonHeight);
        Assets.drawCentered(g, Assets.selectString(isCleared ? GameData.WIN_STR : GameData.LOSE_STR), panelY + (buttonHeight - Assets.fontHeight(GameData.defaultFont)) / 2, 0, 0, 0, 0);
        Assets.setColor(g, 16777215);
        fillRectClipped(g, panelX, panelY + buttonHeight, dialogWidth, bodyHeight);
        Assets.drawCentered(g, Assets.selectString(GameData.RESULT_STR), panelY + buttonHeight + GameData.defaultFont.getHeight() + 10, 0, 0, 0, 0);
        Assets.drawCentered(g, "" + score, panelY + buttonHeight + (GameData.defaultFont.getHeight() + 10) * 2, 0, 0, 0, 0);
        Assets.setColor(g, 16776960);
        fillRectClipped(g, panelX, panelY + buttonHeight + bodyHeight, dialogWidth, buttonHeight);
    }

    /**
     * Synchronized, so a tick never interleaves with another synchronized call on this view. A
     * pending change is finished here, with the flags cleared after enterScreen so startMenu still
     * sees showLevelSelect. The new screen's handler only runs on the following tick.
     */
    public final synchronized void updateState()
    {
        if(skipUpdate || pendingChange != 0)
        {
            enterScreen();
            showLevelSelect = false;
            pendingChange = 0;
            skipUpdate = false;
        }
        else
        {
            byte nextScreen = 0;
            switch(screen)
            {
            case 1:
                nextScreen = handleSplashInput();
                break;

            case 2:
                nextScreen = handleMenuInput();
                break;

            case 3:
                nextScreen = handlePlayInput();
                break;

            case 5:
                nextScreen = handleAboutInput();
                break;

            case 6:
                nextScreen = preloadNextImage();
                break;
            }
            // leaveScreen runs while screen still names the old screen, so the matching resources
            // are released before the id changes. pendingChange then holds drawing off until
            // enterScreen.
            if(nextScreen != 0)
            {
                pendingChange = 1;
                leaveScreen();
                screen = nextScreen;
            }
        }
    }

    /**
     * Sets up whichever screen id is current. Keys are cleared afterwards so the press that left
     * the previous screen is not seen by the new one.
     */
    public final void enterScreen()
    {
        switch(screen)
        {
        case 1:
            startSplash();
            break;

        case 2:
            startMenu();
            break;

        case 3:
            startLevel();
            break;

        case 5:
            showAbout();
            break;

        case 6:
            startPreload();
            break;
        }
        GameCanvas.clearKeys();
    }

    /**
     * Releases the resources of the screen being left, then asks for a garbage collection. The
     * preload screen (6) has nothing to release.
     */
    public final void leaveScreen()
    {
        switch(screen)
        {
        case 1:
            GameCanvas.releaseSplash();
            break;

        case 2:
            releaseMainMenu();
            break;

        case 3:
            GameCanvas.exitStaticState();
            break;

        case 5:
            closeInfo();
            break;
        }
        System.gc();
    }

    /**
     * Starting and then ending a 7-step progress leaves no bar on screen. Resetting idleTime
     * restarts the three-second splash timer.
     */
    private static void resetSession()
    {
        GameCanvas.startProgress(7);
        GameCanvas.endProgress();
        GameCanvas.idleTime = 0;
        Draw.setHighlightColor(255, 0, 0);
    }

    /**
     * Loads the logo (8), background (20), image 11 and the softkey icons (13) used by the splash
     * steps, then places the background ball pair.
     */
    public final void startSplash()
    {
        resetSession();
        Assets.loadImage(8);
        Assets.loadImage(20);
        Assets.loadImage(11);
        Assets.loadImage(13);
        setupLevel();
    }

    /**
     * Builds the bouncing ball pair used behind the splash and menus. spawnSprite(1) also queues
     * its partner, and commitPending lists both at once. The camera is aligned while the ball sits
     * at the screen centre, and only then is the ball moved to the bottom centre and made the
     * pivot.
     */
    private void setupLevel()
    {
        ballFrameIds = defaultBallFrameIds;
        for(int i = 0; i < ballFrameIds.length; i++)
            Assets.loadImage(ballFrameIds[i]);

        createBalls();
        clearSprites();
        cameraMode = 0;
        Vehicle ball = spawnSprite(1);
        commitPending();
        // Screen pixels are converted to world units. With 176 px and 15000 units per pixel, x is
        // 1,320,000.
        ball.setAnchor(GameCanvas.screenWidth * GameData.unitsPerPixel / 2, GameCanvas.screenHeight * GameData.unitsPerPixel / 2);
        followX(ball);
        followY(ball);
        updateCamera();
        ball.setAnchor(GameCanvas.screenWidth * GameData.unitsPerPixel / 2, GameCanvas.screenHeight * GameData.unitsPerPixel - ball.getHeight());
        ball.setPivot(true);
    }

    /**
     * Creates the two ball vehicles with spawn ids 0 and 1 and links each as the other's partner.
     * Spawning, updateBall and findNearestCell all rely on this pair.
     */
    private void createBalls()
    {
        firstSprite = null;
        secondSprite = null;
        firstSprite = new Vehicle();
        firstSprite.setSpawnId(0);
        secondSprite = new Vehicle();
        secondSprite.setSpawnId(1);
        firstSprite.partner = secondSprite;
        secondSprite.partner = firstSprite;
    }

    /**
     * Queues every listed sprite for removal and applies the removals at once. It also drops any
     * insertions that were queued but not yet committed.
     */
    private void clearSprites()
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            queueRemoval((Vehicle)it.nextElement());
            fixedCount = 0;
            orderIndex = 0;
        }

        removePending();
        pendingSprites.removeAllElements();
    }

    /**
     * Removal is deferred to removePending, so callers can queue sprites while an Enumeration over
     * the list is in progress.
     */
    public final void queueRemoval(Vehicle vehicle)
    {
        removedSprites.addElement(vehicle);
    }

    /**
     * fixedCount marks the end of the layer-0 block and orderIndex the end of the layer-1 block.
     * New layer-0 sprites go to the front, layer 1 at the start of its block, layer 2 at the start
     * of its block, and layer 3 at the end. Painting follows list order, so layer 3 is drawn on
     * top.
     */
    private void commitPending()
    {
        // sprites are kept ordered by layer: 0 first, then 1, then 2, layer 3 last
        for(Enumeration it = pendingSprites.elements(); it.hasMoreElements();)
        {
            Vehicle vehicle;
            if((vehicle = (Vehicle)it.nextElement()).getLayer() == 0)
            {
                sprites.insertElementAt(vehicle, 0);
                fixedCount++;
                orderIndex++;
            }
            if(vehicle.getLayer() == 1)
            {
                sprites.insertElementAt(vehicle, fixedCount);
                orderIndex++;
            } else
            if(vehicle.getLayer() == 2)
                sprites.insertElementAt(vehicle, orderIndex);
            else
            if(vehicle.getLayer() == 3)
                sprites.addElement(vehicle);
            // Marking the vehicle listed makes queueSprite refuse to queue it again while it is in
            // the list.
            vehicle.markListed();
        }

        pendingSprites.removeAllElements();
    }

    /**
     * Only vehicles actually found and removed are marked unlisted, so they can be queued again
     * later. The pending list is emptied either way.
     */
    private void removePending()
    {
        for(Enumeration it = removedSprites.elements(); it.hasMoreElements();)
        {
            Vehicle vehicle = (Vehicle)it.nextElement();
            if(sprites.removeElement(vehicle))
                vehicle.markUnlisted();
        }

        removedSprites.removeAllElements();
    }

    /**
     * Centres on the target sprite first, if one is set, before the base class applies its camera
     * update.
     */
    protected final void updateCamera()
    {
        if(targetSprite != null)
        {
            followX(targetSprite);
            followY(targetSprite);
        }
        super.updateCamera();
    }

    /**
     * Rebuilds the localized menus and copies the language names. When languageReset is set, the
     * language menu opens first; otherwise the state stack is emptied and state 6 pushed. The main
     * menu or the level list is then chosen by showLevelSelect, which a game over sets. Music 24
     * starts if sound is on, and the background ball pair is placed again.
     */
    public final void startMenu()
    {
        buildMenus();
        subState = 0;
        languageMenu = new String[GameData.LANGUAGE_NAMES.length];
        for(int i = 0; i < GameData.LANGUAGE_NAMES.length; i++)
            languageMenu[i] = GameData.LANGUAGE_NAMES[i];

        if(GameData.languageReset)
        {
            openLanguageMenu();
            GameCanvas.pushState((byte)7);
        }
        if(!GameData.languageReset)
        {
            GameCanvas.showMenu(mainMenu, 0, false);
            GameCanvas.menuScreen = 0;
            // Pops once for each stack slot and then once more, clearing any states left by the
            // previous screen before state 6 is pushed.
            for(int i = 0; i < GameCanvas.stateStack.length; i++)
                GameCanvas.popState();

            GameCanvas.popState();
            GameCanvas.pushState((byte)6);
        }
        if(!showLevelSelect)
        {
            GameCanvas.showMenu(mainMenu, 0, false);
            GameCanvas.menuScreen = 0;
        } else
        {
            GameCanvas.menuScreen = 5;
            Draw.clearMenu();
            GameCanvas.showMenu(levelNames, 0, true);
        }
        GameCanvas.pushState((byte)6);
        if(GameData.soundOn)
        {
            Assets.loadSound(24);
            Assets.playSound(24, true);
            Assets.playSound(24, true);
        }
        Assets.loadImage(13);
        setupLevel();
    }

    /**
     * Menu screen 4 is the language list. The current language index is preselected so confirming
     * without moving keeps it.
     */
    public final void openLanguageMenu()
    {
        GameCanvas.menuScreen = 4;
        GameCanvas.showMenu(languageMenu, 5, false);
        Draw.setSelection(GameData.language);
    }

    /**
     * The order of these labels defines the indexes handleMainMenu handles: play 0, scores 1,
     * options 2, help 3, credits 4, quit 5.
     */
    private static String[] buildMenuLabels()
    {
        return new String[] {
            Assets.selectString(GameData.PLAY_CMD), Assets.selectString(GameData.SCORE_CMD), Assets.selectString(GameData.OPTIONS_CMD), Assets.selectString(GameData.HELP_CMD), Assets.selectString(GameData.CREDITS_CMD), Assets.selectString(GameData.QUIT_CMD)
        };
    }

    /**
     * Rebuilds every localized string list, so it must run again after a language change. In both
     * on/off menus, index 0 means inactive and 1 active, which the handlers test with
     * selectedIndex == 1.
     */
    public final void buildMenus()
    {
        String menuLabels[] = buildMenuLabels();
        mainMenu = new String[menuLabels.length];
        for(int i = 0; i < menuLabels.length; i++)
            mainMenu[i] = menuLabels[i];

        String optionLabels[] = {
            Assets.selectString(GameData.SOUND_CMD), Assets.selectString(GameData.VIBRATE_CMD), Assets.selectString(GameData.LANGUAGE_CMD)
        };
        optionsMenu = new String[optionLabels.length];
        for(int i = 0; i < optionLabels.length; i++)
            optionsMenu[i] = optionLabels[i];

        String soundLabels[] = {
            Assets.selectString(GameData.INACTIVE_STR), Assets.selectString(GameData.ACTIVE_STR)
        };
        soundMenu = new String[soundLabels.length];
        for(int i = 0; i < soundLabels.length; i++)
            soundMenu[i] = soundLabels[i];

        String vibrationLabels[] = {
            Assets.selectString(GameData.INACTIVE_STR), Assets.selectString(GameData.ACTIVE_STR)
        };
        vibrationMenu = new String[vibrationLabels.length];
        for(int i = 0; i < vibrationLabels.length; i++)
            vibrationMenu[i] = vibrationLabels[i];

        levelNames = new String[24];
        for(int i = 0; i < 24; i++)
            levelNames[i] = "< " + Assets.selectString(GameData.LEVEL_STR) + " " + (i + 1) + " >";

        highScoreLines = new String[5];
        String rankLabels[] = {
            Assets.selectString(GameData.RANK_LABEL_1), Assets.selectString(GameData.RANK_LABEL_2), Assets.selectString(GameData.RANK_LABEL_3)
        };
        highScoreLines[0] = Assets.selectString(GameData.SCORE_CMD);
        highScoreLines[1] = "";
        // High score lines hold the scores title, a blank line, then three ranks. Each score is
        // left-padded to six characters, so 1234 gets two spaces, and longer scores get none.
        for(int i = 0; i < 3; i++)
        {
            highScoreLines[i + 2] = rankLabels[i];
            String scoreStr = Integer.toString(GameData.savedScores[i]);
            int length = scoreStr.length();
            // pad so that the scores line up
            for(int j = 0; j < 6 - length; j++)
                highScoreLines[i + 2] += " ";

            highScoreLines[i + 2] += scoreStr;
        }

        // The unlock tip is wrapped 20 px narrower than the screen, to fit under the level list
        // title.
        tipLines = Draw.wrapText(Assets.selectString(GameData.LEVEL_UNLOCK_MSG), GameCanvas.screenWidth - 20, GameData.defaultFont);
    }

    /**
     * Progress runs over one step per image in IMAGE_ASSETS, plus one.
     */
    private static void startPreload()
    {
        GameCanvas.startProgress(GameData.IMAGE_ASSETS.length + 1);
    }

    private static void resetSessionState()
    {
        GameCanvas.endProgress();
    }

    /**
     * Resets the grid mapping, the state stack (leaving state 4) and all key masks, and recreates
     * the ball pair. Setting nextState to 1 makes the first updateGame call take its transition
     * branch and run the state-1 entry, which loads the level.
     */
    public final void startLevel()
    {
        resetSessionState();
        subState = 0;
        resetGrid();
        for(int i = 0; i < GameCanvas.stateStack.length; i++)
            GameCanvas.popState();

        GameCanvas.popState();
        GameCanvas.pushState((byte)4);
        GameCanvas.keysHeld = 0;
        GameCanvas.keysTriggered = 0;
        GameCanvas.keysPressed = 0;
        createBalls();
        state = 1;
        nextState = 1;
        stateEntering = true;
        updateGame();
    }

    /**
     * The offset is two screen widths in world units, rounded down to whole cells, and the origin
     * is that offset in cells. With 176 px and 15000 units per pixel, that is 5,280,000 rounded to
     * 5,130,000 and origin 19, so gridCol floors correctly down to −5,130,000.
     */
    private static void resetGrid()
    {
        gridOffsetX = (GameCanvas.toWorldUnits(GameCanvas.screenWidth) << 1) / 270000 * 270000;
        gridOffsetY = (GameCanvas.toWorldUnits(GameCanvas.screenHeight) << 1) / 270000 * 270000;
        gridOriginCol = gridOffsetX / 270000;
        gridOriginRow = gridOffsetY / 270000;
        cellWidth = GameCanvas.toScreenUnits(270000);
        cellHeight = GameCanvas.toScreenUnits(270000);
    }

    /**
     * Called once per play tick. A non-zero nextState switches state and flags entry. The entry
     * block runs once with the clock restarted; otherwise the per-tick branch runs and may set
     * nextState for the next call. The return value is the next screen id: 2 for the menus, or 0
     * to stay.
     */
    private byte updateGame()
    {
        if(nextState != 0)
        {
            // Leaving the tally restores the lives it spent on bonus points and unlocks the next
            // level number if it is further than before.
            if(state == 3)
            {
                lives = livesBackup;
                if(levelNumber + 1 > GameData.unlockedLevel)
                    GameData.unlockedLevel = (byte)(levelNumber + 1);
            }
            state = nextState;
            stateEntering = true;
            nextState = 0;
        }
        if(stateEntering)
        {
            GameCanvas.clearKeys();
            inputLocked = false;
            // Every timer below is measured from stateStart, so it is reset on each entry.
            stateStart = GameCanvas.currentTime;
            switch(state)
            {
            case 1:
                if(GameData.soundOn)
                {
                    Assets.stopSound();
                    Assets.unloadSound(22);
                }
                GameCanvas.pushState((byte)1);
                inputLocked = true;
                // When levelIndex has run past the end of the current set and the set index is
                // below 3, play moves to the first level of the next set.
                if(currentSet < 3 && levelIndex >= GameData.levelSets[currentSet].length)
                {
                    currentSet++;
                    levelIndex = 0;
                }
                levelNumber = GameData.levelSets[currentSet][levelIndex];
                loadStage(levelNumber);
                // One tick is run so the newly spawned sprites are committed and visible before
                // the intro is drawn.
                tickPlay();
                break;

            case 2:
                GameCanvas.popState();
                GameCanvas.pushState((byte)4);
                timeLeft = levelTime;
                // On entering play, the timer is refilled and the camera switches to mode 2.
                // loadStage had set mode 0 for the intro.
                cameraMode = 2;
                break;

            case 3:
                if(GameData.soundOn)
                {
                    Assets.loadSound(22);
                    Assets.playSound(22, false);
                }
                if(GameData.soundOn)
                {
                    Assets.loadSound(22);
                    Assets.playSound(22, false);
                }
                GameCanvas.pushState((byte)1);
                inputLocked = true;
                gainedPoints = 0;
                bonusPoints = 0;
                resultReady = false;
                // The current lives are saved because the tally spends them for bonus points. The
                // transition out of state 3 restores them.
                livesBackup = lives;
                break;

            case 4:
                // Time-out costs 300 points. Outside the last set, the score is then zeroed and
                // the set restarts from its first level.
                if(currentSet >= GameData.levelSets.length - 1)
                    score -= 300;
                else
                {
                    score -= 300;
                    score = 0;
                    levelIndex = 0;
                }
                levelNumber = GameData.levelSets[currentSet][levelIndex];
                resultReady = false;
                break;

            case 5:
                unloadAllImages();
                Assets.loadImage(13);
                GameCanvas.pushState((byte)7);
                if(GameData.soundOn)
                {
                    Assets.loadSound(21);
                    Assets.playSound(21, false);
                }
                if(GameData.soundOn)
                {
                    Assets.loadSound(21);
                    Assets.playSound(21, false);
                }
                // Before the win jingle, all images are unloaded except the softkey icons, and the
                // final score is recorded into the high score table and saved.
                savedScore = score;
                saveScores();
                break;

            case 6:
                // Game over pops the play state first, then unloads images, plays its jingle and
                // records the score just like a win.
                GameCanvas.popState();
                unloadAllImages();
                Assets.loadImage(13);
                GameCanvas.pushState((byte)7);
                if(GameData.soundOn)
                {
                    Assets.loadSound(23);
                    Assets.playSound(23, false);
                }
                if(GameData.soundOn)
                {
                    Assets.loadSound(23);
                    Assets.playSound(23, false);
                }
                savedScore = score;
                saveScores();
                break;
            }
            stateEntering = false;
        } else
        {
            nextState = 0;
            switch(state)
            {
            case 1:
                tickPlay();
                // The intro lasts 2800 ms: 2000 ms of caption and 800 ms of opening transition.
                // The state pushed on entry is popped when play begins.
                if(GameCanvas.currentTime > stateStart + 2800L)
                {
                    nextState = 2;
                    GameCanvas.popState();
                }
                break;

            case 2:
                GameCanvas.cameraSpeed = 400;
                tickPlay();
                // Checks run in priority order: cleared level, lost lives, then time-out. A
                // cleared level waits until hitSprite is null before the tally starts.
                if(isLevelDone())
                {
                    if(hitSprite == null)
                        nextState = 3;
                    break;
                }
                if(lives <= 0)
                {
                    nextState = 6;
                    break;
                }
                if(timeLeft <= 0L)
                {
                    // A time-out leads to the time-out state only in the last two sets. Elsewhere
                    // it is an immediate game over with lives set to 0.
                    if(currentSet >= GameData.levelSets.length - 2)
                    {
                        nextState = 4;
                        break;
                    }
                    lives = 0;
                    nextState = 6;
                    break;
                }
                // The clock only runs while timerRunning is true. loadStage clears it, and
                // updateSprites clamps timeLeft at 0.
                if(timerRunning)
                    timeLeft -= GameCanvas.frameDelta;
                break;

            case 3:
                inputLocked = true;
                try
                {
                    // The extra 50 ms pause per tick slows the tally. handlePlayInput also sleeps
                    // 50 ms in this state.
                    Thread.sleep(50L);
                }
                catch(Exception e) { }
                if(!resultReady)
                {
                    if(GameCanvas.currentTime >= stateStart + 400L)
                        resultReady = true;
                } else
                if(timeLeft > 0L)
                {
                    // remaining time is converted into points
                    long step;
                    // Each tick converts ten frames of time, capped at what is left. Points are
                    // step×300/levelTime, so a full timer is worth at most 300 points. With
                    // levelTime 30000 and a 50 ms frame, the step is 500 ms and worth 5 points,
                    // and 10000 ms left pays 100 points over 20 ticks.
                    if((step = GameCanvas.frameDelta * 10) > timeLeft)
                        step = timeLeft;
                    long points = step * 10L * 30L / levelTime;
                    gainedPoints = (int)(gainedPoints + points);
                    score = (int)(score + points);
                    timeLeft -= step;
                    if(timeLeft <= 0L)
                        stateStart = GameCanvas.currentTime;
                } else
                if(lives > 0)
                {
                    // each remaining life is worth 100 points
                    if(GameCanvas.currentTime > stateStart + 1000L)
                    {
                        // Restarting the clock makes the next life wait another full second.
                        stateStart = GameCanvas.currentTime;
                        bonusPoints += 100;
                        score += 100;
                        lives--;
                    }
                } else
                if(GameCanvas.currentTime > stateStart + 1000L)
                {
                    // After a one-second pause with no time or lives left, play moves to the next
                    // level in the set, or to the win state if the set is finished.
                    levelIndex++;
                    if(levelIndex >= GameData.levelSets[currentSet].length)
                    {
                        nextState = 5;
                    } else
                    {
                        GameCanvas.popState();
                        nextState = 1;
                    }
                }
                // savedScore tracks the running total on every tally tick.
                savedScore = score;
                break;

            case 4:
                if(!resultReady)
                {
                    if(GameCanvas.currentTime >= stateStart + 400L)
                        resultReady = true;
                    break;
                }
                // Four seconds after a time-out, one life is taken. The level restarts, or the
                // game ends if none are left.
                if(GameCanvas.currentTime > stateStart + 4000L)
                {
                    lives--;
                    if(lives == 0)
                    {
                        nextState = 6;
                        break;
                    }
                    nextState = 1;
                }
                break;

            case 5:
                // The win screen waits at least one second and then needs key bit 0x20 before
                // returning to the menus.
                if(GameCanvas.currentTime > stateStart + 1000L && (GameCanvas.keysPressed & 0x20) != 0)
                {
                    if(GameData.soundOn)
                    {
                        Assets.stopSound();
                        Assets.unloadSound(21);
                    }
                    return 2;
                }
                break;

            case 6:
                // Game over makes the menus reopen on the level list. gameOverExit tells that list
                // to pop the extra state pushed on entry here.
                showLevelSelect = true;
                GameCanvas.menuScreen = 5;
                if(GameCanvas.currentTime > stateStart + 1000L && (GameCanvas.keysPressed & 0x20) != 0)
                {
                    if(GameData.soundOn)
                    {
                        Assets.stopSound();
                        Assets.unloadSound(23);
                    }
                    gameOverExit = true;
                    return 2;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Clears sprites and the hit and remaining counters, spawns the level's sprites and refills
     * the timer to the new levelTime. The timer stays stopped and the camera in mode 0 for the
     * intro.
     */
    private void loadStage(int stageIndex)
    {
        GameCanvas.keysHeld = 0;
        hitSprite = null;
        remaining = 0;
        levelNumber = stageIndex;
        clearSprites();
        loadLevelSprites(stageIndex);
        timeLeft = levelTime;
        gainedPoints = 0;
        bonusPoints = 0;
        updateCamera();
        timerRunning = false;
        cameraMode = 0;
    }

    /**
     * Points the grid at the level's layout, copies its spin speed into Vehicle's current and base
     * speeds, and converts its time from seconds to ms (45 becomes 45000). Each listed sprite is
     * then spawned and anchored.
     */
    private static void loadLevelSprites(int stageIndex)
    {
        levelGrid = levelGrids[stageIndex];
        Vehicle.rotationSpeed = levelSpinSpeeds[stageIndex];
        Vehicle.baseRotationSpeed = Vehicle.rotationSpeed;
        levelTime = levelTimes[stageIndex] * 1000L;
        for(int i = 0; i < levelSpriteCount(stageIndex); i++)
            ((GameView)GameCanvas.instance).spawnSprite(levelSpriteId(stageIndex, i)).setAnchor(levelSpriteX(stageIndex, i), levelSpriteY(stageIndex, i));

    }

    /**
     * Each level entry is laid out as [x, y, spawn id]. These accessors read that layout.
     */
    private static int levelSpriteCount(int stageIndex)
    {
        return levelSprites[stageIndex].length;
    }

    private static int levelSpriteId(int stageIndex, int spriteIndex)
    {
        return levelSprites[stageIndex][spriteIndex][2];
    }

    private static int levelSpriteY(int stageIndex, int spriteIndex)
    {
        return levelSprites[stageIndex][spriteIndex][1];
    }

    private static int levelSpriteX(int stageIndex, int spriteIndex)
    {
        return levelSprites[stageIndex][spriteIndex][0];
    }

    /**
     * Returns false without queuing when the vehicle is already in the sprite list.
     */
    private boolean queueSprite(Vehicle vehicle)
    {
        if(vehicle.isListed())
        {
            return false;
        } else
        {
            pendingSprites.addElement(vehicle);
            return true;
        }
    }

    /**
     * Ids 0 and 1 return the shared balls and queue the other ball with pivot cleared. Other ids
     * create a new vehicle. A vehicle of category 5 makes the second ball the pivot. Everything
     * queued here is listed at the next commitPending.
     */
    private Vehicle spawnSprite(int spawnId)
    {
        Vehicle sprite;
        switch(spawnId)
        {
        case 0:
            sprite = firstSprite;
            secondSprite.setPivot(false);
            queueSprite(secondSprite);
            break;

        case 1:
            firstSprite.setPivot(false);
            sprite = secondSprite;
            queueSprite(firstSprite);
            break;

        default:
            (sprite = new Vehicle()).setSpawnId(spawnId);
            break;
        }
        if(sprite != null && sprite.category == 5)
        {
            secondSprite.isPivot = true;
            firstSprite.isPivot = false;
            secondSprite.setPivot(true);
            queueSprite(secondSprite);
            queueSprite(firstSprite);
        }
        queueSprite(sprite);
        return sprite;
    }

    /**
     * Visibility is refreshed first: category 1 sprites are always visible, others only when
     * on-screen. Pending lists are applied next, then physics, collisions, movement and the
     * camera, in that order. The result is always 0.
     */
    private byte tickPlay()
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite = (Vehicle)it.nextElement();
            sprite.visible = sprite.category == 1 || !sprite.isOffscreen();
        }

        commitPending();
        removePending();
        updateSprites(GameCanvas.currentTime, GameCanvas.frameDelta);
        collideSprites(GameCanvas.currentTime, GameCanvas.frameDelta);
        moveSprites(GameCanvas.currentTime, GameCanvas.frameDelta);
        updateCamera();
        return 0;
    }

    /**
     * Only visible balls advance their position here. Other sprites are driven by updatePhysics
     * alone.
     */
    private void moveSprites(long time, long delta)
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite;
            if((sprite = (Vehicle)it.nextElement()).visible && sprite.isBall())
                sprite.step(time, delta);
        }

    }

    /**
     * Every mover, visible or not, is tested against each visible other sprite. When both are
     * movers the pair is visited from both sides, so their onHit calls can run twice in one tick.
     */
    private void collideSprites(long time, long delta)
    {
        for(Enumeration e1 = sprites.elements(); e1.hasMoreElements();)
        {
            Vehicle sprite;
            if((sprite = (Vehicle)e1.nextElement()).isMover())
            {
                for(Enumeration e2 = sprites.elements(); e2.hasMoreElements();)
                {
                    Vehicle other;
                    if((other = (Vehicle)e2.nextElement()).visible && sprite != other && sprite.canInteract(other) && sprite.collidesWith(other))
                    {
                        // Each solid side gets its own onHit, so the moving and the hit sprite
                        // react independently.
                        if(sprite.isSolid())
                            sprite.onHit(other, time, delta);
                        if(other.isSolid())
                            other.onHit(sprite, time, delta);
                    }
                }

            }
        }

    }

    /**
     * Unloads every image cache slot, loaded or not.
     */
    private static void unloadAllImages()
    {
        for(int i = 0; i < GameData.cachedImages.length; i++)
            Assets.unloadImage(i);

    }

    /**
     * Tries the slots from the top and stops at the first insertion. With scores [500, 300, 100]
     * and 400, slot 1 takes it and the table becomes [500, 400, 300]. The settings are saved
     * either way.
     */
    private void saveScores()
    {
        for(int i = 0; i < 3 && !insertScore(i, savedScore); i++);
        Assets.saveSettings();
    }

    /**
     * Only a strictly higher score displaces an entry, so ties keep the older one. Lower entries
     * shift down and the last one is dropped.
     */
    private static boolean insertScore(int slotIndex, int score)
    {
        if(score > GameData.savedScores[slotIndex])
        {
            for(int i = 2; i > slotIndex; i--)
                GameData.savedScores[i] = GameData.savedScores[i - 1];

            GameData.savedScores[slotIndex] = score;
            return true;
        }
        return false;
    }

    /**
     * Animates the splash and menu ball pair. The ball that is not the pivot is checked with
     * findCell; when a negative index is returned the method stops, otherwise that ball bounces
     * and the pivot ball ticks.
     */
    private void updateBall()
    {
        updateSprites(GameCanvas.currentTime, GameCanvas.frameDelta);
        Vehicle other;
        int tileIndex;
        if(secondSprite.isPivot)
        {
            if((tileIndex = findCell(firstSprite, false)) < 0)
                return;
            firstSprite.bounceOff(tileIndex, GameCanvas.frameDelta, 0, 0, true);
            other = secondSprite;
        } else
        {
            if((tileIndex = findCell(secondSprite, false)) < 0)
                return;
            secondSprite.bounceOff(tileIndex, GameCanvas.frameDelta, 0, 0, true);
            other = firstSprite;
        }
        other.tick(GameCanvas.currentTime);
    }

    /**
     * Off the play screen there is no grid. Returning −1 means the vehicle is wholly inside a 10
     * px inset of the screen, and tile 0 means it has crossed that inset, which makes updateBall
     * bounce it.
     */
    public final int findCell(Vehicle vehicle, boolean update)
    {
        if(screen != 3)
        {
            // outside the game a sprite only counts while it is inside the screen margins
            if(screenX(vehicle.getLeft()) >= edgeMargin && screenX(vehicle.getRight()) <= GameCanvas.screenWidth - edgeMargin && screenY(vehicle.getTop()) >= edgeMargin && screenY(vehicle.getBottom()) <= GameCanvas.screenHeight - edgeMargin)
                return -1;
            return 0;
        }
        return findNearestCell(vehicle, update);
    }

    /**
     * Scans every cell overlapped by the vehicle's bounds and returns the impassable tile whose
     * centre is nearest the vehicle's position, or −1 if there is none. The distance is squared in
     * long arithmetic and divided by 1000. Ties favour later cells because of the <= comparison.
     */
    public static int findNearestCell(Vehicle vehicle, boolean update)
    {
        int startCol = gridCol(vehicle.getLeft());
        int endCol = gridCol(vehicle.getRight());
        int startRow = gridRow(vehicle.getTop());
        int endRow = gridRow(vehicle.getBottom());
        int bestTileIndex = -1;
        // Resetting the sentinel lets the final check tell whether any impassable cell was found.
        nearestDistance = 999999999L;
        if(update)
        {
            cellsAdjacent = false;
            rowsAdjacent = false;
        }
        int previousCol = -1000;
        int previousRow = -1000;
        for(int col = startCol; col <= endCol; col++)
        {
            for(int row = startRow; row <= endRow; row++)
            {
                int tileIndex = gridAt(col, row);
                // trackIndex takes the first cell seen when unset, and afterwards any cell whose
                // tile is marked preferred.
                if(vehicle.trackIndex == -1 || tilePreferred[tileIndex] != 0)
                    vehicle.trackIndex = tileIndex;
                if(tilePassable[tileIndex] == 0)
                {
                    if(update)
                    {
                        // In the scan order, with rows inner, a shared column means two impassable
                        // cells stacked vertically. A shared row sets both adjacency flags.
                        if(col == previousCol)
                            cellsAdjacent = true;
                        if(row == previousRow)
                        {
                            cellsAdjacent = true;
                            rowsAdjacent = true;
                        }
                        previousCol = col;
                        previousRow = row;
                    }
                    // Both sides are shifted by two cells, which cancels out, so dx is x −
                    // (col×270000 + 135000), the offset from the cell's centre. For x = 400000 and
                    // col 1, dx is −5000.
                    long dx = vehicle.getX() + 540000 - ((col + 2) * 270000 + 135000);
                    long dy = vehicle.getY() + 540000 - ((row + 2) * 270000 + 135000);
                    long dist;
                    if((dist = (dx * dx + dy * dy) / 1000L) <= nearestDistance)
                    {
                        nearestDistance = dist;
                        if(update)
                        {
                            nearestCol = col;
                            nearestRow = row;
                        }
                        bestTileIndex = tileIndex;
                    }
                }
            }

        }

        // For a fast vehicle, a hit is reported only when the distance has not shrunk since the
        // last report. After 50 and then 40, the second call returns −1 and resets lastDistance to
        // 0, so the next call reports whatever it finds.
        if(!Vehicle.isSlowerThanBase() && Vehicle.isFast() && nearestDistance != 999999999L && !Vehicle.isStill())
        {
            long distance;
            if(lastDistance <= nearestDistance)
            {
                distance = nearestDistance;
            } else
            {
                bestTileIndex = -1;
                distance = 0L;
            }
            lastDistance = distance;
        }
        return bestTileIndex;
    }

    /**
     * timeLeft is clamped at 0 first, so the timer bar and the tally never see a negative value.
     * Only visible sprites run physics.
     */
    private void updateSprites(long time, long delta)
    {
        timeLeft = timeLeft > 0L ? timeLeft : 0L;
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite;
            if((sprite = (Vehicle)it.nextElement()).visible)
                sprite.updatePhysics(time, delta);
        }

    }

    /**
     * True only on the play screen once no counted targets remain.
     */
    public final boolean isLevelDone()
    {
        if(screen == 3 && remaining <= 0)
            return true;
        return false;
    }

    /**
     * Wraps the fixed credits text to the view width and shows it on the about screen, pushing
     * state 5.
     */
    public final void showAbout()
    {
        GameCanvas.showText(Draw.wrapText("\u041e\u0431 \u0438\u0433\u0440\u0435:=\u043f\u0435\u0440\u0435\u0432\u0451\u043b \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439=Quiet Lark=\u0441\u0430\u0439\u0442 games.example=\u0417\u0430\u0445\u043e\u0434\u0438\u0442\u0435 \u043d\u0430 \u0444\u043e\u0440\u0443\u043c,=\u0442\u0430\u043c \u0432\u0441\u0435\u0433\u0434\u0430 \u043d\u043e\u0432\u044b\u0435 \u0438\u0433\u0440\u044b.==\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u0438\u0433\u0440\u044b:=Northwind Games=\u0438=Bluefin Studio==\u041a\u043e\u043c\u0430\u043d\u0434\u0430 Bluefin Studio==\u0425\u0443\u0434\u043e\u0436\u043d\u0438\u043a=Marc Dulac==\u0414\u0438\u0437\u0430\u0439\u043d\u0435\u0440=Henri Morel==\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0441\u0442\u044b=Paul Girard=Luc Bernard=Kevin Lin=Eric Wang=Tony Hsu=Leo Tang==\u0413\u0440\u0430\u0444\u0438\u043a\u0430=Claire Rousseau==\u0422\u0435\u0441\u0442=Remi Faure=Li Ming=Jules Lambert==\u041a\u043e\u043c\u0430\u043d\u0434\u0430 Northwind Games==\u0418\u0434\u0435\u044f \u0438\u0433\u0440\u044b=Yves Perrin==\u0414\u0438\u0437\u0430\u043d \u0443\u0440\u043e\u0432\u043d\u0435\u0439=Hugo Mercier==\u0417\u0432\u0443\u043a=Tin Bell Audio",
                GameCanvas.viewWidth, GameData.defaultFont));
        GameCanvas.pushState((byte)5);
    }

    /**
     * Runs splash steps 0 to 3 and returns 2 once splashStep reaches 4. Step 2 is reached only
     * when a language is needed; otherwise it is skipped. Step 3 waits for an explicit sound
     * answer, while the other steps advance after three seconds or on any key.
     */
    public final byte handleSplashInput()
    {
        updateBall();
        boolean menuChangeRequested = false;
        if(splashStep == 2)
        {
            menuChangeRequested = handleLanguageInput();
        } else
        {
            if(splashStep == 3)
            {
                Draw.updateText(GameCanvas.keysPressed, GameCanvas.frameDelta);
                if((GameCanvas.keysPressed & 0x30) != 0 || (GameCanvas.keysPressed & 0x40) != 0)
                {
                    // Key bits 0x30 answer yes and 0x40 answers no. If both are pressed, sound is
                    // turned on.
                    boolean soundChoice = (GameCanvas.keysPressed & 0x30) != 0;
                    GameCanvas.popState();
                    GameData.soundOn = soundChoice;
                    Draw.clearText();
                    menuChangeRequested = true;
                }
            }
            // splash screens advance on a key press or after three seconds
            GameCanvas.idleTime += GameCanvas.frameDelta;
            if(GameCanvas.idleTime >= 3000 || GameCanvas.keysPressed != 0)
            {
                GameCanvas.idleTime = 0;
                // At the sound prompt, the idle timer and stray keys cannot advance the step. Only
                // the answer handled above can.
                if(splashStep != 3)
                    menuChangeRequested = true;
            }
        }
        if(menuChangeRequested)
        {
            splashStep++;
            if(splashStep == 2 && GameData.languageReset)
            {
                GameCanvas.showMenu(GameData.LANGUAGE_NAMES, 0, false);
                GameCanvas.popState();
                GameCanvas.pushState((byte)7);
            } else
            if(splashStep == 2)
                splashStep++;
            if(splashStep == 3)
            {
                GameCanvas.showText(Draw.wrapText(Assets.selectString(GameData.SOUND_CMD), GameCanvas.viewWidth, GameData.defaultFont));
                GameCanvas.popState();
                GameCanvas.pushState((byte)2);
                return 0;
            }
            if(splashStep >= 4)
                return 2;
        }
        return 0;
    }

    /**
     * Handles the quit prompt (subState 1), the help text (subState 2), and otherwise the active
     * menu screen 0 to 6. It returns a screen id to leave the menus, or 0.
     */
    public final byte handleMenuInput()
    {
        updateBall();
        boolean done = false;
        switch(subState)
        {
        case 1:
            Draw.updateText(GameCanvas.keysPressed, GameCanvas.frameDelta);
            // In the quit prompt, key bits 0x20 and 0x10 quit the midlet and 0x40 dismisses the
            // prompt.
            if((GameCanvas.keysPressed & 0x20) == 0 && (GameCanvas.keysPressed & 0x10) == 0)
            {
                if((GameCanvas.keysPressed & 0x40) != 0)
                {
                    Draw.clearText();
                    subState = 0;
                }
                break;
            }
            GameCanvas.midlet.quit();
            break;

        case 2:
            Draw.updateText(GameCanvas.keysPressed, GameCanvas.frameDelta);
            if((GameCanvas.keysPressed & 0x40) == 0 && (GameCanvas.keysPressed & 0x10) == 0)
                break;
            GameCanvas.popState();
            GameCanvas.pushState((byte)6);
            Draw.clearText();
            subState = 0;
            break;

        default:
            int selectedIndex = Draw.updateMenu(GameCanvas.keysPressed, GameCanvas.frameDelta);
            switch(GameCanvas.menuScreen)
            {
            case 0:
                Draw.setSpacing(200, 0);
                // On the main menu, the state stack is rebuilt to state 6 alone on every tick.
                // Pressing 0x40 moves the highlight to the last item, quit.
                for(int i = 0; i < GameCanvas.stateStack.length; i++)
                    GameCanvas.popState();

                GameCanvas.popState();
                GameCanvas.pushState((byte)6);
                if((GameCanvas.keysPressed & 0x40) != 0)
                {
                    Draw.setSelection(mainMenu.length - 1);
                    break;
                }
                byte menuId;
                if((menuId = handleMainMenu(selectedIndex)) >= 0)
                    return menuId;
                break;

            // Options: 0x40 returns to the main menu. Items 0, 1 and 2 open the sound, vibration
            // and language choices.
            case 1:
                if((GameCanvas.keysPressed & 0x40) != 0)
                {
                    GameCanvas.popState();
                    GameCanvas.menuScreen = 0;
                    Draw.clearMenu();
                    GameCanvas.showMenu(mainMenu, 0, false);
                    break;
                }
                switch(selectedIndex)
                {
                case 0:
                    GameCanvas.menuScreen = 2;
                    Draw.clearMenu();
                    GameCanvas.showMenu(soundMenu, 0, false);
                    Draw.setSelection(GameData.soundOn ? 1 : 0);
                    GameCanvas.pushState((byte)2);
                    break;

                case 1:
                    GameCanvas.menuScreen = 3;
                    Draw.clearMenu();
                    GameCanvas.showMenu(vibrationMenu, 0, false);
                    Draw.setSelection(GameData.vibrationOn ? 1 : 0);
                    GameCanvas.pushState((byte)2);
                    break;

                case 2:
                    openLanguageMenu();
                    GameCanvas.pushState((byte)3);
                    break;
                }
                break;

            // Saves the sound choice. Turning sound on loads music 24 if it is not loaded yet and
            // starts it; off stops playback. Back or a choice then returns to the options menu.
            case 2:
                if((GameCanvas.keysPressed & 0x40) != 0)
                    done = true;
                else
                if(selectedIndex != -1)
                {
                    done = true;
                    GameData.soundOn = selectedIndex == 1;
                    Assets.saveSettings();
                    if(GameData.soundOn)
                    {
                        if(GameData.soundData[24] == null)
                            Assets.loadSound(24);
                        Assets.playSound(24, true);
                        Assets.playSound(24, true);
                    } else
                    {
                        Assets.stopSound();
                    }
                }
                if(done)
                {
                    GameCanvas.popState();
                    GameCanvas.popState();
                    GameCanvas.pushState((byte)6);
                    Draw.clearMenu();
                    GameCanvas.showMenu(optionsMenu, 0, false);
                    GameCanvas.menuScreen = 1;
                }
                break;

            case 3:
                if((GameCanvas.keysPressed & 0x40) != 0)
                    done = true;
                else
                if(selectedIndex != -1)
                {
                    done = true;
                    GameData.vibrationOn = selectedIndex == 1;
                    // Switching vibration on gives 500 ms of vibration as feedback before the
                    // setting is saved.
                    if(GameData.vibrationOn)
                        Assets.vibrate(500);
                    else
                        Assets.stopVibrate();
                    Assets.saveSettings();
                }
                if(done)
                {
                    GameCanvas.popState();
                    GameCanvas.popState();
                    GameCanvas.pushState((byte)6);
                    Draw.clearMenu();
                    GameCanvas.showMenu(optionsMenu, 0, false);
                    GameCanvas.menuScreen = 1;
                }
                break;

            case 4:
                // While a first language is being chosen, back is ignored so a choice must be
                // made. A choice saves the settings and rebuilds every localized menu.
                if(!GameData.languageReset && (GameCanvas.keysPressed & 0x40) != 0)
                    done = true;
                else
                if(selectedIndex != -1)
                {
                    done = true;
                    GameData.language = (byte)selectedIndex;
                    Assets.saveSettings();
                    reloadMenus();
                }
                if(done)
                {
                    GameCanvas.popState();
                    Draw.clearMenu();
                    // A first-time choice continues to the main menu. Otherwise the options menu
                    // reopens with the language item, index 2, highlighted.
                    if(!GameData.languageReset)
                    {
                        GameCanvas.showMenu(optionsMenu, 0, false);
                        Draw.setSelection(2);
                        GameCanvas.menuScreen = 1;
                    } else
                    {
                        GameData.languageReset = false;
                        GameCanvas.showMenu(mainMenu, 0, false);
                        GameCanvas.menuScreen = 0;
                        GameCanvas.pushState((byte)6);
                    }
                }
                break;

            case 5:
                if((GameCanvas.keysPressed & 0x40) != 0)
                {
                    GameCanvas.popState();
                    GameCanvas.pushState((byte)6);
                    Draw.clearMenu();
                    GameCanvas.showMenu(mainMenu, 0, false);
                    Draw.setSelection(0);
                    gameOverExit = false;
                    GameCanvas.menuScreen = 0;
                    break;
                }
                // only levels already reached can be started
                if(selectedIndex != -1 && selectedIndex <= GameData.unlockedLevel)
                {
                    // Coming from a game over, one extra state is popped to undo the push made
                    // when the game-over state began. The chosen level then starts through the
                    // preload screen.
                    if(gameOverExit)
                    {
                        gameOverExit = false;
                        GameCanvas.popState();
                    }
                    GameCanvas.popState();
                    GameCanvas.pushState((byte)1);
                    setStage(selectedIndex);
                    return 6;
                }
                break;

            case 6:
                if((GameCanvas.keysPressed & 0x40) != 0)
                {
                    GameCanvas.popState();
                    GameCanvas.pushState((byte)6);
                    Draw.clearMenu();
                    GameCanvas.showMenu(mainMenu, 0, false);
                    GameCanvas.menuScreen = 0;
                    break;
                }
                // The high score list keeps its selection on the first line.
                Draw.setSelection(0);
                break;
            }
            break;
        }
        return 0;
    }

    /**
     * Returns a screen id only for credits (5). Other items open a sub-menu, the help text or the
     * quit prompt, and return −1 so the caller stays.
     */
    private byte handleMainMenu(int menuIndex)
    {
        switch(menuIndex)
        {
        case 0:
            GameCanvas.menuScreen = 5;
            Draw.clearMenu();
            GameCanvas.showMenu(levelNames, 0, true);
            return -1;

        case 1:
            GameCanvas.menuScreen = 6;
            Draw.clearMenu();
            GameCanvas.showMenu(highScoreLines, 0, false);
            GameCanvas.pushState((byte)5);
            return -1;

        case 2:
            GameCanvas.menuScreen = 1;
            Draw.clearMenu();
            GameCanvas.showMenu(optionsMenu, 0, false);
            return -1;

        case 3:
            String helpLines[] = Draw.wrapText(Assets.selectString(GameData.HELP_BODY), GameCanvas.viewWidth, GameData.defaultFont);
            subState = 2;
            GameCanvas.showText(helpLines);
            Draw.setSpacing(5, 5);
            Draw.setTextColor(255, 255, 255);
            Draw.setShadeColor(100, 100, 100);
            GameCanvas.pushState((byte)5);
            return -1;

        case 4:
            return 5;

        case 5:
            String confirmQuitLines[] = Draw.wrapText(Assets.selectString(GameData.QUIT_BODY), GameCanvas.viewWidth, GameData.defaultFont);
            subState = 1;
            GameCanvas.showText(confirmQuitLines);
            GameCanvas.pushState((byte)2);
            return -1;
        }
        return -1;
    }

    /**
     * Starts a new run on set 4 at the chosen level, with score 0 and three lives.
     */
    private void setStage(int loadIndex)
    {
        currentSet = 4;
        score = 0;
        savedScore = 0;
        levelIndex = loadIndex;
        levelNumber = loadIndex;
        lives = 3;
    }

    /**
     * Loads the image at the current progress index. Once progress has reached the image count,
     * the pushed state is popped and play (screen 3) begins.
     */
    private static byte preloadNextImage()
    {
        Assets.loadImage(GameData.IMAGE_ASSETS[GameCanvas.progress]);
        if(GameCanvas.progress >= GameData.IMAGE_ASSETS.length)
        {
            GameCanvas.popState();
            return 3;
        } else
        {
            return 0;
        }
    }

    /**
     * While the quit prompt is open (subState 1), updateGame is not called, so the game is frozen.
     * Quitting saves the scores, loads level 0's data and returns to the menus; back resumes play.
     */
    public final byte handlePlayInput()
    {
        if(subState == 1)
        {
            Draw.updateText(GameCanvas.keysPressed, GameCanvas.frameDelta);
            if((GameCanvas.keysPressed & 0x20) == 0 && (GameCanvas.keysPressed & 0x10) == 0)
            {
                if((GameCanvas.keysPressed & 0x40) != 0)
                {
                    GameCanvas.popState();
                    GameCanvas.pushState((byte)4);
                    Draw.clearText();
                    subState = 0;
                }
                return 0;
            }
            GameCanvas.popState();
            Draw.clearText();
            saveScores();
            loadLevelSprites(0);
            Vehicle.boostPending = true;
            return 2;
        }
        if(state != 1 && state != 3)
        {
            // Back opens the quit prompt except during the intro, the tally and the two end
            // screens.
            if((GameCanvas.keysPressed & 0x40) != 0 && state != 6 && state != 5)
            {
                String pauseLines[] = Draw.wrapText(buildQuitText(), GameCanvas.viewWidth, GameData.defaultFont);
                subState = 1;
                GameCanvas.showText(pauseLines);
                GameCanvas.popState();
                GameCanvas.pushState((byte)2);
            }
        } else
        if(state == 3)
        {
            try
            {
                Thread.sleep(50L);
            }
            catch(Exception e) { }
        }
        // The level state machine runs on every tick not taken by the prompt, and its return value
        // becomes the screen change.
        return updateGame();
    }

    private String buildQuitText()
    {
        // The menu text gets two trailing spaces before wrapping.
        return Assets.selectString(GameData.MENU_BODY) + "  ";
    }

    /**
     * Key bits 0x40 and 0x10 leave the about screen and restore the menu line spacing.
     */
    public final byte handleAboutInput()
    {
        Draw.updateText(GameCanvas.keysPressed, GameCanvas.frameDelta);
        if((GameCanvas.keysPressed & 0x40) == 0 && (GameCanvas.keysPressed & 0x10) == 0)
            return 0;
        Draw.setSpacing(200, 0);
        return 2;
    }

    /**
     * Keeps livesBackup equal to lives, so restoring lives after a tally does not undo a life lost
     * during play.
     */
    public final void loseLife()
    {
        lives--;
        livesBackup = lives;
    }

    public final void addLives(int count)
    {
        lives += count;
        livesBackup = lives;
    }

    public final void addScore(int points)
    {
        score += points;
    }

    /**
     * Adds levelTime/timeDivisor, capped at the full time, so 30000/4 adds 7500 ms. A divisor of 0
     * throws ArithmeticException.
     */
    public final void addTime(int timeDivisor)
    {
        timeLeft += levelTime / timeDivisor;
        if(timeLeft > levelTime)
            timeLeft = levelTime;
    }

    /**
     * Only vehicles of level 1 or lower count toward clearing. The last one is kept in hitSprite,
     * which the play state waits on before the tally.
     */
    public final void onSpriteHit(Vehicle vehicle)
    {
        if(vehicle.level <= 1)
        {
            remaining--;
            hitSprite = vehicle;
        }
    }

    public final Vehicle getTargetSprite()
    {
        return targetSprite;
    }

    public final void setTargetSprite(Vehicle vehicle)
    {
        targetSprite = vehicle;
    }

    /**
     * Maps a time mod to a value using Vehicle.sine. The phase is mod×100000/periodMs, taken mod
     * 50000 and shifted by 25000. The result is (sine + 1000)×(max − min)/1000 + min. A zero
     * period returns min without dividing.
     */
    public static int interpolate(long mod, long periodMs, int min, int max)
    {
        if(periodMs == 0L)
            return min;
        return (int)((Vehicle.sine((int)(mod * 100000L / periodMs) % 50000 + 25000) + 1000L) * (max - min) / 1000L) + min;
    }

    /**
     * Compares the device's microedition.locale as a prefix against each code in order. The first
     * match sets the language index and applies it, so "en-US" would match a code "en". A missing
     * property gives false.
     */
    private static boolean isLocaleMatched()
    {
        boolean matched = false;
        String locale = System.getProperty("microedition.locale");
        if(locale != null)
        {
            char loc[] = locale.toCharArray();
            for(int j = 0; j < GameData.LOCALE_CODES.length; j++)
            {
                char lang[] = GameData.LOCALE_CODES[j].toCharArray();
                if(loc.length >= lang.length)
                {
                    int k;
                    // Advances while characters agree. Reaching the code's full length means every
                    // character matched.
                    for(k = 0; k < lang.length && loc[k] == lang[k]; k++);
                    if(k >= lang.length)
                    {
                        matched = true;
                        GameData.language = (byte)j;
                        GameCanvas.checkLanguage();
                        break;
                    }
                }
            }

        }
        return matched;
    }

    /**
     * When key bit 2 is pressed on the last entry, the selection is pinned there instead of the
     * key being passed to updateMenu. Key bits 0x30 confirm the highlighted language, save it and
     * rebuild the menus.
     */
    private boolean handleLanguageInput()
    {
        boolean menuChangeRequested = false;
        if((GameCanvas.keysPressed & 2) != 0 && Draw.selected == Draw.items.length - 1)
            Draw.setSelection(Draw.items.length - 1);
        else
            Draw.updateMenu(GameCanvas.keysPressed, GameCanvas.frameDelta);
        if((GameCanvas.keysPressed & 0x30) != 0)
        {
            menuChangeRequested = true;
            GameData.language = (byte)Draw.selected;
            GameData.languageReset = false;
            Assets.saveSettings();
            reloadMenus();
        }
        return menuChangeRequested;
    }

    /**
     * Filled by findNearestCell only when called with update set: the nearest impassable cell and
     * whether impassable cells lay next to each other.
     */
    public static int nearestCol = 0;
    public static int nearestRow = 0;
    public static boolean cellsAdjacent = false;
    public static boolean rowsAdjacent = false;
    /**
     * Dialog sizes in pixels, set once by initLayout.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    private static int buttonHeight;
    private static int bodyHeight;
    /**
     * HUD anchor positions in pixels, derived from unitsPerPixel in initLayout.
     */
    public static int timerCenter;
    public static int scoreX;
    public static int scoreMargin;
    public static int livesX;
    public static int bottomMargin;
    /**
     * 0 means normal, 1 the quit prompt and 2 the help text. Drawing and input handling both
     * branch on it.
     */
    public byte subState;
    public int grayLevel = 100;
    /**
     * Computed once when the class is initialised, so GameCanvas.screenHeight and screenWidth must
     * already hold their values by then.
     */
    private static final int loadingBarY = GameCanvas.screenHeight - 6;
    private static final int loadingBarWidth = GameCanvas.screenWidth - 6;
    private static final int loadingTextY = loadingBarY - 30;
    private int scrollOffset;
    /**
     * The current level's time limit in ms. loadLevelSprites replaces the 30000 default.
     */
    public static long levelTime = 30000L;
    /**
     * sprites is the ordered draw and update list. The other two lists hold queued additions and
     * removals until tickPlay or clearSprites apply them.
     */
    protected Vector sprites = new Vector();
    protected Vector pendingSprites = new Vector();
    protected Vector removedSprites = new Vector();
    /**
     * Grid-to-world mapping set by resetGrid. The offsets are whole cells in world units, and the
     * cell sizes are in pixels.
     */
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int gridOriginCol;
    private static int gridOriginRow;
    /**
     * The current level's tile grid, indexed [row][col], whose byte values index the tile tables.
     */
    private static byte levelGrid[][];
    private static int cellWidth;
    private static int cellHeight;
    protected int lives;
    protected int score;
    protected int savedScore;
    public String levelNames[];
    public String highScoreLines[];
    private Vehicle firstSprite;
    private Vehicle secondSprite;
    private Vehicle targetSprite;
    public int bonusPoints;
    public int gainedPoints;
    /**
     * Time left in ms. It is clamped at 0 by updateSprites and drained into points by the tally.
     */
    public long timeLeft;
    public long stateStart;
    /**
     * Level states: 1 intro, 2 playing, 3 cleared tally, 4 time-out, 5 won, 6 game over.
     * nextState, when non-zero, is applied at the start of the next updateGame.
     */
    public int state;
    public int nextState;
    public boolean stateEntering = true;
    public boolean timerRunning = false;
    public Vehicle hitSprite;
    public int remaining;
    /**
     * Screen ids: 1 splash, 2 menus, 3 play, 5 about, 6 preload.
     */
    public static byte screen = 1;
    protected static boolean loading = false;
    public static int loadTotal = 1;
    public static int loadProgress = -1;
    /**
     * levelIndex is a position within levelSets[currentSet], while levelNumber is the global level
     * 0 to 23 that it maps to.
     */
    public int levelIndex;
    public int levelNumber;
    /**
     * False during the first 400 ms of the tally and time-out states. The counter panel scales in
     * until it is set.
     */
    private boolean resultReady;
    public static boolean loadingDone = false;
    public int currentSet = 0;
    public static String tipLines[];
    /**
     * Level layouts from resource 26: sprites as [x, y, spawn id] per level, and grids as bytes
     * per level.
     */
    public static int levelSprites[][][];
    public static byte levelGrids[][][];
    public static int levelTimes[];
    public static int levelSpinSpeeds[];
    public static int spawnCategories[];
    public static int categoryStarts[];
    public static int zoneSizes[][];
    public static int zoneParams[][];
    public static int zoneCharges[];
    public static int zoneLayers[];
    public static boolean zoneRotators[];
    public static boolean zoneAnimated[];
    public static int zoneDurations[][];
    public static int zoneColors[][];
    public static int zoneFrames[][];
    public static int blockMotion[][];
    public static int blockLevels[];
    public static boolean blockDeadly[];
    public static int blockKnockback[];
    public static boolean blockPersistent[];
    public static boolean blockPivotOnly[];
    public static int blockWidths[][];
    public static boolean blockColorToggles[];
    public static int blockColors[];
    public static boolean blockBoxCollision[];
    public static int blockHitSizes[];
    public static int blockLayers[];
    public static int blockPulsePeriods[];
    public static boolean blockSolid[];
    public static boolean blockRegenerates[];
    public static int blockDurations[][][][];
    public static int blockPopDurations[][];
    public static int blockHitDurations[][];
    public static boolean blockRequired[];
    /**
     * Filled by the static block below, not read from the resource.
     */
    public static int blockLives[];
    public static int blockFrames[][][][];
    public static int blockPopFrames[][];
    public static int blockHitFrames[][];
    public static int ballColors[];
    public static int pickupSizes[][];
    public static int pickupDurations[][];
    public static int pickupLives[];
    public static int pickupTimeDivisors[];
    public static int markerDurations[][];
    /**
     * Per-tile tables indexed by grid cell value. Index 0 also covers cells outside the grid.
     */
    public static int tileImages[];
    public static int tileDeadly[];
    public static int tileFriction[];
    public static int tilePush[];
    public static int tilePivotOnly[];
    public static int tileDrift[];
    public static int tilePassable[];
    public static int tilePreferred[];
    public static int tileBounce[][];
    public static int pickupFrames[][];
    public static int markerFrames[][];
    /**
     * Fixed animation tables set in the static block. Each frame list has the same length as its
     * duration list.
     */
    public static int portalDurations[][];
    public static int portalStateDurations[][];
    public static int portalFrames[][];
    public static int portalStateFrames[][];
    public static boolean gameOverExit;
    public static int collisionRepeats;
    public static int repeatTile;
    /**
     * Held while painting. paint calls notifyAll on it after each frame.
     */
    public Object paintLock = new Object();
    public static int ballFrameIds[];
    public static int defaultBallFrameIds[];
    public static boolean customBallFrames;
    /**
     * Boundaries of the layer-0 and layer-1 blocks in sprites, maintained by commitPending.
     */
    public static int fixedCount;
    public static int orderIndex;
    public int livesBackup;
    public static boolean inputLocked;
    /**
     * Inset in pixels used by findCell off the play screen.
     */
    private int edgeMargin = 10;
    /**
     * nearestDistance uses 999999999 as its "no cell found" value. lastDistance is the last
     * reported distance for the fast-vehicle check.
     */
    public static long nearestDistance;
    public static long lastDistance;

    static
    {
        // 26 entries. Most are 1, 15 or Integer.MAX_VALUE.
        blockLives = new int[] {
            Integer.MAX_VALUE, 1, 1, 1, 1, 1, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MAX_VALUE, 1, 1, Integer.MAX_VALUE, 1, 1, 1, Integer.MAX_VALUE, 15, 15, 15
        };
        portalDurations = new int[][] {
            {
                200, 200, 200, 200
            }
        };
        portalStateDurations = new int[][] {
            {
                100, 100
            }
        };
        portalFrames = new int[][] {
            {
                65, 64, 63, 62
            }
        };
        portalStateFrames = new int[][] {
            {
                62, 66
            }
        };
        gameOverExit = false;
        collisionRepeats = 0;
        repeatTile = 0;
        // The eight images setupLevel loads for the ball pair.
        defaultBallFrameIds = new int[] {
            42, 43, 44, 47, 37, 50, 52, 39
        };
        customBallFrames = false;
        fixedCount = 0;
        orderIndex = 0;
        inputLocked = false;
        nearestDistance = 999999999L;
        lastDistance = 0L;
    }
}
