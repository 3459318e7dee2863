/*
 * Models one game sprite whose behaviour is chosen by an integer category read from GameView spawn
 * tables in setSpawnId: category-1 sprites come in linked pairs in which one is the pivot and the
 * other is held on a circle around it, while other categories act as pickups, blocks, oscillating
 * sprites, zones, markers and portals. The public entry points are updatePhysics to move sprites,
 * step to sweep a pivot against tiles and apply tile effects, collidesWith and onHit for sprite
 * contacts, and paint to draw. The pair's velocity, rotation speed, turn direction and several
 * throttling timestamps are static, so every instance shares one motion state. Angles use 100000
 * units per full turn, trigonometric results are scaled by 1000, and the tile cells used in step
 * are 270000 position units wide.
 */
import javax.microedition.lcdui.Graphics;

public final class Vehicle {
    /**
     * Cosine of a quarter turn sampled at 55 evenly spaced points and scaled by 1000, falling from
     * 1000 at index 0 to 0 at index 54; sine mirrors it into the other three quarters.
     */
    private static final int[] cosTable = {1000, 999, 998, 996, 993, 989, 984, 979, 973, 965, 957, 949, 939, 929, 918, 906,
            893, 880, 866, 851, 835, 819, 802, 784, 766, 747, 727, 707, 686, 664, 642, 620, 597, 573, 549, 524, 500,
            474, 448, 422, 396, 369, 342, 314, 286, 258, 230, 202, 173, 144, 116, 87, 58, 29, 0};
    /**
     * Index 54 marks a quarter turn, so the half, three-quarter and full-turn indexes below are
     * 108, 162 and 216.
     */
    private static final int quarterIndex = cosTable.length - 1;
    private static final int halfTurnIndex = quarterIndex << 1;
    private static final int threeQuarterIndex = quarterIndex * 3;
    private static final int fullTurnIndex = quarterIndex << 2;
    /**
     * Static timestamps shared by all instances: lastFlipTime throttles tick, lastPhysicsTime
     * makes the pair's physics run once per elapsedTime value, and lastLineTime makes the
     * connecting line draw once per elapsedTime value.
     */
    private static long lastFlipTime;
    private static long lastPhysicsTime;
    private static long lastLineTime;
    /**
     * Delay, counted in the same units as the delta passed to updatePhysics, that a portal waits
     * after a launch before it can capture again.
     */
    private static long resetDelay = 300L;
    /**
     * These frame tables are static, so a setSpawnId call with custom frames rewrites them for
     * every instance.
     */
    private static int[][][] spinFrames = {{{42}, {43}}, {{44}, {47}}}; // [color][side][frame]
    private static final int[] spinDurations = {1000};
    private static int[][] idleFramesTab = {{37}, {50}}; // [color][frame]
    private static final int[] idleDurations = {400};
    private static int[][] hitFramesTab = {{52}, {39}}; // [color][frame]
    private static final int[] hitDurations = {400};
    /**
     * Heading units added per 100 units of delta in advanceAngle; a boosted portal raises its
     * magnitude, and a launch in updatePhysics resets it to baseRotationSpeed, which is used there
     * as a divisor and so must be nonzero.
     */
    public static int rotationSpeed = 4347;
    public static int baseRotationSpeed;
    /**
     * Current turn direction of the pair; flip toggles it, and callers of advanceAngle pass it or
     * its negation as the forward flag.
     */
    static boolean reversed;
    /**
     * When set, the next addVelocity call also copies the summed velocity into savedVelX/savedVelY
     * and then clears this flag.
     */
    private static boolean velocityPending = false;
    /**
     * Baseline velocity captured by addVelocity; isSlowerThanBase measures the current speed
     * against it.
     */
    public static int savedVelX = 0;
    public static int savedVelY = 0;
    /**
     * Shared velocity of the category-1 pair: friction in updatePhysics decays it, and bounces,
     * knockback, zones and portals overwrite it.
     */
    private static int velocityX;
    private static int velocityY;

    /**
     * Written by checkCollision: the offset between the two centres, with one axis zeroed in the
     * box case, and the squared distance in the circle case; onHit uses the offset as the
     * knockback direction.
     */
    long deltaX;
    long deltaY;
    long distSq;

    /**
     * Pivot position right after its physics move, restored by onHit when a non-solid block is
     * hit.
     */
    protected int oldX;
    protected int oldY;
    protected int velX;
    protected int velY;

    /**
     * Frame ids and per-frame durations; totalLength caches the sum of frameTimes and must be
     * positive before drawFrame runs, because drawFrame uses it as a modulus.
     */
    protected int[] frames;
    protected int[] frameTimes;
    protected boolean loopAnimation;
    /**
     * When either sprite in a test has this set, checkCollision uses a point-in-box test instead
     * of the circle test.
     */
    protected boolean boxCollision = true;
    private int totalLength;

    /**
     * The other sprite of a category-1 pair; flip and setPivot swap which of the two is the pivot.
     */
    Vehicle partner;
    boolean animated;
    int lives;
    int maxLives;
    boolean deadly;
    boolean persistent;
    int knockback;
    boolean pivotOnly;
    int anchorX;
    int anchorY;
    boolean regenerates;
    boolean rotator;
    private int width = 0;
    private int height = 0;
    int level;
    private int charge = 0;
    /**
     * Fade level out of 1000: update lowers it by 50 only while it is strictly between 0 and 1000,
     * so a zone set to 1000 stays put until onHit nudges it to 990 and then fades over 20 updates,
     * while the default 100 reaches 0 after two updates.
     */
    private int alpha = 100;
    boolean dirty;
    int startWidth;
    int endWidth;
    boolean toggleColor;
    int sizePercent;
    int color;
    /**
     * Time the block popped, or -1 until it pops; any other value stops the block's pulsing and
     * frame refresh and makes onEnd remove it.
     */
    private long hitTime;
    /**
     * step resets this to -1 before its cell lookups; updatePhysics treats -1 as no tile and
     * otherwise uses it as an index into the tile tables.
     */
    int trackIndex = -1;
    int spawnIndex;
    int category;
    int categoryIndex;
    boolean solid = true;
    protected int layer;
    /**
     * Frame-table column: 0 for the pivot and 1 for the follower, set by setPivot.
     */
    private int side;
    /**
     * Angle in 1/100000 turns that snapToAnchor uses to place the partner; advanceAngle reduces it
     * modulo 100000, which can leave it negative.
     */
    private int heading;
    protected long animTime;
    boolean isPivot;
    private boolean listed;
    protected int posX;
    protected int posY;
    protected int startX;
    protected int startY;
    /**
     * boosted, ready, captured and waiting form a portal's cycle: a ready portal captures the
     * pair, the next contact boosts the portal and the pair, a launch makes it wait, and once
     * resetDelay has passed it is ready again. On category-1 sprites boosted marks an armed
     * launch.
     */
    private boolean boosted = false;
    boolean visible = true;
    private boolean ready = true;
    private boolean captured = false;
    /**
     * Raised by a launch in updatePhysics and consumed by a boosted portal's updatePhysics, which
     * then starts the reset wait.
     */
    public static boolean boostPending = false;
    private boolean waiting = false;
    /**
     * Static, so all portals share one reset countdown.
     */
    private static long elapsed = 0L;

