import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameView extends GameCanvas
{

    public GameView(TwinSpin3 midlet)
    {
        super(midlet);
        if(!Assets.loadSettings() && !isLocaleMatched())
        {
            Config.languagePending = true;
        }
        initLayout();
    }

    private static void loadLevelData()
    {
        levelSprites = new int[24][][];
        levelGrids = new byte[24][][];
        try
        {
            DataInputStream reader = new DataInputStream(((Object) GameCanvas.instance).getClass().getResourceAsStream(Config.fileNames[26]));
            reader.readInt();
            for(int i = 0; i < 24; i++)
            {
                int spriteCount = reader.readByte();
                levelSprites[i] = new int[spriteCount][];
                for(int j = 0; j < spriteCount; j++)
                {
                    levelSprites[i][j] = new int[3];
                    for(int k = 0; k < 3; k++)
                        levelSprites[i][j][k] = reader.readInt();
                }

            }

            for(int i = 0; i < 24; i++)
            {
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
            e.printStackTrace();
        }
        try
        {
            Assets.openData(25);
            levelTimes = readIntArray();
            levelStartX = readIntArray();
            wallRows = readIntGrid();
            wallCols = readIntGrid();
            ballCols = readIntJaggedArray();
            levelPlanes = readIntArray();
            levelBonuses = readIntArray();
            hasPower = Assets.readBooleans();
            hasShield = Assets.readBooleans();
            paddleRows = readIntJaggedArray();
            ballRows = readIntJaggedArray();
            paddleCols = readIntJaggedArray();
            brickHits = readIntArray();
            brickSolid = Assets.readBooleans();
            brickPoints = readIntArray();
            brickFragile = Assets.readBooleans();
            brickMoving = Assets.readBooleans();
            tileIds = readIntGrid();
            tileFlags = Assets.readBooleans();
            tileCounts = readIntArray();
            tileSolid = Assets.readBooleans();
            hitFrames = readIntArray();
            idleFrames = readIntArray();
            frameSpans = readIntArray();
            frameFlags = Assets.readBooleans();
            frameLoops = Assets.readBooleans();
            frameDataAlt = readQuadIntArray();
            frameData = readQuadIntArray();
            frameTableA = readIntJaggedArray();
            frameTimes = readIntJaggedArray();
            frameRows = readIntJaggedArray();
            frameSolid = readIntJaggedArray();
            cellSpeeds = readIntArray();
            cellPoints = readIntArray();
            frameCountA = readIntArray();
            frameTableB = readIntGrid();
            gridRowsA = readIntGrid();
            gridRowsB = readIntGrid();
            frameCountB = readIntArray();
            frameCountC = readIntArray();
            cellEnabled = Assets.readBooleans();
            frameTableC = readIntGrid();
            frameTableD = readIntGrid();
            cellTypes = readIntArray();
            cellFlags = readIntArray();
            tileSpeeds = readIntArray();
            tileSpeeds[17] = tileSpeeds[17] * 3 / 2;
            tileScores = readIntArray();
            cellBlocked = readIntArray();
            cellAllowed = readIntArray();
            gridRowsC = readIntGrid();
            Config.levelInfo = Assets.readTable();
            Assets.closeData();
        }
        catch(Exception e)
        {
            return;
        }
    }

    private static int[] readIntArray()
    {
        int length = Assets.readShort();
        int result[] = new int[length];
        for(int i = 0; i < length; i++)
            result[i] = Assets.readInt();

        return result;
    }

    private static int[][] readIntJaggedArray()
    {
        int length = Assets.readShort();
        int result[][] = new int[length][];
        for(int i = 0; i < length; i++)
            result[i] = readIntArray();

        return result;
    }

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

    private static void initLayout()
    {
        loadLevelData();
        dialogWidth = Math.min(GameCanvas.screenWidth, GameCanvas.screenHeight) * 9 / 10;
        dialogHeight = dialogWidth;
        buttonHeight = dialogHeight / 6;
        bodyHeight = dialogHeight - (buttonHeight << 1);
        Assets.loadImage(104);
        Config.unitScale = 270000 / Assets.imageWidth(104);
        Assets.unloadImage(104);
        scoreX = 90000 / Config.unitScale;
        scoreMargin = 80000 / Config.unitScale;
        livesX = 50000 / Config.unitScale;
        bottomMargin = 20000 / Config.unitScale;
        timerCenter = 80000 / Config.unitScale;
        // the last set holds every level of the other sets
        Config.levelSets[Config.setCount - 1] = new int[6 * (Config.setCount - 1)];
        for(int i = 0; i < Config.setCount - 1; i++)
        {
            Config.levelSets[i] = new int[6];
            for(int j = 0; j < 6; j++)
            {
                Config.levelSets[i][j] = i * 6 + j;
                Config.levelSets[Config.setCount - 1][i * 6 + j] = i * 6 + j;
            }

        }

    }

    public final void run()
    {
        super.run();
    }

    public final void paint(Graphics g)
    {
        if(TwinSpin3.destroyed)
            return;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        synchronized(paintLock)
        {
            if(!loadingDone)
                drawLoadingScreen(g);
            g.setFont(Config.font);
            if(GameCanvas.errorShown)
            {
                Config.clearScreen(g, 0, 0, 0);
                Assets.drawString(g, GameCanvas.errorText, 0, 0, 255, 255, 255, 0);
            } else
            if(super.paused)
            {
                String pausedText = Assets.getText(Config.textPaused);
                Config.clearScreen(g, 0, 0, 0);
                Assets.drawCentered(g, pausedText, GameCanvas.centerY - Assets.fontHeight(Config.font) / 2, 255, 255, 255, 0);
            } else
            {
                if(!super.reloadPending && super.transition == 0)
                    switch(screen)
                    {
                    case 1:
                        drawMenuState(g);
                        break;

                    case 2:
                        drawIntroState(g);
                        break;

                    case 3:
                        drawGameState(g);
                        break;

                    case 5:
                        drawHelpScreen(g);
                        break;

                    case 6:
                        drawLevelScroll(g);
                        break;
                    }
                if(GameCanvas.progressVisible)
                {
                    Assets.setColor(g, 4356608);
                    g.fillRect(GameCanvas.progressX, GameCanvas.progressY, GameCanvas.progressWidth, 3);
                    Assets.setColor(g, 13442308);
                    int progress;
                    if((progress = (GameCanvas.progressValue * GameCanvas.progressWidth) / GameCanvas.progressMax - 2) > 0)
                        g.fillRect(GameCanvas.progressX + 1, GameCanvas.progressY + 1, progress, 1);
                }
            }
            paintLock.notifyAll();
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if(GameCanvas.leftSoftkeyVisible && !GameCanvas.progressVisible || super.paused)
            {
                if(super.paused && GameCanvas.softkeyState == 1)
                    GameCanvas.setCommands((byte)7);
                Assets.drawRegion(g, 13, 3, GameCanvas.progressY + 3 + 2, 0, 0, 11, 9, 0);
            }
            if(GameCanvas.rightSoftkeyVisible && !GameCanvas.progressVisible && state != 1 && state != 3)
                Assets.drawRegion(g, 13, GameCanvas.screenWidth - 11 - 3, GameCanvas.progressY + 3 + 2, 0, 9, 11, 9, 0);
        }
    }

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

    private void drawMenuState(Graphics g)
    {
        switch(super.splashStep)
        {
        case 0:
            {
                int textX = (GameCanvas.screenWidth - Assets.stringWidth(Config.font, "\u0412 \u0441\u043e\u0434\u0440\u0443\u0436\u0435\u0441\u0442\u0432\u0435 \u0441")) / 2;
                int logoHeight = Assets.imageHeight(8);
                int logoBlock = logoHeight + 6;
                int partnerHeight = Assets.imageHeight(11);
                int lineHeight = Assets.fontHeight(Font.getDefaultFont());
                int spacing = (GameCanvas.screenHeight - (logoBlock + partnerHeight + lineHeight)) / 4;
                int logoWidth = Assets.imageWidth(8);
                int logoY = spacing;
                int textY = spacing + logoHeight + 6 + spacing;
                int partnerY = textY + lineHeight + spacing;
                fillScreen(g, 255, 255, 255);
                int partnerX = GameCanvas.centerX - (Assets.imageWidth(11) >> 1);
                Assets.drawImage(g, 8, GameCanvas.centerX - logoWidth / 2, logoY, 0);
                Assets.drawImage(g, 11, partnerX, partnerY, 0);
                Assets.drawString(g, "\u0412 \u0441\u043e\u0434\u0440\u0443\u0436\u0435\u0441\u0442\u0432\u0435 \u0441", textX, textY, 0, 0, 0, 0);
                break;
            }

        case 1:
            drawBackground(g);
            break;

        case 2:
            Config.clearScreen(g, 0, 0, 0);
            MenuBox.setTitleColor(255, 0, 0);
            MenuBox.drawList(g);
            break;

        case 3:
            Config.clearScreen(g, 0, 0, 0);
            MenuBox.drawText(g);
            break;

        default:
            fillScreen(g, 255, 255, 255);
            break;
        }
        drawSprites(g);
    }

    private void drawIntroState(Graphics g)
    {
        switch(subState)
        {
        case 1:
        case 2:
            fillScreen(g, grayLevel, grayLevel, grayLevel);
            MenuBox.drawText(g);
            break;

        default:
            {
                fillScreen(g, 255, 255, 255);
                int tileSize = ((Displayable)this).getWidth() / 3;
                scrollOffset = (scrollOffset + 1) % tileSize;
                // scrolling checkerboard background
                for(int x = 0; x < 5; x++)
                {
                    for(int y = 0; y < 5; y++)
                    {
                        Assets.setColor(g, (x + y) % 2 == 0 ? 8440360 : 5808640);
                        g.fillRect(scrollOffset - tileSize + x * tileSize, scrollOffset - tileSize + y * tileSize, tileSize, tileSize);
                    }
                }

                if(GameCanvas.menuScreen == 5)
                {
                    String menuTitle = Assets.getText(Config.textSelectLevel);
                    int titleWidth = Assets.stringWidth(g.getFont(), menuTitle);
                    int lineHeight = Assets.fontHeight(g.getFont());
                    Assets.drawString(g, menuTitle, (GameCanvas.screenWidth - titleWidth) / 2, (GameCanvas.screenHeight - (lineHeight << 2)) / 2, 255, 255, 255, 0);
                    if(MenuBox.selected > Config.maxLevel)
                    {
                        for(int i = 0; i < tipLines.length; i++)
                            Assets.drawCentered(g, tipLines[i], (GameCanvas.screenHeight + lineHeight * (4 + (i << 1))) / 2 - 15, 255, 255, 255, 0);

                    }
                }
                MenuBox.drawMenu(g);
                break;
            }
        }
        drawSprites(g);
    }

    private void drawLevelScroll(Graphics g)
    {
        fillScreen(g, 255, 255, 255);
        int tileSize = ((Displayable)this).getWidth() / 3;
        scrollOffset = (scrollOffset + 1) % tileSize;
        for(int x = 0; x < 5; x++)
        {
            for(int y = 0; y < 5; y++)
            {
                Assets.setColor(g, (x + y) % 2 == 0 ? 8440360 : 5808640);
                g.fillRect(scrollOffset - tileSize + x * tileSize, scrollOffset - tileSize + y * tileSize, tileSize, tileSize);
            }
        }
        Assets.drawCentered(g, new StringBuffer().append("< ").append(Assets.getText(Config.textLevel)).append(" ").append(Integer.toString(levelNumber + 1)).append(" >").toString(), GameCanvas.centerY, 255, 255, 255, 0);
    }

    private void drawRouteScreen(Graphics g)
    {
        if(subState == 1)
        {
            fillScreen(g, 0, 0, 0);
            MenuBox.drawText(g);
        } else
        {
            drawWorld(g);
        }
    }

    private void drawGameState(Graphics g)
    {
        Assets.setColor(g, 0);
        fillRectClipped(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if(subState != 0)
        {
            drawRouteScreen(g);
            return;
        }
        switch(state)
        {
        case 1:
            long timeSinceStart;
            if((timeSinceStart = GameCanvas.currentTime - stateStart) < 2000L)
            {
                // level caption slides in, pauses in the middle, then slides out
                String levelIntro = (new StringBuffer()).append(Assets.getText(Config.textLevel)).append(" ").append(levelIndex + 1).toString();
                long labelWidth = GameCanvas.screenWidth + Config.font.stringWidth(levelIntro);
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
                Assets.drawString(g, levelIntro, introX, introY, 255, 255, 255, 0);
            } else
            {
                drawRouteScreen(g);
                fillTransition(g, GameCanvas.currentTime - stateStart - 2000L, 800L);
            }
            break;

        case 2:
            drawRouteScreen(g);
            if(hitSprite != null)
            {
                hitSprite.draw(g, GameCanvas.currentTime, GameCanvas.frameTime);
                hitSprite.drawEffect(g, GameCanvas.frameTime);
            }
            break;

        case 3:
            drawRouteScreen(g);
            drawCounter(g, false);
            if(timeLeft <= 0L && lives <= 0)
                fillTransition(g, 1000L - (GameCanvas.currentTime - stateStart), 1000L);
            break;

        case 4:
            drawRouteScreen(g);
            drawCounter(g, true);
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

    private static void drawHelpScreen(Graphics g)
    {
        fillScreen(g, 0, 0, 0);
        MenuBox.setMargins(5, 5);
        MenuBox.setTextColor(255, 255, 255);
        MenuBox.setBorderColor(100, 100, 100);
        MenuBox.drawText(g);
    }

    private static void fillScreen(Graphics g, int r, int gval, int b)
    {
        Assets.setColorComponents(g, r, gval, b);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void drawBackground(Graphics g)
    {
        Assets.setColor(g, 6070788);
        fillRectClipped(g, 0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
        Assets.drawImage(g, 20, GameCanvas.centerX - (Assets.imageWidth(20) >> 1), GameCanvas.centerY - (Assets.imageHeight(20) >> 1), 0);
    }

    public static void fillRectClipped(Graphics g, int x, int y, int width, int height)
    {
        if(!isOffscreen(x, y, width, height))
            g.fillRect(x, y, width, height);
    }

    private static boolean isOffscreen(int x, int y, int width, int height)
    {
        if(x <= GameCanvas.screenWidth && y <= GameCanvas.screenHeight && x + width >= 0 && y + height >= 0 && width >= 0 && height >= 0)
            return false;
        return true;
    }

    private void drawSprites(Graphics g)
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
            ((Vehicle)it.nextElement()).draw(g, GameCanvas.currentTime, GameCanvas.frameTime);

    }

    private void drawWorld(Graphics g)
    {
        drawTiles(g);
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite;
            if((sprite = (Vehicle)it.nextElement()).visible)
                sprite.draw(g, GameCanvas.currentTime, GameCanvas.frameTime);
        }

        drawOverlays(g);
    }

    private static void drawTiles(Graphics g)
    {
        int screenLeft = GameCanvas.instance.worldX(0);
        int screenTop = GameCanvas.instance.worldY(0);
        int screenRight = GameCanvas.instance.worldX(GameCanvas.screenWidth - 1) + 270000;
        int screenBottom = GameCanvas.instance.worldY(GameCanvas.screenHeight - 1) + 270000;
        int startCol = gridCol(screenLeft);
        int startRow = gridRow(screenTop);
        int endCol = gridCol(screenRight);
        int endRow = gridRow(screenBottom);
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

    private static void drawCell(Graphics g, int tileIndex, int screenX, int screenY)
    {
        int type;
        // non-positive types are plain colours, 999 is an empty cell
        if((type = cellTypes[tileIndex]) <= 0)
        {
            int w = GameCanvas.toScreenUnits(270000);
            int h = GameCanvas.toScreenUnits(270000);
            Assets.setColor(g, -type);
            g.fillRect(screenX, screenY, w, h);
        } else
        if(type != 999)
            Assets.drawImage(g, type, screenX, screenY, 0);
    }

    private static int gridAt(int col, int row)
    {
        if(col < 0 || col >= levelGrid[0].length || row < 0 || row >= levelGrid.length)
            return 0;
        return levelGrid[row][col];
    }

    private static int gridCol(int x)
    {
        return (x + gridOffsetX) / 270000 - gridOriginCol;
    }

    private static int gridRow(int y)
    {
        return (y + gridOffsetY) / 270000 - gridOriginRow;
    }

    private void drawOverlays(Graphics g)
    {
        drawLives(g);
        drawTimerBar(g);
        drawScoreBox(g);
    }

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
            int fillW = (int)(timeLeft * (innerW - 2) / levelTime);
            Assets.setColor(g, 16776960);
            fillRectClipped(g, innerLeft, innerTop, fillW, 5);
            Assets.setColor(g, 0);
            drawRectClipped(g, innerLeft, innerTop, innerW, 5);
        }
    }

    private static void drawRectClipped(Graphics g, int x, int y, int width, int height)
    {
        if(!isOffscreen(x, y, width, height))
            g.drawRect(x, y, width, height);
    }

    private void drawScoreBox(Graphics g)
    {
        int boxW = Assets.imageWidth(51);
        int boxH = Assets.imageHeight(51);
        int centerX = scoreX;
        int centerY = GameCanvas.screenHeight - scoreMargin - bottomMargin - boxH;
        Assets.drawImage(g, 51, centerX - (boxW >> 1), centerY - (boxH >> 1), 0);
        String remainingText = (new StringBuffer()).append("").append(remaining).toString();
        Assets.drawString(g, remainingText, centerX - (Assets.stringWidth(Config.font, remainingText) >> 1) + 1, centerY - (Assets.fontHeight(Config.font) >> 1), 0, 0, 0, 2);
    }

    private void fillTransition(Graphics g, long elapsed, long duration)
    {
        int regionWidth = (int)(elapsed * GameCanvas.screenWidth / duration);
        int regionHeight = (int)(elapsed * GameCanvas.screenHeight / duration);
        Assets.setColor(g, 0);
        drawFrame(g, (GameCanvas.screenWidth - regionWidth) / 2, (GameCanvas.screenHeight - regionHeight) / 2, regionWidth, regionHeight);
    }

    private static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        fillRectClipped(g, 0, 0, GameCanvas.screenWidth, y);
        fillRectClipped(g, 0, y + height, GameCanvas.screenWidth, GameCanvas.screenHeight - y - height);
        fillRectClipped(g, 0, y, x, height);
        fillRectClipped(g, x + width, y, GameCanvas.screenWidth - x - width, height);
    }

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
            if(world >= Config.levelSets.length - 1)
                menuLabel = Assets.getText(!gameEnding ? Config.textLevelCleared : Config.textGameOver);
            else
                menuLabel = Assets.getText(!gameEnding ? Config.textLevelCleared : Config.textGameOver);
            Assets.drawCentered(g, menuLabel, boxTop + (buttonHeight - Assets.fontHeight(Config.font)) / 2, 255, 255, 255, 0);
            Assets.drawCentered(g, (new StringBuffer()).append("").append(score).toString(), boxTop + 30 + 5, 0, 0, 0, 0);
            if(gameEnding)
            {
                Assets.drawCentered(g, "-300", boxTop + 30 + 30 + 5, 255, 255, 255, 0);
            } else
            {
                Assets.drawCentered(g, (new StringBuffer()).append("+").append(gainedPoints).toString(), boxTop + 30 + 30 + 5, 255, 255, 0, 0);
                Assets.drawCentered(g, (new StringBuffer()).append("+").append(bonusPoints).toString(), boxTop + 30 + 30 + Config.font.getHeight() + 10, 255, 0, 0, 0);
            }
        }
    }

    private void drawResultPanel(Graphics g, boolean isCleared)
    {
        int panelX = (GameCanvas.screenWidth - dialogWidth) / 2;
        int panelY = (GameCanvas.screenHeight - dialogHeight) / 2;
        Assets.setColor(g, 16776960);
        fillRectClipped(g, panelX, panelY, dialogWidth, buttonHeight);
        Assets.drawCentered(g, Assets.getText(isCleared ? Config.textWellDone : Config.textGameOver), panelY + (buttonHeight - Assets.fontHeight(Config.font)) / 2, 0, 0, 0, 0);
        Assets.setColor(g, 16777215);
        fillRectClipped(g, panelX, panelY + buttonHeight, dialogWidth, bodyHeight);
        Assets.drawCentered(g, (new StringBuffer()).append("").append(Assets.getText(Config.textScore)).toString(), panelY + buttonHeight + Config.font.getHeight() + 10, 0, 0, 0, 0);
        Assets.drawCentered(g, (new StringBuffer()).append("").append(score).toString(), panelY + buttonHeight + (Config.font.getHeight() + 10) * 2, 0, 0, 0, 0);
        Assets.setColor(g, 16776960);
        fillRectClipped(g, panelX, panelY + buttonHeight + bodyHeight, dialogWidth, buttonHeight);
    }

    public final synchronized void updateMenu()
    {
        if(super.reloadPending || super.transition != 0)
        {
            leaveState();
            super.showLevelSelect = false;
            super.transition = 0;
            super.reloadPending = false;
        }
        else
        {
            byte nextMenuId = 0;
            switch(screen)
            {
            case 1:
                nextMenuId = handleMenuInput();
                break;

            case 2:
                nextMenuId = handleIntroInput();
                break;

            case 3:
                nextMenuId = handlePlayInput();
                break;

            case 5:
                nextMenuId = handleLevelInput();
                break;

            case 6:
                nextMenuId = checkStageUnlocked();
                break;
            }
            if(nextMenuId != 0)
            {
                super.transition = 1;
                enterState();
                screen = nextMenuId;
            }
        }
    }

    public final void leaveState()
    {
        switch(screen)
        {
        case 1:
            startNewGame();
            break;

        case 2:
            startGame();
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
        GameCanvas.finishLoading();
    }

    public final void enterState()
    {
        switch(screen)
        {
        case 1:
            GameCanvas.releaseSplash();
            break;

        case 2:
            ((GameCanvas) this).releaseMainMenu();
            break;

        case 3:
            GameCanvas.releaseGame();
            break;

        case 5:
            ((GameCanvas) this).releaseAbout();
            break;
        }
        System.gc();
    }

    private static void resetSession()
    {
        GameCanvas.setProgressMax(7);
        GameCanvas.resetProgress();
        GameCanvas.idleTime = 0;
        MenuBox.setTitleColor(255, 0, 0);
    }

    public final void startNewGame()
    {
        resetSession();
        Assets.loadImage(8);
        Assets.loadImage(20);
        Assets.loadImage(11);
        Assets.loadImage(13);
        setupLevel();
    }

    private void setupLevel()
    {
        resourceIds = defaultResourceIds;
        for(int i = 0; i < resourceIds.length; i++)
            Assets.loadImage(resourceIds[i]);

        initPaddles();
        clearSprites();
        super.cameraMode = 0;
        Vehicle paddle = createPaddle(1);
        commitPending();
        paddle.setPosition(GameCanvas.screenWidth * Config.unitScale / 2, GameCanvas.screenHeight * Config.unitScale / 2);
        ((GameCanvas) this).followX(paddle);
        ((GameCanvas) this).followY(paddle);
        updateCamera();
        paddle.setPosition(GameCanvas.screenWidth * Config.unitScale / 2, GameCanvas.screenHeight * Config.unitScale - paddle.getHeight());
        paddle.setActive(true);
    }

    private void initPaddles()
    {
        firstSprite = null;
        secondSprite = null;
        firstSprite = new Vehicle();
        firstSprite.setKind(0);
        secondSprite = new Vehicle();
        secondSprite.setKind(1);
        firstSprite.partner = secondSprite;
        secondSprite.partner = firstSprite;
    }

    private void clearSprites()
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            addPending((Vehicle)it.nextElement());
            fixedCount = 0;
            orderIndex = 0;
        }

        removePending();
        pendingSprites.removeAllElements();
    }

    public final void addPending(Vehicle vehicle)
    {
        removedSprites.addElement(vehicle);
    }

    private void commitPending()
    {
        // sprites are kept ordered by kind: 0 first, then 1, then 2, kind 3 last
        for(Enumeration it = pendingSprites.elements(); it.hasMoreElements();)
        {
            Vehicle vehicle;
            if((vehicle = (Vehicle)it.nextElement()).getKind() == 0)
            {
                sprites.insertElementAt(vehicle, 0);
                fixedCount++;
                orderIndex++;
            }
            if(vehicle.getKind() == 1)
            {
                sprites.insertElementAt(vehicle, fixedCount);
                orderIndex++;
            } else
            if(vehicle.getKind() == 2)
                sprites.insertElementAt(vehicle, orderIndex);
            else
            if(vehicle.getKind() == 3)
                sprites.addElement(vehicle);
            vehicle.pause();
        }

        pendingSprites.removeAllElements();
    }

    private void removePending()
    {
        for(Enumeration it = removedSprites.elements(); it.hasMoreElements();)
        {
            Vehicle vehicle = (Vehicle)it.nextElement();
            if(sprites.removeElement(vehicle))
                vehicle.resume();
        }

        removedSprites.removeAllElements();
    }

    protected final void updateCamera()
    {
        if(targetSprite != null)
        {
            ((GameCanvas) this).followX(targetSprite);
            ((GameCanvas) this).followY(targetSprite);
        }
        super.updateCamera();
    }

    public final void startGame()
    {
        buildStrings();
        subState = 0;
        super.languageItems = new String[Config.languageNames.length];
        for(int i = 0; i < Config.languageNames.length; i++)
            super.languageItems[i] = Config.languageNames[i];

        if(Config.languagePending)
        {
            showPauseMenu();
            GameCanvas.setCommands((byte)7);
        }
        if(!Config.languagePending)
        {
            GameCanvas.showMenu(super.mainMenuItems, 0, false);
            GameCanvas.menuScreen = 0;
            for(int i = 0; i < GameCanvas.commands.length; i++)
                GameCanvas.popCommand();

            GameCanvas.popCommand();
            GameCanvas.setCommands((byte)6);
        }
        if(!super.showLevelSelect)
        {
            GameCanvas.showMenu(super.mainMenuItems, 0, false);
            GameCanvas.menuScreen = 0;
        } else
        {
            GameCanvas.menuScreen = 5;
            MenuBox.reset();
            GameCanvas.showMenu(levelNames, 0, true);
        }
        GameCanvas.setCommands((byte)6);
        if(Config.soundOn)
        {
            Assets.loadSound(24);
            Assets.playSound(24, true);
            Assets.playSound(24, true);
        }
        Assets.loadImage(13);
        setupLevel();
    }

    public final void showPauseMenu()
    {
        GameCanvas.menuScreen = 4;
        GameCanvas.showMenu(super.languageItems, 5, false);
        MenuBox.select(Config.language);
    }

    private static String[] buildMenuLabels()
    {
        return new String[] {
            Assets.getText(Config.textPlay), Assets.getText(Config.textHighScores), Assets.getText(Config.textOptions), Assets.getText(Config.textHelp), Assets.getText(Config.textAbout), Assets.getText(Config.textExit)
        };
    }

    public final void buildStrings()
    {
        String menuLabels[] = buildMenuLabels();
        super.mainMenuItems = new String[menuLabels.length];
        for(int i = 0; i < menuLabels.length; i++)
            super.mainMenuItems[i] = menuLabels[i];

        String optionLabels[] = {
            Assets.getText(Config.textSound), Assets.getText(Config.textVibration), Assets.getText(Config.textLanguage)
        };
        super.optionsItems = new String[optionLabels.length];
        for(int i = 0; i < optionLabels.length; i++)
            super.optionsItems[i] = optionLabels[i];

        String soundLabels[] = {
            Assets.getText(Config.textOff), Assets.getText(Config.textOn)
        };
        super.soundItems = new String[soundLabels.length];
        for(int i = 0; i < soundLabels.length; i++)
            super.soundItems[i] = soundLabels[i];

        String vibrationLabels[] = {
            Assets.getText(Config.textOff), Assets.getText(Config.textOn)
        };
        super.vibrationItems = new String[vibrationLabels.length];
        for(int i = 0; i < vibrationLabels.length; i++)
            super.vibrationItems[i] = vibrationLabels[i];

        levelNames = new String[24];
        for(int i = 0; i < 24; i++)
            levelNames[i] = new String((new StringBuffer()).append("< ").append(Assets.getText(Config.textLevel)).append(" ").append(i + 1).append(" >").toString());

        highScoreLines = new String[5];
        String rankLabels[] = {
            Assets.getText(Config.textFirst), Assets.getText(Config.textSecond), Assets.getText(Config.textThird)
        };
        highScoreLines[0] = Assets.getText(Config.textHighScores);
        highScoreLines[1] = "";
        for(int i = 0; i < 3; i++)
        {
            highScoreLines[i + 2] = rankLabels[i];
            String scoreStr = Integer.toString(Config.highScores[i]);
            int length = scoreStr.length();
            // pad so that the scores line up
            for(int j = 0; j < 6 - length; j++)
                highScoreLines[i + 2] = (new StringBuffer()).append(highScoreLines[i + 2]).append(" ").toString();

            highScoreLines[i + 2] = (new StringBuffer()).append(highScoreLines[i + 2]).append(scoreStr).toString();
        }

        tipLines = MenuBox.wrapText(Assets.getText(Config.textLevelHint), GameCanvas.screenWidth - 20, Config.font);
    }

    private static void startPreload()
    {
        GameCanvas.setProgressMax(Config.preloadImages.length + 1);
    }

    private static void resetSessionState()
    {
        GameCanvas.resetProgress();
    }

    public final void startLevel()
    {
        resetSessionState();
        subState = 0;
        resetTimers();
        for(int i = 0; i < GameCanvas.commands.length; i++)
            GameCanvas.popCommand();

        GameCanvas.popCommand();
        GameCanvas.setCommands((byte)4);
        GameCanvas.keysHeld = 0;
        GameCanvas.keysReleased = 0;
        GameCanvas.keys = 0;
        initPaddles();
        state = 1;
        nextState = 1;
        stateEntering = true;
        updateState();
    }

    private static void resetTimers()
    {
        gridOffsetX = (GameCanvas.toWorldUnits(GameCanvas.screenWidth) << 1) / 270000 * 270000;
        gridOffsetY = (GameCanvas.toWorldUnits(GameCanvas.screenHeight) << 1) / 270000 * 270000;
        gridOriginCol = gridOffsetX / 270000;
        gridOriginRow = gridOffsetY / 270000;
        cellWidth = GameCanvas.toScreenUnits(270000);
        cellHeight = GameCanvas.toScreenUnits(270000);
    }

    private byte updateState()
    {
        if(nextState != 0)
        {
            if(state == 3)
            {
                lives = livesBackup;
                if(levelNumber + 1 > Config.maxLevel)
                    Config.maxLevel = (byte)(levelNumber + 1);
            }
            state = nextState;
            stateEntering = true;
            nextState = 0;
        }
        if(stateEntering)
        {
            GameCanvas.finishLoading();
            playing = false;
            stateStart = GameCanvas.currentTime;
            switch(state)
            {
            case 1:
                if(Config.soundOn)
                {
                    Assets.stopSound();
                    Assets.unloadSound(22);
                }
                GameCanvas.setCommands((byte)1);
                playing = true;
                if(world < 3 && levelIndex >= Config.levelSets[world].length)
                {
                    world++;
                    levelIndex = 0;
                }
                levelNumber = Config.levelSets[world][levelIndex];
                loadStage(levelNumber);
                tickPlay();
                break;

            case 2:
                GameCanvas.popCommand();
                GameCanvas.setCommands((byte)4);
                timeLeft = levelTime;
                super.cameraMode = 2;
                break;

            case 3:
                if(Config.soundOn)
                {
                    Assets.loadSound(22);
                    Assets.playSound(22, false);
                }
                if(Config.soundOn)
                {
                    Assets.loadSound(22);
                    Assets.playSound(22, false);
                }
                GameCanvas.setCommands((byte)1);
                playing = true;
                gainedPoints = 0;
                bonusPoints = 0;
                resultReady = false;
                livesBackup = lives;
                break;

            case 4:
                if(world >= Config.levelSets.length - 1)
                    score -= 300;
                else
                {
                    score -= 300;
                    score = 0;
                    levelIndex = 0;
                }
                levelNumber = Config.levelSets[world][levelIndex];
                resultReady = false;
                break;

            case 5:
                clearAllLevelSlots();
                Assets.loadImage(13);
                GameCanvas.setCommands((byte)7);
                if(Config.soundOn)
                {
                    Assets.loadSound(21);
                    Assets.playSound(21, false);
                }
                if(Config.soundOn)
                {
                    Assets.loadSound(21);
                    Assets.playSound(21, false);
                }
                savedScore = score;
                saveScores();
                break;

            case 6:
                GameCanvas.popCommand();
                clearAllLevelSlots();
                Assets.loadImage(13);
                GameCanvas.setCommands((byte)7);
                if(Config.soundOn)
                {
                    Assets.loadSound(23);
                    Assets.playSound(23, false);
                }
                if(Config.soundOn)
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
                if(GameCanvas.currentTime > stateStart + 2800L)
                {
                    nextState = 2;
                    GameCanvas.popCommand();
                }
                break;

            case 2:
                GameCanvas.repeatDelay = 400;
                tickPlay();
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
                    if(world >= Config.levelSets.length - 2)
                    {
                        nextState = 4;
                        break;
                    }
                    lives = 0;
                    nextState = 6;
                    break;
                }
                if(timerRunning)
                    timeLeft -= (long)GameCanvas.frameTime;
                break;

            case 3:
                playing = true;
                try
                {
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
                    if((step = GameCanvas.frameTime * 10) > timeLeft)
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
                        stateStart = GameCanvas.currentTime;
                        bonusPoints += 100;
                        score += 100;
                        lives--;
                    }
                } else
                if(GameCanvas.currentTime > stateStart + 1000L)
                {
                    levelIndex++;
                    if(levelIndex >= Config.levelSets[world].length)
                    {
                        nextState = 5;
                    } else
                    {
                        GameCanvas.popCommand();
                        nextState = 1;
                    }
                }
                savedScore = score;
                break;

            case 4:
                if(!resultReady)
                {
                    if(GameCanvas.currentTime >= stateStart + 400L)
                        resultReady = true;
                    break;
                }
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
                if(GameCanvas.currentTime > stateStart + 1000L && (GameCanvas.keys & 0x20) != 0)
                {
                    if(Config.soundOn)
                    {
                        Assets.stopSound();
                        Assets.unloadSound(21);
                    }
                    return 2;
                }
                break;

            case 6:
                super.showLevelSelect = true;
                GameCanvas.menuScreen = 5;
                if(GameCanvas.currentTime > stateStart + 1000L && (GameCanvas.keys & 0x20) != 0)
                {
                    if(Config.soundOn)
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
        super.cameraMode = 0;
    }

    private static void loadLevelSprites(int stageIndex)
    {
        levelGrid = levelGrids[stageIndex];
        Vehicle.x = levelStartX[stageIndex];
        Vehicle.y = Vehicle.x;
        levelTime = levelTimes[stageIndex] * 1000L;
        for(int i = 0; i < levelCount(stageIndex); i++)
            ((GameView)GameCanvas.instance).createPaddle(levelId(stageIndex, i)).setPosition(levelCol(stageIndex, i), levelRow(stageIndex, i));

    }

    private static int levelCount(int stageIndex)
    {
        return levelSprites[stageIndex].length;
    }

    private static int levelId(int stageIndex, int spriteIndex)
    {
        return levelSprites[stageIndex][spriteIndex][2];
    }

    private static int levelRow(int stageIndex, int spriteIndex)
    {
        return levelSprites[stageIndex][spriteIndex][1];
    }

    private static int levelCol(int stageIndex, int spriteIndex)
    {
        return levelSprites[stageIndex][spriteIndex][0];
    }

    private boolean queueSprite(Vehicle vehicle)
    {
        if(vehicle.isPaused())
        {
            return false;
        } else
        {
            pendingSprites.addElement(vehicle);
            return true;
        }
    }

    private Vehicle createPaddle(int spriteKind)
    {
        Vehicle paddle;
        switch(spriteKind)
        {
        case 0:
            paddle = firstSprite;
            secondSprite.setActive(false);
            queueSprite(secondSprite);
            break;

        case 1:
            firstSprite.setActive(false);
            paddle = secondSprite;
            queueSprite(firstSprite);
            break;

        default:
            (paddle = new Vehicle()).setKind(spriteKind);
            break;
        }
        if(paddle != null && paddle.category == 5)
        {
            secondSprite.isPlayer = true;
            firstSprite.isPlayer = false;
            secondSprite.setActive(true);
            queueSprite(secondSprite);
            queueSprite(firstSprite);
        }
        queueSprite(paddle);
        return paddle;
    }

    private byte tickPlay()
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite = (Vehicle)it.nextElement();
            sprite.visible = sprite.category == 1 || sprite.isOffscreen();
        }

        commitPending();
        removePending();
        updateSprites((long)GameCanvas.currentTime, (long)GameCanvas.frameTime);
        collideSprites((long)GameCanvas.currentTime, (long)GameCanvas.frameTime);
        moveSprites((long)GameCanvas.currentTime, (long)GameCanvas.frameTime);
        updateCamera();
        return 0;
    }

    private void moveSprites(long time, long delta)
    {
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite;
            if((sprite = (Vehicle)it.nextElement()).visible && sprite.isDriving())
                sprite.move(time, delta);
        }

    }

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
                        if(sprite.isSolid())
                            sprite.onCollision(other, time, delta);
                        if(other.isSolid())
                            other.onCollision(sprite, time, delta);
                    }
                }

            }
        }

    }

    private static void clearAllLevelSlots()
    {
        for(int i = 0; i < 21; i++)
            Assets.unloadImage(i);

    }

    private void saveScores()
    {
        for(int i = 0; i < 3 && !insertScore(i, savedScore); i++);
        Assets.saveSettings();
    }

    private static boolean insertScore(int slotIndex, int score)
    {
        if(score > Config.highScores[slotIndex])
        {
            for(int i = 2; i > slotIndex; i--)
                Config.highScores[i] = Config.highScores[i - 1];

            Config.highScores[slotIndex] = score;
            return true;
        }
        return false;
    }

    private void updateBall()
    {
        updateSprites((long)GameCanvas.currentTime, (long)GameCanvas.frameTime);
        Vehicle other;
        int tileIndex;
        if(secondSprite.isPlayer)
        {
            if((tileIndex = findCell(firstSprite, false)) < 0)
                return;
            firstSprite.applyCell(tileIndex, GameCanvas.frameTime, 0, 0, true);
            other = secondSprite;
        } else
        {
            if((tileIndex = findCell(secondSprite, false)) < 0)
                return;
            secondSprite.applyCell(tileIndex, GameCanvas.frameTime, 0, 0, true);
            other = firstSprite;
        }
        other.syncTime((long)GameCanvas.currentTime);
    }

    public final int findCell(Vehicle vehicle, boolean update)
    {
        if(screen != 3)
        {
            // outside the game a sprite only counts while it is inside the screen margins
            if(((GameCanvas) this).screenX(vehicle.getLeft()) >= edgeMargin && ((GameCanvas) this).screenX(vehicle.getRight()) <= GameCanvas.screenWidth - edgeMargin && ((GameCanvas) this).screenY(vehicle.getTop()) >= edgeMargin && ((GameCanvas) this).screenY(vehicle.getBottom()) <= GameCanvas.screenHeight - edgeMargin)
                return -1;
            return 0;
        }
        return findNearestCell(vehicle, update);
    }

    public static int findNearestCell(Vehicle vehicle, boolean update)
    {
        int startCol = gridCol(vehicle.getLeft());
        int endCol = gridCol(vehicle.getRight());
        int startRow = gridRow(vehicle.getTop());
        int endRow = gridRow(vehicle.getBottom());
        int bestTileIndex = -1;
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
                if(vehicle.cellIndex == -1 || cellAllowed[tileIndex] != 0)
                    vehicle.cellIndex = tileIndex;
                if(cellBlocked[tileIndex] == 0)
                {
                    if(update)
                    {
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

    private void updateSprites(long time, long delta)
    {
        timeLeft = timeLeft > 0L ? timeLeft : 0L;
        for(Enumeration it = sprites.elements(); it.hasMoreElements();)
        {
            Vehicle sprite;
            if((sprite = (Vehicle)it.nextElement()).visible)
                sprite.update(time, delta);
        }

    }

    public final boolean isLevelDone()
    {
        if(screen == 3 && remaining <= 0)
            return true;
        return false;
    }

    public final void showAbout()
    {
        GameCanvas.showText(MenuBox.wrapText("\u041e\u0431 \u0438\u0433\u0440\u0435:=\u043f\u0435\u0440\u0435\u0432\u0451\u043b \u043d\u0430 \u0440\u0443\u0441\u0441\u043a\u0438\u0439=Quiet Lark=\u0441\u0430\u0439\u0442 games.example=\u0417\u0430\u0445\u043e\u0434\u0438\u0442\u0435 \u043d\u0430 \u0444\u043e\u0440\u0443\u043c,=\u0442\u0430\u043c \u0432\u0441\u0435\u0433\u0434\u0430 \u043d\u043e\u0432\u044b\u0435 \u0438\u0433\u0440\u044b.==\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u043a\u0430 \u0438\u0433\u0440\u044b:=Northwind Games=\u0438=Bluefin Studio==\u041a\u043e\u043c\u0430\u043d\u0434\u0430 Bluefin Studio==\u0425\u0443\u0434\u043e\u0436\u043d\u0438\u043a=Marc Dulac==\u0414\u0438\u0437\u0430\u0439\u043d\u0435\u0440=Henri Morel==\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0441\u0442\u044b=Paul Girard=Luc Bernard=Kevin Lin=Eric Wang=Tony Hsu=Leo Tang==\u0413\u0440\u0430\u0444\u0438\u043a\u0430=Claire Rousseau==\u0422\u0435\u0441\u0442=Remi Faure=Li Ming=Jules Lambert==\u041a\u043e\u043c\u0430\u043d\u0434\u0430 Northwind Games==\u0418\u0434\u0435\u044f \u0438\u0433\u0440\u044b=Yves Perrin==\u0414\u0438\u0437\u0430\u043d \u0443\u0440\u043e\u0432\u043d\u0435\u0439=Hugo Mercier==\u0417\u0432\u0443\u043a=Tin Bell Audio",
                GameCanvas.textWidth, Config.font));
        GameCanvas.setCommands((byte)5);
    }

    public final byte handleMenuInput()
    {
        updateBall();
        boolean menuChangeRequested = false;
        if(super.splashStep == 2)
        {
            menuChangeRequested = handleRouteInput();
        } else
        {
            if(super.splashStep == 3)
            {
                MenuBox.scroll(GameCanvas.keys, GameCanvas.frameTime);
                if((GameCanvas.keys & 0x30) != 0 || (GameCanvas.keys & 0x40) != 0)
                {
                    boolean soundChoice = (GameCanvas.keys & 0x30) != 0;
                    GameCanvas.popCommand();
                    Config.soundOn = soundChoice;
                    MenuBox.close();
                    menuChangeRequested = true;
                }
            }
            // splash screens advance on a key press or after three seconds
            GameCanvas.idleTime += GameCanvas.frameTime;
            if(GameCanvas.idleTime >= 3000 || GameCanvas.keys != 0)
            {
                GameCanvas.idleTime = 0;
                if(super.splashStep != 3)
                    menuChangeRequested = true;
            }
        }
        if(menuChangeRequested)
        {
            super.splashStep++;
            if(super.splashStep == 2 && Config.languagePending)
            {
                GameCanvas.showMenu(Config.languageNames, 0, false);
                GameCanvas.popCommand();
                GameCanvas.setCommands((byte)7);
            } else
            if(super.splashStep == 2)
                super.splashStep++;
            if(super.splashStep == 3)
            {
                GameCanvas.showText(MenuBox.wrapText(Assets.getText(Config.textSound), GameCanvas.textWidth, Config.font));
                GameCanvas.popCommand();
                GameCanvas.setCommands((byte)2);
                return 0;
            }
            if(super.splashStep >= 4)
                return 2;
        }
        return 0;
    }

    public final byte handleIntroInput()
    {
        updateBall();
        boolean leaveState = false;
        switch(subState)
        {
        case 1:
            MenuBox.scroll(GameCanvas.keys, GameCanvas.frameTime);
            if((GameCanvas.keys & 0x20) == 0 && (GameCanvas.keys & 0x10) == 0)
            {
                if((GameCanvas.keys & 0x40) != 0)
                {
                    MenuBox.close();
                    subState = 0;
                }
                break;
            }
            GameCanvas.midlet.quit();
            break;

        case 2:
            MenuBox.scroll(GameCanvas.keys, GameCanvas.frameTime);
            if((GameCanvas.keys & 0x40) == 0 && (GameCanvas.keys & 0x10) == 0)
                break;
            GameCanvas.popCommand();
            GameCanvas.setCommands((byte)6);
            MenuBox.close();
            subState = 0;
            break;

        default:
            int selectedIndex = MenuBox.handleKeys(GameCanvas.keys, GameCanvas.frameTime);
            switch(GameCanvas.menuScreen)
            {
            case 0:
                MenuBox.setMargins(200, 0);
                for(int i = 0; i < GameCanvas.commands.length; i++)
                    GameCanvas.popCommand();

                GameCanvas.popCommand();
                GameCanvas.setCommands((byte)6);
                if((GameCanvas.keys & 0x40) != 0)
                {
                    MenuBox.select(super.mainMenuItems.length - 1);
                    break;
                }
                byte menuId;
                if((menuId = handleSubMenu(selectedIndex)) >= 0)
                    return menuId;
                break;

            case 1:
                if((GameCanvas.keys & 0x40) != 0)
                {
                    GameCanvas.popCommand();
                    GameCanvas.menuScreen = 0;
                    MenuBox.reset();
                    GameCanvas.showMenu(super.mainMenuItems, 0, false);
                    break;
                }
                switch(selectedIndex)
                {
                case 0:
                    GameCanvas.menuScreen = 2;
                    MenuBox.reset();
                    GameCanvas.showMenu(super.soundItems, 0, false);
                    MenuBox.select(Config.soundOn ? 1 : 0);
                    GameCanvas.setCommands((byte)2);
                    break;

                case 1:
                    GameCanvas.menuScreen = 3;
                    MenuBox.reset();
                    GameCanvas.showMenu(super.vibrationItems, 0, false);
                    MenuBox.select(Config.vibrationOn ? 1 : 0);
                    GameCanvas.setCommands((byte)2);
                    break;

                case 2:
                    showPauseMenu();
                    GameCanvas.setCommands((byte)3);
                    break;
                }
                break;

            case 2:
                if((GameCanvas.keys & 0x40) != 0)
                    leaveState = true;
                else
                if(selectedIndex != -1)
                {
                    leaveState = true;
                    Config.soundOn = selectedIndex == 1;
                    Assets.saveSettings();
                    if(Config.soundOn)
                    {
                        if(Config.sounds[24] == null)
                            Assets.loadSound(24);
                        Assets.playSound(24, true);
                        Assets.playSound(24, true);
                    } else
                    {
                        Assets.stopSound();
                    }
                }
                if(leaveState)
                {
                    GameCanvas.popCommand();
                    GameCanvas.popCommand();
                    GameCanvas.setCommands((byte)6);
                    MenuBox.reset();
                    GameCanvas.showMenu(super.optionsItems, 0, false);
                    GameCanvas.menuScreen = 1;
                }
                break;

            case 3:
                if((GameCanvas.keys & 0x40) != 0)
                    leaveState = true;
                else
                if(selectedIndex != -1)
                {
                    leaveState = true;
                    Config.vibrationOn = selectedIndex == 1;
                    if(Config.vibrationOn)
                        Assets.vibrate(500);
                    else
                        Assets.stopVibration();
                    Assets.saveSettings();
                }
                if(leaveState)
                {
                    GameCanvas.popCommand();
                    GameCanvas.popCommand();
                    GameCanvas.setCommands((byte)6);
                    MenuBox.reset();
                    GameCanvas.showMenu(super.optionsItems, 0, false);
                    GameCanvas.menuScreen = 1;
                }
                break;

            case 4:
                if(!Config.languagePending && (GameCanvas.keys & 0x40) != 0)
                    leaveState = true;
                else
                if(selectedIndex != -1)
                {
                    leaveState = true;
                    Config.language = (byte)selectedIndex;
                    Assets.saveSettings();
                    ((GameCanvas) this).applyLanguage();
                }
                if(leaveState)
                {
                    GameCanvas.popCommand();
                    MenuBox.reset();
                    if(!Config.languagePending)
                    {
                        GameCanvas.showMenu(super.optionsItems, 0, false);
                        MenuBox.select(2);
                        GameCanvas.menuScreen = 1;
                    } else
                    {
                        Config.languagePending = false;
                        GameCanvas.showMenu(super.mainMenuItems, 0, false);
                        GameCanvas.menuScreen = 0;
                        GameCanvas.setCommands((byte)6);
                    }
                }
                break;

            case 5:
                if((GameCanvas.keys & 0x40) != 0)
                {
                    GameCanvas.popCommand();
                    GameCanvas.setCommands((byte)6);
                    MenuBox.reset();
                    GameCanvas.showMenu(super.mainMenuItems, 0, false);
                    MenuBox.select(0);
                    gameOverExit = false;
                    GameCanvas.menuScreen = 0;
                    break;
                }
                // only levels already reached can be started
                if(selectedIndex != -1 && selectedIndex <= Config.maxLevel)
                {
                    if(gameOverExit)
                    {
                        gameOverExit = false;
                        GameCanvas.popCommand();
                    }
                    GameCanvas.popCommand();
                    GameCanvas.setCommands((byte)1);
                    setStage(selectedIndex);
                    return 6;
                }
                break;

            case 6:
                if((GameCanvas.keys & 0x40) != 0)
                {
                    GameCanvas.popCommand();
                    GameCanvas.setCommands((byte)6);
                    MenuBox.reset();
                    GameCanvas.showMenu(super.mainMenuItems, 0, false);
                    GameCanvas.menuScreen = 0;
                    break;
                }
                MenuBox.select(0);
                break;
            }
            break;
        }
        return 0;
    }

    private byte handleSubMenu(int menuIndex)
    {
        switch(menuIndex)
        {
        case 0:
            GameCanvas.menuScreen = 5;
            MenuBox.reset();
            GameCanvas.showMenu(levelNames, 0, true);
            return -1;

        case 1:
            GameCanvas.menuScreen = 6;
            MenuBox.reset();
            GameCanvas.showMenu(highScoreLines, 0, false);
            GameCanvas.setCommands((byte)5);
            return -1;

        case 2:
            GameCanvas.menuScreen = 1;
            MenuBox.reset();
            GameCanvas.showMenu(super.optionsItems, 0, false);
            return -1;

        case 3:
            String helpLines[] = MenuBox.wrapText(Assets.getText(Config.textHelpBody), GameCanvas.textWidth, Config.font);
            subState = 2;
            GameCanvas.showText(helpLines);
            MenuBox.setMargins(5, 5);
            MenuBox.setTextColor(255, 255, 255);
            MenuBox.setBorderColor(100, 100, 100);
            GameCanvas.setCommands((byte)5);
            return -1;

        case 4:
            return 5;

        case 5:
            String confirmQuitLines[] = MenuBox.wrapText(Assets.getText(Config.textQuitConfirm), GameCanvas.textWidth, Config.font);
            subState = 1;
            GameCanvas.showText(confirmQuitLines);
            GameCanvas.setCommands((byte)2);
            return -1;
        }
        return -1;
    }

    private void setStage(int loadIndex)
    {
        world = 4;
        score = 0;
        savedScore = 0;
        levelIndex = loadIndex;
        levelNumber = loadIndex;
        lives = 3;
    }

    private static byte checkStageUnlocked()
    {
        Assets.loadImage(Config.preloadImages[GameCanvas.progressValue]);
        if(GameCanvas.progressValue >= Config.preloadImages.length)
        {
            GameCanvas.popCommand();
            return 3;
        } else
        {
            return 0;
        }
    }

    public final byte handlePlayInput()
    {
        if(subState == 1)
        {
            MenuBox.scroll(GameCanvas.keys, GameCanvas.frameTime);
            if((GameCanvas.keys & 0x20) == 0 && (GameCanvas.keys & 0x10) == 0)
            {
                if((GameCanvas.keys & 0x40) != 0)
                {
                    GameCanvas.popCommand();
                    GameCanvas.setCommands((byte)4);
                    MenuBox.close();
                    subState = 0;
                }
                return 0;
            }
            GameCanvas.popCommand();
            MenuBox.close();
            saveScores();
            loadLevelSprites(0);
            Vehicle.levelAborted = true;
            return 2;
        }
        if(state != 1 && state != 3)
        {
            if((GameCanvas.keys & 0x40) != 0 && state != 6 && state != 5)
            {
                String pauseLines[] = MenuBox.wrapText(buildLevelTitle(), GameCanvas.textWidth, Config.font);
                subState = 1;
                GameCanvas.showText(pauseLines);
                GameCanvas.popCommand();
                GameCanvas.setCommands((byte)2);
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
        return updateState();
    }

    private String buildLevelTitle()
    {
        return (new StringBuffer()).append(Assets.getText(Config.textQuitLevel)).append(" ").append(" ")
                .toString();
    }

    public final byte handleLevelInput()
    {
        MenuBox.scroll(GameCanvas.keys, GameCanvas.frameTime);
        if((GameCanvas.keys & 0x40) == 0 && (GameCanvas.keys & 0x10) == 0)
            return 0;
        MenuBox.setMargins(200, 0);
        return 2;
    }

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

    public final void addTime(int timeDivisor)
    {
        timeLeft += levelTime / timeDivisor;
        if(timeLeft > levelTime)
            timeLeft = levelTime;
    }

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

    public static int interpolate(long mod, long periodMs, int min, int max)
    {
        if(periodMs == 0L)
            return min;
        return (int)((Vehicle.sine((int)(mod * 100000L / periodMs) % 50000 + 25000) + 1000L) * (max - min) / 1000L) + min;
    }

    private static boolean isLocaleMatched()
    {
        int i = 1;
        String mdevice = System.getProperty("microedition.locale");
        if(mdevice != null)
        {
            char mlocale[] = mdevice.toCharArray();
            for(int j = 0; j < Config.localeCodes.length; j++)
            {
                char lang[] = Config.localeCodes[j].toCharArray();
                if(mlocale.length >= lang.length)
                {
                    int k;
                    for(k = 0; k < lang.length && mlocale[k] == lang[k]; k++);
                    if(k >= lang.length)
                    {
                        i = 0;
                        Config.language = (byte)j;
                        GameCanvas.reloadTexts();
                        break;
                    }
                }
            }

        }
        return i == 0;
    }

    private boolean handleRouteInput()
    {
        boolean menuChangeRequested = false;
        if((GameCanvas.keys & 2) != 0 && MenuBox.selected == MenuBox.items.length - 1)
            MenuBox.select(MenuBox.items.length - 1);
        else
            MenuBox.handleKeys(GameCanvas.keys, GameCanvas.frameTime);
        if((GameCanvas.keys & 0x30) != 0)
        {
            menuChangeRequested = true;
            Config.language = (byte)MenuBox.selected;
            Config.languagePending = false;
            Assets.saveSettings();
            ((GameCanvas) this).applyLanguage();
        }
        return menuChangeRequested;
    }

    public static int nearestCol = 0;
    public static int nearestRow = 0;
    public static boolean cellsAdjacent = false;
    public static boolean rowsAdjacent = false;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int buttonHeight;
    private static int bodyHeight;
    public static int timerCenter;
    public static int scoreX;
    public static int scoreMargin;
    public static int livesX;
    public static int bottomMargin;
    public byte subState;
    public int grayLevel = 100;
    private static final int loadingBarY = GameCanvas.screenHeight - 6;
    private static final int loadingBarWidth = GameCanvas.screenWidth - 6;
    private static final int loadingTextY = loadingBarY - 30;
    private int scrollOffset;
    public static long levelTime = 30000L;
    protected Vector sprites = new Vector();
    protected Vector pendingSprites = new Vector();
    protected Vector removedSprites = new Vector();
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int gridOriginCol;
    private static int gridOriginRow;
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
    public long timeLeft;
    public long stateStart;
    public int state;
    public int nextState;
    public boolean stateEntering = true;
    public boolean timerRunning = false;
    public Vehicle hitSprite;
    public int remaining;
    public static byte screen = 1;
    protected static boolean loading = false;
    public static int loadTotal = 1;
    public static int loadProgress = -1;
    public int levelIndex;
    public int levelNumber;
    private boolean resultReady;
    public static boolean loadingDone = false;
    public int world = 0;
    public static String tipLines[];
    public static int levelSprites[][][];
    public static byte levelGrids[][][];
    public static int levelTimes[];
    public static int levelStartX[];
    public static int cellSpeeds[];
    public static int cellPoints[];
    public static int wallRows[][];
    public static int wallCols[][];
    public static int levelPlanes[];
    public static int levelBonuses[];
    public static boolean hasPower[];
    public static boolean hasShield[];
    public static int ballRows[][];
    public static int ballCols[][];
    public static int paddleRows[][];
    public static int paddleCols[][];
    public static int brickHits[];
    public static boolean brickSolid[];
    public static int brickPoints[];
    public static boolean brickFragile[];
    public static boolean brickMoving[];
    public static int tileIds[][];
    public static boolean tileFlags[];
    public static int tileCounts[];
    public static boolean tileSolid[];
    public static int hitFrames[];
    public static int idleFrames[];
    public static int frameSpans[];
    public static boolean frameFlags[];
    public static boolean frameLoops[];
    public static int frameData[][][][];
    public static int frameTimes[][];
    public static int frameSolid[][];
    public static boolean cellEnabled[];
    public static int typeLimits[];
    public static int frameDataAlt[][][][];
    public static int frameTableA[][];
    public static int frameRows[][];
    public static int frameCountA[];
    public static int frameTableB[][];
    public static int gridRowsB[][];
    public static int frameCountB[];
    public static int frameCountC[];
    public static int frameTableD[][];
    public static int cellTypes[];
    public static int cellFlags[];
    public static int tileSpeeds[];
    public static int tileScores[];
    public static int cellBlocked[];
    public static int cellAllowed[];
    public static int gridRowsC[][];
    public static int gridRowsA[][];
    public static int frameTableC[][];
    public static int defaultSizes[][];
    public static int defaultPositions[][];
    public static int defaultKeys[][];
    public static int defaultButtons[][];
    public static boolean gameOverExit;
    public static int counterA;
    public static int counterB;
    public Object paintLock = new Object();
    public static int resourceIds[];
    public static int defaultResourceIds[];
    public static boolean gameOver;
    public static int fixedCount;
    public static int orderIndex;
    public int livesBackup;
    public static boolean playing;
    private int edgeMargin = 10;
    public static long nearestDistance;
    public static long lastDistance;

    static
    {
        int palette[] = {
            8225451, 9229311, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        typeLimits = new int[] {
            Integer.MAX_VALUE, 1, 1, 1, 1, 1, 1, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MAX_VALUE, 1, 1, Integer.MAX_VALUE, 1, 1, 1, Integer.MAX_VALUE, 15, 15, 15
        };
        defaultSizes = new int[][] {
            {
                200, 200, 200, 200
            }
        };
        defaultPositions = new int[][] {
            {
                100, 100
            }
        };
        defaultKeys = new int[][] {
            {
                65, 64, 63, 62
            }
        };
        defaultButtons = new int[][] {
            {
                62, 66
            }
        };
        gameOverExit = false;
        counterA = 0;
        counterB = 0;
        defaultResourceIds = new int[] {
            42, 43, 44, 47, 37, 50, 52, 39
        };
        gameOver = false;
        fixedCount = 0;
        orderIndex = 0;
        playing = false;
        nearestDistance = 999999999L;
        lastDistance = 0L;
    }
}