    /**
     * Returns 1000 times the cosine of angle, with 100000 as a full turn: the angle is folded into
     * 0..99999, rounded to the nearest of 216 table steps and mapped onto the quarter table by
     * symmetry. Example: 12500 gives index (12500*216+50000)/100000 = 27, so 707; 50000 gives
     * index 108, which lands in the half-turn branch and returns -1000.
     */
    public static final int sine(int angle) {
        // Java's % keeps the sign of the dividend, so this loop is what brings negative angles
        // into 0..99999.
        int phase = angle % 100000;
        while (phase < 0) {
            phase += 100000;
        }
        // Adding half the divisor rounds to the nearest table index instead of truncating.
        int idx = (int) (((long) phase * fullTurnIndex + 50000L) / 100000L);
        if (idx >= 0 && idx <= quarterIndex) {
            return cosTable[idx];
        } else if (idx >= quarterIndex && idx <= halfTurnIndex) {
            return -cosTable[halfTurnIndex - idx];
        } else if (idx >= halfTurnIndex && idx <= threeQuarterIndex) {
            return -cosTable[idx - halfTurnIndex];
        } else if (idx >= threeQuarterIndex && idx <= fullTurnIndex) {
            return cosTable[fullTurnIndex - idx];
        } else {
            return 0;
        }
    }

    /**
     * Returns 1000 times the sine of angle, computed as sine of a quarter turn minus angle; for
     * example cosine(25000) is sine(0), which is 1000.
     */
    private static int cosine(int angle) {
        return sine(25000 - angle);
    }

    /**
     * Replaces the frame set without touching animTime, so refreshShape can reselect frames on
     * every update while the animation keeps its place. It also clears loopAnimation, which keeps
     * the end callback off until a caller turns it back on.
     */
    private void setFrames(int[] frames, int[] frameTimes) {
        this.frames = frames;
        this.frameTimes = frameTimes;
        for (int i = totalLength = 0; i < frameTimes.length; i++) {
            totalLength += frameTimes[i];
        }
        loopAnimation = false;
    }

    /**
     * Restarts the animation at time 0; loop is assigned after setFrames because setFrames clears
     * it.
     */
    private void setFramesAndLoop(int[] frames, int[] frameTimes, boolean loop) {
        animTime = 0L;
        setFrames(frames, frameTimes);
        loopAnimation = loop;
    }

    /**
     * The start position is set too, so the next sweep in step or collidesWith sees no travel.
     */
    private void setPosition(int x, int y) {
        startX = posX = x;
        startY = posY = y;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final int getLayer() {
        return layer;
    }

    /**
     * Edges use truncated half sizes, so a sprite with an odd size spans one unit less than its
     * size.
     */
    public final int getLeft() {
        return posX - (width / 2);
    }

    public final int getRight() {
        return posX + (width / 2);
    }

    public final int getTop() {
        return posY - (height / 2);
    }

    public final int getBottom() {
        return posY + (height / 2);
    }

    /**
     * velX*dt is computed as a long and then narrowed back to int.
     */
    private void moveX(int velX, long dt) {
        posX = (int) (posX + velX * dt);
    }

    private void moveY(int velY, long dt) {
        posY = (int) (posY + velY * dt);
    }

    private void setVelocity(int velX, int velY) {
        this.velX = velX;
        this.velY = velY;
    }

    public final void markListed() {
        listed = true;
    }

    public final void markUnlisted() {
        listed = false;
    }

    public final boolean isListed() {
        return listed;
    }

    /**
     * Saves the pre-move position in startX/startY so that step and collidesWith can sweep from
     * there to the new position, then moves by velocity times dt.
     */
    private void update(long dt) {
        updateCameraSpeed(dt);
        startX = posX;
        startY = posY;
        moveX(velX, dt);
        moveY(velY, dt);
        if (alpha < 1000 && alpha > 0) {
            alpha -= 50;
        }
    }

    public final void drawFrame(Graphics g, long dt) {
        animTime = animTime % totalLength;
        // Walks cumulative end times until one exceeds the current time. With durations {100, 200}
        // and time 150, 150 >= 100 moves to frame 1, whose end is 300, so frame 1 is drawn;
        // because the modulus keeps time below totalLength, the walk stops at the last frame at
        // the latest.
        int ptr = 0;
        for (int time = (int) animTime, timeCounter = frameTimes[0]; ptr < frameTimes.length && time >= timeCounter; timeCounter += frameTimes[++ptr])
            ;
        int spriteWidth = Assets.imageWidth(frames[ptr]);
        int spriteHeight = Assets.imageHeight(frames[ptr]);
        int apX = (spriteWidth >> 1);
        int apY = (spriteHeight >> 1);
        int xx = GameCanvas.instance.screenX(getX()) - apX;
        int yy = GameCanvas.instance.screenY(getY()) - apY;

        Assets.drawImage(g, frames[ptr], xx, yy, 0);
        animTime += dt;
        // onEnd fires once per pass through the frames, because the next call wraps animTime back
        // below totalLength.
        if (animTime >= totalLength && loopAnimation) {
            onEnd();
        }
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Tests this sprite against other at its current position. For a pivot whose Manhattan travel
     * since startX/startY exceeds 80000 and that did not hit there, it also tests evenly spaced
     * points along the path, so a fast move is not missed. The position is put back before
     * returning, and the delta fields keep the values from the last test.
     */
    public final boolean collidesWith(Vehicle other) {
        long collTrig = 80000;
        int dX = posX - startX;
        int dY = posY - startY;
        int travelDist = Math.abs(dX) + Math.abs(dY);
        int ox = posX;
        int oy = posY;
        boolean ret = checkCollision(other);
        if (travelDist > collTrig && isPivot && !ret) {
            // Example: 200000 of travel along x gives 2 steps of 100000, testing start+100000 and
            // start+200000; the loop stops at the first hit.
            int steps = (int) (travelDist / collTrig);
            if (steps != 0) {
                posX = startX;
                posY = startY;
                int xincPerStep = dX / steps;
                int yincPerStep = dY / steps;
                for (int i = 0; i < steps && !ret; ret = checkCollision(other), i++) {
                    posX += xincPerStep;
                    posY += yincPerStep;
                }
                posX = ox;
                posY = oy;
            }
        }
        return ret;
    }


    /**
     * The box branch treats this sprite as a point and the other as a box. The circle branch
     * compares the squared centre distance with the product of the summed half width and half
     * height. When only this sprite uses boxes, the test runs from the other sprite's side and
     * both sprites' deltas are then sign-flipped, so in the box branch the other sprite always has
     * a box.
     */
    private boolean checkCollision(Vehicle sprite) {
        if (boxCollision || sprite.boxCollision) {
            if (!sprite.boxCollision) {
                boolean retv = sprite.collidesWith(this);
                deltaX = -deltaX;
                deltaY = -deltaY;
                sprite.deltaX = -sprite.deltaX;
                sprite.deltaY = -sprite.deltaY;
                return retv;
            }
            int r11, r12, r13, r14, r21, r22, r23, r24;
            r11 = posX;
            r12 = posX;
            r13 = posY;
            r14 = posY;
            r21 = sprite.posX - sprite.width / 2;
            r22 = sprite.posX + sprite.width / 2;
            r23 = sprite.posY - sprite.height / 2;
            r24 = sprite.posY + sprite.height / 2;
            boolean overlapX = overlaps(r11, r12, r21, r22);
            boolean overlapY = overlaps(r13, r14, r23, r24);
            deltaX = getX() - sprite.getX();
            sprite.deltaX = -deltaX;
            deltaY = getY() - sprite.getY();
            sprite.deltaY = -deltaY;
            // Keeps only the axis of smaller penetration. Example with both sizes 80000: an offset
            // of (70000, 20000) gives an x penetration of 10000 and a y penetration of 60000, so
            // deltaY is zeroed and the offset points along x.
            if ((width + sprite.width) / 2 - Math.abs(deltaX) > ((height + sprite.height) / 2 - Math.abs(deltaY))) {
                deltaX = 0;
                sprite.deltaX = 0;
            } else {
                deltaY = 0;
                sprite.deltaY = 0;
            }
            return overlapX && overlapY;
        }
        deltaX = getX() - sprite.getX();
        sprite.deltaX = -deltaX;
        deltaY = getY() - sprite.getY();
        sprite.deltaY = -deltaY;
        // Example for two sprites of size 80000: both factors are 80000, so centres closer than
        // 80000 collide.
        long halfW = (sprite.width + width) / 2;
        long halfH = (sprite.height + height) / 2;
        distSq = deltaX * deltaX + deltaY * deltaY;
        sprite.distSq = distSq;
        return (distSq < halfW * halfH);
    }

    /**
     * True when the closed intervals [x1,x2] and [y1,y2] overlap, found by checking whether either
     * end of one lies inside the other; with x1 == x2 it becomes a point-in-interval test.
     */
    private static boolean overlaps(int x1, int x2, int y1, int y2) {
        if (inRange(x1, y1, y2)) {
            return true;
        }
        if (inRange(x2, y1, y2)) {
            return true;
        }
        if (inRange(y1, x1, x2)) {
            return true;
        }
        return inRange(y2, x1, x2);
    }

    private static boolean inRange(int x, int s, int e) {
        return (x >= s && x <= e);
    }

    /**
     * For a pivot, sweeps from startX/startY to the current position in steps of at most 40000
     * until a cell is reported, and leaves the sprite at that step. It then bounces off any cell
     * at the final position and applies deadly tiles to category 1. Example: 90000 along x has
     * norm 90000, giving 3 steps of 30000; with 100001 the steps are 33333, and a sweep with no
     * hit ends 2 units short.
     */
    public final void step(long time, long dt) {
        trackIndex = -1;
        long cs = 40000;
        long vx = posX - startX;
        long vy = posY - startY;
        int dist = (int) octagonalNorm(vx, vy);
        int coll = -1;
        if (dist > 0 && isPivot) {
            int steps = (int) (dist / cs) + 1;
            posX = startX;
            posY = startY;
            int stepX = (int) (vx / steps);
            int stepY = (int) (vy / steps);
            GameView.collisionRepeats = 0;
            for (int i = 0; i < steps && coll < 0; i++) {
                posX += stepX;
                posY += stepY;
                coll = GameView.findNearestCell(this, false);
                // The sweep also stops once more than five steps report the cell held in
                // GameView.repeatTile; the counter is reset just before the loop.
                if (GameView.repeatTile == coll) {
                    GameView.collisionRepeats++;
                }
                if (GameView.collisionRepeats > 5) {
                    break;
                }
            }
        }
        if ((coll = GameView.findNearestCell(this, true)) >= 0) {
            // Cell centres sit 135000 into 270000-wide cells, so px/py are the offset from the
            // centre of the hit cell. When GameView.cellsAdjacent is false the side is chosen by
            // geometry: |px| < |py| means the sprite is above or below the centre, which bounceOff
            // handles as the horizontal case.
            int mx = (GameView.nearestCol * 270000) + 135000;
            int px = posX - mx;
            int my = (GameView.nearestRow * 270000) + 135000;
            int py = posY - my;
            bounceOff(coll, dt, px, py, (GameView.cellsAdjacent) ? GameView.rowsAdjacent : Math.abs(px) < Math.abs(py));
        }
        // Deadly tiles affect only category 1, and pivot-only tiles affect only the pivot sprite.
        if (GameView.tileDeadly[trackIndex] != 0 && category == 1) {
            boolean flip = ((GameView.tilePivotOnly[trackIndex] != 0 && isPivot) || (GameView.tilePivotOnly[trackIndex] == 0));
            if (flip) {
                ((GameView) GameCanvas.instance).loseLife();
                if (GameData.vibrationOn) {
                    Assets.vibrate(300);
                }
                // The pivot is knocked back: its partner returns to its start position, motion
                // stops, the heading steps once against the normal turn direction, and flip swaps
                // the roles.
                if (isPivot) {
                    partner.posX = partner.startX;
                    partner.posY = partner.startY;
                    velocityX = 0;
                    velocityY = 0;
                    advanceAngle(dt, !reversed);
                    flip(time);
                }
                setHitFrames();
            }
        }
    }

    /**
     * Configures the sprite from the GameView tables: category comes from spawnCategories, and
     * categoryIndex is the position within that category, found by subtracting the category's
     * first spawn index. Each case sets size, frames, layer and collision shape, and blocks also
     * copy their lives, colour and behaviour flags.
     */
    public final void setSpawnId(int index) {
        int idx;
        // Custom ids are used in order: spin [0][0], [0][1], [1][0], [1][1], then idle [0] and
        // [1], six ids in all.
        if (GameView.customBallFrames) {
            idx = 0;
            for (int j = 0; j < spinFrames.length; j++) {
                for (int k = 0; k < spinFrames[j].length; k++) {
                    spinFrames[j][k][0] = GameView.ballFrameIds[idx++];
                }
            }
            for (int j = 0; j < idleFramesTab.length; j++) {
                idleFramesTab[j][0] = GameView.ballFrameIds[idx++];
            }
        }
        spawnIndex = index;
        category = GameView.spawnCategories[spawnIndex];
        categoryIndex = spawnIndex - GameView.categoryStarts[category];
        switch (category) {
            case 0:
                width = GameView.pickupSizes[categoryIndex][0];
                height = GameView.pickupSizes[categoryIndex][1];
                setFrames(GameView.pickupFrames[categoryIndex], GameView.pickupDurations[categoryIndex]);
                layer = 1;
                boxCollision = false;
                break;
            case 1:
                boxCollision = false;
                setDefaultSize();
                layer = 2;
                color = GameView.ballColors[index];
                dirty = true;
                break;
            case 2: {
                // Only required blocks of level 1 or below are added to the view's remaining
                // count.
                if (GameView.blockRequired[categoryIndex]) {
                    if (GameView.blockLevels[categoryIndex] <= 1) {
                        ((GameView) GameCanvas.instance).remaining++;
                    }
                }
                hitTime = -1L;
                lives = GameView.blockLives[categoryIndex];
                maxLives = GameView.blockLives[categoryIndex];
                deadly = GameView.blockDeadly[categoryIndex];
                persistent = GameView.blockPersistent[categoryIndex];
                knockback = GameView.blockKnockback[categoryIndex];
                pivotOnly = GameView.blockPivotOnly[categoryIndex];
                color = GameView.blockColors[categoryIndex];
                toggleColor = GameView.blockColorToggles[categoryIndex];
                sizePercent = GameView.blockHitSizes[categoryIndex];
                startWidth = GameView.blockWidths[categoryIndex][0];
                endWidth = GameView.blockWidths[categoryIndex][1];
                boxCollision = GameView.blockBoxCollision[categoryIndex];
                layer = GameView.blockLayers[categoryIndex];
                solid = GameView.blockSolid[categoryIndex];
                regenerates = GameView.blockRegenerates[categoryIndex];
                level = (GameView.blockLevels[categoryIndex]);
                // A block with horizontal motion goes to layer 2, whatever layer its table gives.
                if (GameView.blockMotion[categoryIndex][0] != 0) {
                    layer = 2;
                }
                dirty = true;
            }
            break;
            case 4:
                width = GameView.zoneSizes[categoryIndex][0];
                height = GameView.zoneSizes[categoryIndex][1];
                charge = GameView.zoneCharges[categoryIndex];
                layer = GameView.zoneLayers[categoryIndex];
                // Starting alpha at 1000 keeps update from fading the zone until onHit lowers it.
                alpha = 1000;
                rotator = GameView.zoneRotators[categoryIndex];
                animated = GameView.zoneAnimated[categoryIndex];
                pivotOnly = true;
                // Rotating zones use the circle test and the others use boxes.
                boxCollision = !rotator;
                if (animated) {
                    setFrames(GameView.zoneFrames[categoryIndex], GameView.zoneDurations[categoryIndex]);
                    // The second call restarts the animation at time 0 with the end callback off.
                    setFramesAndLoop(GameView.zoneFrames[categoryIndex], GameView.zoneDurations[categoryIndex], false);
                }
                if (rotator) {
                    break;
                }

                break;
            case 5:
                height = width = 0;
                setFrames(GameView.markerFrames[categoryIndex], GameView.markerDurations[categoryIndex]);
                layer = 1;
                break;
            case 6:
                layer = 1;
                // A portal is one 270000 cell in size and starts on the first frame of its set.
                width = height = 270000;
                boxCollision = false;
                setFrames(new int[]{GameView.portalFrames[categoryIndex][0]}, new int[]{GameView.portalDurations[categoryIndex][0]});
                break;
            default:
                break;
        }
    }

    public final boolean isSolid() {
        return (category == 0 || category == 1);
    }

    /**
     * Applies the effect of touching otherSprite according to this sprite's category. A category-1
     * sprite forwards the contact to zones, to portals when it is the pivot, and to blocks, then
     * handles life loss, knockback, realignment and reversal itself.
     */
    public final void onHit(Vehicle otherSprite, long elapsedTime, long delta) {
        switch (category) {
            case 0:
                if (otherSprite.category == 1) {
                    ((GameView) GameCanvas.instance).addLives(GameView.pickupLives[categoryIndex]);
                    if (GameView.pickupTimeDivisors[categoryIndex] > 0) {
                        ((GameView) GameCanvas.instance).addTime(GameView.pickupTimeDivisors[categoryIndex]);
                    }
                    ((GameView) GameCanvas.instance).queueRemoval(this);
                }
                break;
            case 1:
                if (otherSprite.category == 4) {
                    otherSprite.onHit(this, elapsedTime, delta);
                } else if (isPivot && otherSprite.category == 6) {
                    otherSprite.onHit(this, elapsedTime, delta);
                } else if (otherSprite.category == 2 && (isPivot || !otherSprite.pivotOnly)) {
                    otherSprite.onHit(this, elapsedTime, delta);
                    // No life is lost once the level is done.
                    if (otherSprite.deadly && (isPivot || !otherSprite.pivotOnly)
                            && !((GameView) GameCanvas.instance).isLevelDone()) {
                        ((GameView) GameCanvas.instance).loseLife();
                        if (GameData.vibrationOn) {
                            Assets.vibrate(300);
                        }
                        setHitFrames();
                    }
                    if (!otherSprite.pivotOnly && otherSprite.knockback != 0) {
                        // Knockback speed is knockback*300 along the contact offset, normalised by
                        // octagonalNorm. Example: knockback 2 and an offset of (100000, 0) give a
                        // norm of 100000 and a velocity of (600, 0).
                        long delay = otherSprite.knockback * 60 * 5;
                        long dist = (octagonalNorm(deltaX, deltaY));
                        velocityX = (int) ((deltaX * delay) / dist);
                        velocityY = (int) ((deltaY * delay) / dist);
                    }
                    // For the follower, a spent block that is not persistent ends the handling
                    // here, which skips realignment, reversal and the partner snap; otherwise
                    // alignWith turns the pair until this sprite is clear.
                    if (!isPivot && !otherSprite.pivotOnly) {
                        if (!otherSprite.persistent && otherSprite.lives <= 0) {
                            break;
                        }
                        alignWith(delta, otherSprite);
                    }
                    // Non-solid blocks reverse the pair: the partner returns to its post-move
                    // position, the heading steps once the other way, and flip swaps the pivot
                    // roles.
                    if (!otherSprite.solid) {
                        partner.posX = partner.oldX;
                        partner.posY = partner.oldY;
                        advanceAngle(delta, !reversed);
                        flip(elapsedTime);
                        setHitFrames();
                    }
                    if (isPivot) {
                        partner.snapToAnchor();
                    }
                }
                break;
            case 2:
                if (otherSprite.category == 1 && lives > 0) {
                    // Integer.MAX_VALUE lives marks a block that only plays its hit animation and
                    // never changes its lives.
                    if (lives == Integer.MAX_VALUE) {
                        showHitAnimation();
                        break;
                    }
                    // Colour 2 takes damage from any colour; a different colour either heals a
                    // regenerating block or has no effect.
                    if (color == 2) {
                        --lives;
                    } else if (color == otherSprite.color) {
                        --lives;
                    } else if (color != otherSprite.color && color != 2) {
                        if (!regenerates) {
                            break;
                        }
                        ++lives;
                    }
                    if (toggleColor) {
                        color = ((color == 0) ? 1 : 0);
                    }
                    // The new startWidth is a percentage of the current width, which lowers the
                    // bottom of the pulse range used by later updatePhysics calls; height is set
                    // to the width.
                    if (sizePercent != 100) {
                        startWidth = width * sizePercent / 100;
                        width = height = width;
                    }
                    // Slow contacts give a life back: at level 3, one life is added when
                    // |velocityX|+|velocityY| is below 300.
                    if (level > 1 && Math.abs(velocityX) + Math.abs(velocityY) < 100 * level) {
                        ++lives;
                    }
                    otherSprite.setIdleFrames();
                    // The block pops only when it has not popped yet and has no lives left, or
                    // when its lives have climbed to twice maxLives; otherwise it plays the hit
                    // animation. Example: with maxLives 2 it pops at 0 lives or after regenerating
                    // to 4.
                    if ((hitTime != -1L || lives > 0) && lives < 2 * maxLives) {
                        showHitAnimation();
                        break;
                    }
                    // Popping sets hitTime, adds 10 to the score and plays the pop frames with the
                    // end callback on, so that onEnd removes the block; only non-deadly blocks are
                    // reported through onSpriteHit.
                    hitTime = elapsedTime;
                    ((GameView) GameCanvas.instance).addScore(10);
                    setFramesAndLoop(GameView.blockPopFrames[categoryIndex], GameView.blockPopDurations[categoryIndex], true);
                    if (deadly) {
                        break;
                    }
                    ((GameView) GameCanvas.instance).onSpriteHit(this);
                }
                break;
            case 4:
                if (otherSprite.category == 1) {
                    if (otherSprite.isPivot) {
                        // Rotates the pivot about the zone centre by zoneParams[1]*1200 angle
                        // units per contact, using the usual rotation formula with trig values
                        // scaled by 1000; a parameter of 1 turns it by 1200/100000 of a turn. The
                        // follower is then placed again around it.
                        if (rotator) {
                            long ax = posX;
                            long ay = posY;
                            long bx = otherSprite.posX;
                            long by = otherSprite.posY;
                            long dX = bx - ax;
                            long dY = by - ay;
                            long mdX = dX * sine(GameView.zoneParams[categoryIndex][1] * 1200) - dY * cosine(GameView.zoneParams[categoryIndex][1] * 1200);
                            mdX /= 1000;
                            long mdY = dY * sine(GameView.zoneParams[categoryIndex][1] * 1200) + dX * cosine(GameView.zoneParams[categoryIndex][1] * 1200);
                            mdY /= 1000;
                            otherSprite.posX = (int) (mdX + ax);
                            otherSprite.posY = (int) (mdY + ay);
                            otherSprite.partner.snapToAnchor();
                        } else {
                            // Non-rotating zones set the shared velocity to the direction
                            // (zoneParams[1], zoneParams[2]) scaled by the speed zoneParams[0],
                            // and use that speed for the camera, or 400 when it is 0.
                            velocityX = GameView.zoneParams[categoryIndex][1] * GameView.zoneParams[categoryIndex][0];
                            velocityY = GameView.zoneParams[categoryIndex][2] * GameView.zoneParams[categoryIndex][0];
                            GameCanvas.cameraSpeed = GameView.zoneParams[categoryIndex][0];
                            if (GameCanvas.cameraSpeed == 0) {
                                GameCanvas.cameraSpeed = 400;
                            }
                        }
                    }
                    // A charged zone starts fading only from the untouched 1000, so further
                    // contacts do not restart the fade.
                    if (charge > 0) {
                        if (alpha == 1000) {
                            alpha -= 10;
                        }
                    }
                }
                break;
            case 6:
                if (otherSprite.category == 1) {
                    // rev holds the first four portal frames in reverse order and is used when
                    // reversed is false.
                    int[] rev = new int[GameView.portalFrames[categoryIndex].length];
                    rev[0] = GameView.portalFrames[categoryIndex][3];
                    rev[1] = GameView.portalFrames[categoryIndex][2];
                    rev[2] = GameView.portalFrames[categoryIndex][1];
                    rev[3] = GameView.portalFrames[categoryIndex][0];
                    // While boosted, the portal holds the sprite at its centre with no velocity
                    // and raises rotationSpeed by delta/5000 of itself on each contact, capped at
                    // twice the base speed; frame durations follow the speed. Example:
                    // rotationSpeed 4347 gives |10000000/4347/15| = 153 per frame.
                    if (boosted) {
                        otherSprite.posX = posX;
                        otherSprite.posY = posY;
                        otherSprite.startX = posX;
                        otherSprite.startY = posY;
                        velocityX = 0;
                        velocityY = 0;
                        rotationSpeed += (rotationSpeed * (int) delta) / 5000;
                        if (Math.abs(rotationSpeed) > Math.abs(2 * baseRotationSpeed)) {
                            rotationSpeed = 2 * baseRotationSpeed;
                        }
                        for (int i = 0; i < GameView.portalDurations[categoryIndex].length; i++) {
                            GameView.portalDurations[categoryIndex][i] = Math.abs((10000000 / rotationSpeed) / 15);
                        }
                        if (reversed) {
                            setFrames(GameView.portalFrames[categoryIndex], GameView.portalDurations[categoryIndex]);
                        } else {
                            setFrames(rev, GameView.portalDurations[categoryIndex]);
                        }
                    } else {
                        // A ready portal captures on first contact by centring the sprite,
                        // stopping motion and showing state frame 1; the next contact while
                        // captured boosts the portal and both sprites of the pair.
                        if (captured) {
                            captured = false;
                            otherSprite.partner.boosted = true;
                            otherSprite.boosted = true;
                            boosted = true;
                        } else {
                            if (ready) {
                                otherSprite.posX = posX;
                                otherSprite.posY = posY;
                                velocityX = 0;
                                velocityY = 0;
                                setFrames(new int[]{GameView.portalStateFrames[categoryIndex][1]}, new int[]{GameView.portalStateDurations[categoryIndex][1]});
                                ready = false;
                                captured = true;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public final boolean isBall() {
        return (category == 1);
    }

    /**
     * Places the sprite and its start position at (tx, ty). A marker also moves the view's target
     * sprite onto itself, clears that pair's boosted flags and falls through into case 1, so the
     * shared velocity is zeroed as well. Categories 2, 3, 4 and 6 store the point in
     * anchorX/anchorY, which blocks and category 3 oscillate around.
     */
    public final void setAnchor(int tx, int ty) {
        setPosition(tx, ty);
        switch (category) {
            case 5:
                ((GameView) GameCanvas.instance).getTargetSprite().setAnchor(getX(), getY());
                ((GameView) GameCanvas.instance).getTargetSprite().boosted = false;
                (((GameView) GameCanvas.instance).getTargetSprite()).partner.boosted = false;
            // For a pivot, the follower is placed again around it and its start position updated,
            // so the next sweep does not count the jump as travel.
            case 1:
                if (isPivot && partner != null) {
                    partner.snapToAnchor();
                    partner.startX = partner.posX;
                    partner.startY = partner.posY;
                }
                velocityX = 0;
                velocityY = 0;
                break;
            case 4:
            case 2:
            case 3:
            case 6:
                anchorX = tx;
                anchorY = ty;
                break;
        }
    }

    /**
     * Camera speed is 400 plus the larger velocity component capped at 2500, so it ranges from 400
     * to 2900.
     */
    private void updateCameraSpeed(long dt) {
        int max = Math.max(Math.abs(velocityX), Math.abs(velocityY));
        if (max > 2500) {
            max = 2500;
        }
        GameCanvas.cameraSpeed = 400 + max;
    }

    /**
     * Advances one frame. For category 1 only the first call per elapsedTime does work, acting on
     * the pivot: friction, movement, input with launches and flips, tile push and drift, rotation,
     * then placing the follower. Blocks pulse in size and oscillate around their anchor, category
     * 3 oscillates along its motion vector, portals run their reset timer, and zones and portals
     * finish with update and refreshShape.
     */
    public final void updatePhysics(long elapsedTime, long delta) {
        switch (category) {
            case 1:
                Vehicle vec = ((isPivot) ? this : partner);
                // Both sprites of a pair call this each frame; the static timestamp keeps the
                // second call from applying friction and motion again.
                if (elapsedTime != lastPhysicsTime) {
                    int relv = 100;
                    int sign;
                    if (vec.trackIndex != -1) {
                        relv = GameView.tileFriction[vec.trackIndex];
                    }
                    sign = ((velocityX < 0) ? -1 : 1);
                    // Friction removes delta*relv/50000 of each component: with velocity 1000,
                    // delta 50 and friction 100 it loses 100 and becomes 900. A component under 20
                    // in magnitude snaps to 0.
                    velocityX -= (velocityX * delta * relv) / 50000;
                    if ((velocityX * sign) < 20) {
                        velocityX = 0;
                    }
                    sign = ((velocityY < 0) ? -1 : 1);
                    velocityY -= (velocityY * delta * relv) / 50000;
                    if ((velocityY * sign) < 20) {
                        velocityY = 0;
                    }
                    vec.setVelocity(velocityX, velocityY);
                    vec.update(delta);
                    // oldX/oldY keep the post-move position so that onHit can restore it.
                    vec.oldX = vec.posX;
                    vec.oldY = vec.posY;
                    if (!((GameView) GameCanvas.instance).isLevelDone()) {
                        if (!GameView.inputLocked) {
                            if (hasInput()) {
                                // A key press while boosted launches the pair. The speed is 3000
                                // plus 1000 times rotationSpeed/base (4000 at base speed, 5000 at
                                // double), rotationSpeed returns to base, and the direction is the
                                // heading magnitude rounded to the nearest 6250, a sixteenth of a
                                // turn, with its sign set by the turn direction. Example: heading
                                // -40000 with reversed false gives (40000+3125)/6250 = 6, so angle
                                // 37500.
                                if (vec.boosted) {
                                    vec.boosted = false;
                                    vec.partner.boosted = false;
                                    int directionFactor = -1;
                                    if (!reversed) {
                                        directionFactor = 1;
                                    }
                                    int dynamicSpeed = ((rotationSpeed * 1000) / baseRotationSpeed) + 3000;
                                    rotationSpeed = baseRotationSpeed;
                                    int timingAngleOffset = directionFactor * ((Math.abs(vec.heading) + 3125) / 6250) * 6250;
                                    int velocityXCalc = dynamicSpeed * sine(timingAngleOffset) / 1000;
                                    int velocityYCalc = dynamicSpeed * cosine(timingAngleOffset) / 1000;
                                    velocityPending = true;
                                    // velocityPending makes this addVelocity also store the result
                                    // as the baseline for isSlowerThanBase, and boostPending tells
                                    // the boosted portal to start its reset wait.
                                    addVelocity(velocityXCalc, velocityYCalc);
                                    boostPending = true;
                                }
                                // tick may swap the roles, so vec moves to the other sprite of the
                                // pair before the tile push reads its tile and heading.
                                vec.tick(elapsedTime);
                                vec = vec.partner;
                                int trackForce = 0;
                                if (vec.trackIndex != -1) {
                                    trackForce = GameView.tilePush[vec.trackIndex];
                                }
                                // Track tiles push at a quarter turn from the heading, with the
                                // sign set by the turn direction.
                                if (trackForce > 0) {
                                    int fac = -1;
                                    if (!reversed) {
                                        fac = 1;
                                    }
                                    int positionalTrackPushVX = fac * trackForce * sine(vec.heading + 25000) / 1000;
                                    int positionalTrackPushVY = fac * trackForce * cosine(vec.heading + 25000) / 1000;
                                    velocityPending = true;
                                    addVelocity(positionalTrackPushVX, positionalTrackPushVY);
                                }
                                // Clearing the held keys makes one press act only once.
                                GameCanvas.keysHeld = 0;
                            }
                            // Drift tiles push along the same axis as the track push but with the
                            // opposite sign, and only while the view's timer runs. addVelocity is
                            // called every frame, with zero force when there is no drift, and each
                            // call refreshes the saved baseline.
                            int forgivenessForce = 0;
                            if (vec.trackIndex != -1 && ((GameView) GameCanvas.instance).timerRunning) {
                                forgivenessForce = GameView.tileDrift[vec.trackIndex];
                            }
                            int fac = -1;
                            if (reversed) {
                                fac = 1;
                            }
                            int forgivenessPushVX = fac * forgivenessForce * sine(vec.heading + 25000) / 1000;
                            int forgivenessPushVY = fac * forgivenessForce * cosine(vec.heading + 25000) / 1000;
                            velocityPending = true;
                            addVelocity(forgivenessPushVX, forgivenessPushVY);
                            // Rotation passes reversed as the forward flag; once the level is
                            // done, rotation continues only while the view's state is 2.
                            vec.advanceAngle(delta, reversed);
                        }
                    } else {
                        if (((GameView) GameCanvas.instance).state == 2) {
                            vec.advanceAngle(delta, reversed);
                        }
                    }
                    // The start position is recorded before snapToAnchor, which moves the sprite
                    // only when it is not the pivot.
                    vec.partner.startX = vec.partner.posX;
                    vec.partner.startY = vec.partner.posY;
                    vec.partner.snapToAnchor();
                    lastPhysicsTime = elapsedTime;
                }
                return;
            case 2:
                update(delta);
                // Popped blocks and blocks below zero lives still move by their velocity but stop
                // pulsing and oscillating.
                if (lives < 0 || hitTime != -1L) {
                    return;
                }
                // The pulse size is then adjusted by band: above 140000 it shrinks by 20000, from
                // 80000 to 140000 it grows by 60000, and below 80000 it grows by 30000. Example:
                // 100000 becomes 160000.
                int side = GameView.interpolate(elapsedTime, GameView.blockPulsePeriods[categoryIndex], startWidth, endWidth);
                width = height = side;
                if (width > 140000) {
                    width = height -= 20000;
                } else if (width >= 80000 && width <= 140000) {
                    width = height += 60000;
                } else if (width < 80000) {
                    width = height += 30000;
                }
                refreshShape();
                // blockMotion[0] and [1] are the full x and y ranges centred on the anchor, and
                // [2] is the period passed to GameView.interpolate.
                if (GameView.blockMotion[categoryIndex][0] != 0) {
                    int minX = anchorX - (GameView.blockMotion[categoryIndex][0] / 2);
                    int maxX = anchorX + (GameView.blockMotion[categoryIndex][0] / 2);
                    int time = GameView.blockMotion[categoryIndex][2];
                    posX = GameView.interpolate(elapsedTime, time, minX, maxX);
                }
                if (GameView.blockMotion[categoryIndex][1] != 0) {
                    int minY = anchorY - (GameView.blockMotion[categoryIndex][1] / 2);
                    int maxY = anchorY + (GameView.blockMotion[categoryIndex][1] / 2);
                    int time = GameView.blockMotion[categoryIndex][2];
                    posY = GameView.interpolate(elapsedTime, time, minY, maxY);
                }
                return;
            case 4:
                break;
            // After a launch the portal shows state frame 0 and waits; once the shared countdown
            // passes resetDelay it becomes ready and the countdown restarts from 0.
            case 6:
                if (boostPending && boosted) {
                    setFrames(new int[]{GameView.portalStateFrames[categoryIndex][0]}, new int[]{GameView.portalStateDurations[categoryIndex][0]});
                    boosted = false;
                    waiting = true;
                    boostPending = false;
                    break;
                }
                if (waiting) {
                    if (elapsed > resetDelay) {
                        ready = true;
                        waiting = false;
                        elapsed = 0L;
                    } else {
                        elapsed += delta;
                    }
                }
                break;
            case 3:
                update(delta);
                // Triangle wave from -25000 to 25000 with period 500; the offset from the anchor
                // is the motion vector times this value.
                int val = interpolate(elapsedTime, 500, -25000, 25000);
                posX = anchorX + GameView.blockMotion[categoryIndex][0] * val;
                posY = anchorY + GameView.blockMotion[categoryIndex][1] * val;
                return;
            default:
                return;
        }
        update(delta);
        refreshShape();
    }

    /**
     * Triangle wave: min at time 0 and at each multiple of the period, max at half the period,
     * linear in between; a zero period returns min. Example: period 500 with range -25000..25000
     * gives 0 at time 125, and time 375 folds back to 125 and also gives 0.
     */
    private static int interpolate(long time, long time2, int min, int max) {
        if (time2 == 0) {
            return min;
        }
        long time3;
        if ((time3 = time % time2) > time2 / 2) {
            time3 = time2 - time3;
        }
        return (int) (time3 * (max - min) * 2L / time2) + min;
    }

    /**
     * Chooses the frame set for the sprite's state; because setFrames keeps animTime, calling this
     * on every update swaps frames without restarting the animation.
     */
    private void refreshShape() {
        switch (category) {
            case 1:
                // Category-1 frames depend on colour and on the pivot side.
                setFrames(spinFrames[color][side], spinDurations);
                break;
            case 2:
                // Blocks whose dirty flag is off, or that have popped, keep their current frames.
                // Width picks the nearest of the evenly spaced size sets between startWidth and
                // endWidth, and lives picks the damage frame. Example: 80000..140000 with 4 sets
                // gives a step of 20000, and width 115000 maps to (35000+10000)/20000 = 2.
                if (dirty && hitTime == -1L) {
                    int low = startWidth, high = endWidth;
                    int count = GameView.blockFrames[categoryIndex].length;
                    int widthIndex = 0;
                    if (count != 1) {
                        int delta = (high - low) / (count - 1);
                        widthIndex = (width - low + delta / 2) / delta;
                    }
                    int durationIndex = 0;
                    // Lives 1 uses damage frame 0, and unbreakable blocks always use frame 0.
                    if (lives != Integer.MAX_VALUE) {
                        durationIndex = lives - 1;
                    }
                    setFrames(GameView.blockFrames[categoryIndex][widthIndex][durationIndex], GameView.blockDurations[categoryIndex][widthIndex][durationIndex]);
                }
                break;
            case 4:
                setFrames(GameView.zoneFrames[categoryIndex], GameView.zoneDurations[categoryIndex]);
                break;
            case 5:
            case 6:
            default:
                break;
        }
    }

    /**
     * Runs when an animation with the end callback finishes. Category 1 returns to its spin
     * frames. A popped block is queued for removal, and the view's hitSprite is cleared if it
     * points here; any other block returns to its normal frames after a hit animation.
     */
    private void onEnd() {
        switch (category) {
            case 1:
                dirty = true;
                refreshShape();
                break;
            case 2:
                if (hitTime != -1L) {
                    ((GameView) GameCanvas.instance).queueRemoval(this);
                    if (((GameView) GameCanvas.instance).hitSprite == this) {
                        ((GameView) GameCanvas.instance).hitSprite = null;
                    }
                } else {
                    dirty = true;
                    refreshShape();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Manhattan distance under 540000, which is two 270000 cells.
     */
    private boolean isNear(Vehicle fixedSprite) {
        return (Math.abs(posX - fixedSprite.posX) + Math.abs(posY - fixedSprite.posY)) < 540000;
    }

    /**
     * Only category-1 sprites interact: with pickups, zones and portals always, and with blocks
     * only within isNear distance.
     */
    public final boolean canInteract(Vehicle otherSprite) {
        if (category == 1) {
            if (otherSprite.category == 0 || otherSprite.category == 4 || otherSprite.category == 6) {
                return true;
            }
            if (otherSprite.category == 2) {
                return isNear(otherSprite);
            }
            if (otherSprite.category == 2 && otherSprite.lives > 0) {
                return true;
            }
        }
        return false;
    }

    public final boolean isMover() {
        return (category == 1);
    }

    /**
     * Category 1 draws the line to its partner once per elapsedTime, then falls through to the
     * shared frame draw. Zones draw their animation or stripes and return. Every other category
     * draws its frame unless it is the view's hitSprite.
     */
    public final void paint(Graphics g, long elapsedTime, long delta) {
        switch (category) {
            case 1:
                if (elapsedTime != lastLineTime) {
                    int x1 = GameCanvas.instance.screenX(getX());
                    int y1 = GameCanvas.instance.screenY(getY());
                    int x2 = GameCanvas.instance.screenX(partner.getX());
                    int y2 = GameCanvas.instance.screenY(partner.getY());
                    Assets.setGraphicsColorRgb(g, 0, 0, 0);
                    g.drawLine(x1, y1, x2, y2);
                    lastLineTime = elapsedTime;
                }
                break;
            case 4:
                if (animated) {
                    refreshShape();
                    drawFrame(g, delta);
                } else {
                    // Non-animated zones show stripes that scroll along (zoneParams[1],
                    // zoneParams[2]) at speed zoneParams[0]; each stripe is 120000 long in one of
                    // two alternating colours, so the pattern repeats every 240000.
                    int directionX = GameView.zoneParams[categoryIndex][1];
                    int directionY = GameView.zoneParams[categoryIndex][2];
                    int left = GameCanvas.instance.screenX(getLeft());
                    int top = GameCanvas.instance.screenY(getTop());
                    int realWidth = GameCanvas.toScreenUnits(width);
                    int realHeight = GameCanvas.toScreenUnits(height);
                    int clipR = left + realWidth;
                    int clipD = top + realHeight;
                    int realLength = GameCanvas.toScreenUnits(120000);
                    int advancement = (int) ((GameView.zoneParams[categoryIndex][0] * elapsedTime) % 240000);
                    int realAdvancement = GameCanvas.toScreenUnits(advancement);

                    int x = left;
                    int y = top;
                    // Stripes start from the edge that the movement comes from: the right or
                    // bottom edge for negative directions.
                    if (directionX < 0) {
                        x += realWidth;
                    }
                    if (directionY < 0) {
                        y += realHeight;
                    }
                    int i = 0;
                    // A charged zone shows one bar in colour 0 instead, whose length is alpha/1000
                    // of the zone, anchored at the bottom when directionX is 1 and at the right
                    // edge otherwise, with one pixel of padding on each side.
                    if (charge > 0) {
                        Assets.setColor(g, 0);
                        if (directionX == 1) {
                            int pow = realHeight * alpha / 1000;
                            int inc = 0;
                            if (pow > 0) {
                                inc = 2;
                            }
                            GameView.fillRectClipped(g, left - 1, top - pow + realHeight - 1, realWidth + 2, pow + inc);
                        } else {
                            int pow = realWidth * alpha / 1000;
                            int inc = 0;
                            if (pow > 0) {
                                inc = 2;
                            }
                            GameView.fillRectClipped(g, left - pow + realWidth - 1, top - 1, pow + inc, realHeight + 2);
                        }
                    } else {
                        // When the scroll offset is past one stripe, the part of the colour-0
                        // stripe that has scrolled in is drawn first.
                        if (advancement > 120000) {
                            int remainder = realAdvancement - realLength;
                            drawSegment(g, x, y, left, top, realWidth, realHeight, directionX, directionY, remainder, 0);
                            x += remainder * directionX;
                            y += remainder * directionY;
                            realAdvancement = realLength;
                        }
                        drawSegment(g, x, y, left, top, realWidth, realHeight, directionX, directionY, realAdvancement, 1);
                        x += realAdvancement * directionX;
                        y += realAdvancement * directionY;
                        // Further stripes alternate colour until the pen leaves the zone
                        // rectangle.
                        while (x <= clipR && y <= clipD && x >= left && y >= top) {
                            int inc = realLength;
                            drawSegment(g, x, y, left, top, realWidth, realHeight, directionX, directionY, inc, i);
                            x += inc * directionX;
                            y += inc * directionY;
                            i = 1 - i;
                        }
                    }
                }
                return;
            default:
                break;
        }
        if (((GameView) GameCanvas.instance).hitSprite != this) {
            drawFrame(g, delta);
        }
    }

    /**
     * Plays the block's hit animation with the end callback on, if it has one; clearing dirty
     * keeps refreshShape from replacing it until onEnd restores the normal frames.
     */
    private void showHitAnimation() {
        if (GameView.blockHitFrames[categoryIndex].length > 0) {
            dirty = false;
            setFramesAndLoop(GameView.blockHitFrames[categoryIndex], GameView.blockHitDurations[categoryIndex], true);
        }
    }

    /**
     * Fills one stripe inc long along the direction and spanning the zone across it, clipped to
     * the zone rectangle; a negative length is flipped so the rectangle has a positive size.
     */
    private void drawSegment(Graphics g, int x, int y, int left, int top, int realWidth, int realHeight, int directionX, int directionY, int inc, int i) {
        Assets.setColor(g, GameView.zoneColors[categoryIndex][i]);
        // For a horizontal direction (directionY 0) the stripe is inc wide and as tall as the
        // zone, and for a vertical one the reverse.
        int ddX = inc * directionX + realWidth * Math.abs(directionY);
        int ddY = inc * directionY + realHeight * Math.abs(directionX);
        if (ddX < 0) {
            x += ddX;
            ddX = -ddX;
        }
        if (ddY < 0) {
            y += ddY;
            ddY = -ddY;
        }
        if (x < left) {
            ddX += x - left;
            x = left;
        }
        if (y < top) {
            ddY += y - top;
            y = top;
        }
        if (ddX + x > left + realWidth) {
            ddX = left + realWidth - x;
        }
        if (ddY + y > top + realHeight) {
            ddY = top + realHeight - y;
        }
        GameView.fillRectClipped(g, x, y, ddX, ddY);
    }

    /**
     * Places a follower 200000 units from its partner at the partner's heading: heading 0 puts it
     * 200000 along +x, and a quarter turn, 25000, puts it 200000 along +y. The pivot is never
     * moved here.
     */
    private void snapToAnchor() {
        if (!isPivot) {
            posX = partner.getX() + (200000 * sine(partner.heading) / 1000);
            posY = partner.getY() + (200000 * cosine(partner.heading) / 1000);
        }
    }

    private void setDefaultSize() {
        height = width = 80000;
    }

    /**
     * Makes this sprite the pivot or the follower, gives the partner the opposite role and side,
     * names the new pivot as the view's target, resets both to the 80000 default size, places the
     * follower and refreshes both frame sets; partner must be set beforehand.
     */
    public final void setPivot(boolean pivot) {
        ((GameView) GameCanvas.instance).setTargetSprite((pivot) ? this : partner);
        isPivot = pivot;
        partner.isPivot = !pivot;
        side = (pivot) ? 0 : 1;
        partner.side = 1 - side;
        setDefaultSize();
        partner.setDefaultSize();
        snapToAnchor();
        partner.snapToAnchor();
        refreshShape();
        partner.refreshShape();
    }

    /**
     * True unless the bounding box overlaps the view on both axes; a box that only touches an edge
     * counts as offscreen.
     */
    public final boolean isOffscreen() {
        int viewLeft = GameCanvas.instance.getLeftEdge();
        int viewRight = GameCanvas.instance.getRightEdge();
        int viewBottom = GameCanvas.instance.getBottomEdge();
        int viewTop = GameCanvas.instance.getTopEdge();
        int left = getX() - width / 2;
        int right = left + width;
        int bottom = getY() + height / 2;
        int top = bottom - height;
        return !(right > viewLeft && left < viewRight && top < viewBottom && bottom > viewTop);
    }

    public static boolean isStill() {
        if (velocityX == 0 && velocityY == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when both components are at most 95% of the baseline's magnitude, so with a zero
     * baseline only a full stop qualifies. Example: with baseline (1000, 0), velocity (950, 0)
     * qualifies and (951, 0) does not.
     */
    public static boolean isSlowerThanBase() {
        if (Math.abs(velocityX) <= Math.abs(savedVelX) * 95 / 100 && Math.abs(velocityY) <= Math.abs(savedVelY) * 95 / 100) {
            return true;
        }

        return false;
    }

    /**
     * Compares the squared speed with a fixed threshold, so no square root is needed.
     */
    public static boolean isFast() {
        int threshold = 3373650;
        if (threshold <= velocityX * velocityX + velocityY * velocityY) {
            return true;
        }
        return false;
    }

    /**
     * Calls within 100 of the shared lastFlipTime do nothing, so the pair flips at most once per
     * 100 time units.
     */
    public final void tick(long time) {
        if (time - lastFlipTime > 100) {
            flip(time);
        }
    }


    /**
     * Swaps the roles while the current pivot stays put: the partner's heading is set 150000 away,
     * the same as half a turn modulo a full turn, so when setPivot places this sprite around the
     * new pivot it lands back on its old spot. The turn direction then reverses and the view's
     * timer starts.
     */
    private void flip(long time) {
        lastFlipTime = time;
        partner.heading = heading + ((reversed) ? +1 : -1) * 3 * 100000 / 2;
        setPivot(false);
        reversed = !reversed;
        ((GameView) GameCanvas.instance).timerRunning = true;
    }

    /**
     * Moves heading by rotationSpeed*delta/100, decreasing it when forward is true; the sum is
     * reduced modulo 100000 and may be negative, which sine accepts. Example: speed 4347 over
     * delta 50 moves 2173 units, about 2% of a turn.
     */
    private void advanceAngle(long delta, boolean forward) {
        heading = (int) (heading + ((forward) ? -1 : +1) * rotationSpeed * delta / 100) % 100000;
    }

    /**
     * Adds to the shared velocity; if velocityPending was raised, the new total becomes the saved
     * baseline and the flag is cleared so that later additions leave the baseline alone.
     */
    private static void addVelocity(int x, int y) {
        velocityX += x;
        velocityY += y;
        if (velocityPending) {
            velocityPending = false;
            savedVelX = velocityX;
            savedVelY = velocityY;
        }
    }

    // Approximate vector length
    private static long octagonalNorm(long x, long y) {
        // Example: (3, 4) gives (3+4+4)/2 = 5, which is exact, while (1, 1) gives 1 against a true
        // length near 1.41.
        x = Math.abs(x);
        y = Math.abs(y);
        return (x + y + Math.max(x, y)) / 2;
    }

    /**
     * Applies only to category 1. It pushes the sprite just past the face of cell type on the
     * chosen axis, scales the velocity along the face by the tile's bounce percentage, and
     * reverses and scales the velocity across it before adding the tile's push away from the cell;
     * x and y are offsets from the cell centre.
     */
    public final void bounceOff(int type, long delta, int x, int y, boolean horizontal) {
        if (category == 1) {
            int signX = 1;
            int signY = 1;
            if (x < 0) {
                signX = -1;
            }
            if (y < 0) {
                signY = -1;
            }
            int hVelNorm = GameView.tileBounce[type][0];
            int hVelPush = GameView.tileBounce[type][1];
            if (type >= 0) {
                int push;
                if (horizontal) {
                    // The push-out distance is half a cell plus half the sprite minus the current
                    // offset, plus 1. Example: y = -150000 and width 80000 give d = 25000, so posY
                    // moves 25001 further from the centre.
                    int d = 135000 + width / 2 - Math.abs(y);
                    posY += (d + 1) * signY;
                    velocityX = velocityX * hVelNorm / 100;
                    push = -(velocityY * hVelNorm) / 100 + signY * hVelPush;
                } else {
                    int d = 135000 + width / 2 - Math.abs(x);
                    posX += (d + 1) * signX;
                    velocityX = -(velocityX * hVelNorm) / 100 + signX * hVelPush;
                    push = velocityY * hVelNorm / 100;
                }
                velocityY = push;
                if (isPivot) {
                    partner.snapToAnchor();
                }
            }
            // The follower is also turned around the pivot until no cell is found.
            if (!isPivot) {
                alignWith(delta, null);
            }
        }
    }

    // Turns the partner both ways until it is free and keeps the shorter turn
    private void alignWith(long delta, Vehicle otherSprite) {
        // Turns the pair each way from the current heading until this sprite no longer hits
        // otherSprite, or any cell when otherSprite is null, and records the end heading and the
        // angle turned. reversed is toggled after each try, so it is back to its starting value
        // after the loop. Outside state 3, a second turn of more than 90000 is counted as 1387.
        int dir1 = partner.heading;
        int[] dStart = new int[]{0, 0}, dEnd = new int[]{dir1, dir1};
        boolean outcome;
        int i = 0;
        while (i < 2) {
            partner.heading = dir1;
            outcome = true;
            while (outcome) {
                partner.advanceAngle(delta, !reversed);
                snapToAnchor();
                if (otherSprite != null) {
                    outcome = collidesWith(otherSprite);
                } else {
                    outcome = ((GameView) GameCanvas.instance).findCell(this, false) >= 0;
                }
            }
            dEnd[i] = partner.heading;
            dStart[i] = Math.abs(partner.heading - dir1);
            reversed = !reversed;
            ++i;
        }
        if (((GameView) GameCanvas.instance).state != 3 && dStart[1] > 90000) {
            dStart[1] = 1387;
        }
        // Ties go to the first direction. Choosing it toggles reversed once more, so later
        // advanceAngle(delta, reversed) calls keep turning the way that freed the sprite;
        // otherwise the second try's heading and position are already in place.
        if (dStart[0] <= dStart[1]) {
            reversed = !reversed;
            partner.heading = dEnd[0];
            snapToAnchor();
        }
    }

    /**
     * Any held key other than bits 0x40 and 0x20 counts as input.
     */
    private static boolean hasInput() {
        return ((GameCanvas.keysHeld & ~0x40 & ~0x20) != 0);
    }

    /**
     * Hit and idle frames pick the row for the colour, clear dirty so refreshShape leaves them
     * alone, and run with the end callback on so that onEnd restores the normal frames.
     */
    private void setHitFrames() {
        dirty = false;
        setFramesAndLoop(hitFramesTab[color], hitDurations, true);
    }

    private void setIdleFrames() {
        dirty = false;
        setFramesAndLoop(idleFramesTab[color], idleDurations, true);
    }

}
