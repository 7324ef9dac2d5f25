import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static. Tile arrays run parallel by tile index, and tileLinks and edgeEnds use two
 * slots per tile, at tile << 1 and (tile << 1) + 1.
 */
public final class GameUtil extends MIDlet {
    public static boolean paused3;

    public static byte[] dataBytes;
    public static short[] tileFlags2;
    public static short[] tileLinks;
    private static byte[] spriteFlags;

    private static byte[] tileLevels;
    private static short[] edgeEnds;
    private static short[] edgeRoots;
    private static int layerCount;
    private static byte[] cellFlags;

    private static int[] cellTypes;
    private static int[] cellLinks;
    public static int[] colorTable;
    private static int[] layerStepX;
    public static int[] alphaTable;

    private static int[] layerStepY;
    private static int[] animStart;
    private static int[] animLength;
    private static int[] animBase;
    private static int[] animCount;

    private static int[] animSpeed;
    private static int[] animStep;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    private static boolean hasTarget;

    private static int sceneMode;
    private static int[] slotValues = new int[69];
    private static Image[] images = new Image[23];
    private static int[] counters = new int[12];
    private static int[] flags3 = {1, 1, 1, 1, 1, 8, 8, 1};
    private static int currentSlot = -1;
    private static int alarmTicks;

    private static int fadeType;
    private static int bandStart;
    private static int bandEnd;
    static int gameState;
    static Entity mainSprite;
    static Entity focusUnit;
    private static int playerSlot;
    private static int difficultyMask;

    public static final int[] keyStates = new int[12];
    private static Entity[] actors;
    private static int actorCount;
    private static int killCount;
    private static int[] velocity = new int[3];
    private static int[] position = new int[3];
    private static int[] cameraVector = new int[12];
    private static int hitCount;

    public static Random random = new Random();
    private static final int[] levelMusic = {71, 70, 71, 70, 72, 70, 72, 70, 71, 72, 70, 70, 70, 72, 72};
    public static int score;
    private static int anchorX;
    private static int anchorY;
    private static int leftX;
    private static int leftY;
    private static int pivotX;
    private static int pivotY;
    private static int rightX;
    private static int rightY;
    private static int frontX;
    private static int frontY;
    private static int axisX;
    private static int axisY;

    private static final int[] colorsA = {9594149, 5059859, 16756800, 9594149};
    private static final int[] colorsB = {2445970, 1256269, 4252671};
    private static final int[] colorsC = {2445970, 1256269, 4252671, 2989747};
    private static final int[] colorsD = {13631488, 9437184};
    private static String[] labels2;
    private static int[] lineIds;
    private static int[] lineFlags;

    private static int[] lineDelays;
    private static int blendMode;
    private static int lineCursor;
    private static int pendingCommand;
    private static int messageDelay;
    private static int messageLimit;

    static Entity[] entities;
    static int entityCount;
    public static short[] objectHeight;
    public static short[] objectX;
    public static byte[] pointKinds;
    private static byte[] pointTags;
    public static short[] cellOwners;
    public static short[] cellLinks2;
    private static byte[] cellSides;
    static short[] cellPoints;
    public static short[] vertexCoords;
    public static Entity activeScene;
    private static int elapsedTime;

    /**
     * Returns whether a cell passes the current hitCount mode. A cell without a tile, or mode 0,
     * always fails. Mode 7 always passes.
     */
    private static boolean canSelect(int cell) {
        short tile;
        if ((tile = cellLinks2[cell]) == -1) {
            return false;
        }
        if (hitCount == 0) {
            return false;
        }
        if (hitCount == 7) {
            return true;
        }
        if (hitCount == 1) {
            // Mask 0xa000 holds bits 0x8000 and 0x2000. Mode 1 needs some flag other than 0x1000,
            // plus either neither bit or only 0x8000. Mode 2 needs nonzero flags with exactly one
            // of the two bits.
            if ((tileFlags2[tile] & ~0x1000) != 0 && ((tileFlags2[tile] & 0xa000) == 0 || (tileFlags2[tile] & 0xa000) == 32768)) {
                return true;
            }
            return false;
        }
        if (hitCount == 2) {
            if (tileFlags2[tile] != 0 && ((tileFlags2[tile] & 0xa000) == 8192 || (tileFlags2[tile] & 0xa000) == 32768)) {
                return true;
            }
            return false;
        }
        if (hitCount == 4) {
            Entity unit = focusUnit;
            byte side = cellSides[cell];
            int blocked;
            // Mode 4 passes if the tile has data bit 1, or lacks its near or far link. It also
            // passes if the far point's objectHeight, shifted up 12 bits, is above the unit's y
            // plus 98304, or if the unit's top reaches the ceiling. Otherwise it passes only when
            // the remaining gap is at most the unit's height.
            if ((dataBytes[tile] & 1) != 0) {
                blocked = 0;
            } else {
                short nearLink;
                // tileLinks holds two slots per tile. cellSides picks the near slot, and the other
                // slot is the far one.
                if ((nearLink = tileLinks[(tile << 1) + side]) == -1) {
                    blocked = 0;
                } else {
                    short farLink;
                    if ((farLink = tileLinks[(tile << 1) + (1 - side)]) == -1) {
                        blocked = 0;
                    } else {
                        short nearPoint = cellPoints[nearLink];
                        short farPoint = cellPoints[farLink];
                        if (objectHeight[farPoint] << 12 > unit.position[1] + 98304) {
                            blocked = 0;
                        } else {
                            int ceiling = mulFixed(objectX[nearPoint], objectX[farPoint]) << 12;
                            blocked = unit.position[1] + unit.height > ceiling ? 0 : ceiling - (divFixed(objectHeight[nearPoint], objectHeight[farPoint]) << 12) <= unit.height ? 0 : 1;
                        }
                    }
                }
            }
            if (blocked == 0) {
                return true;
            }
            return false;
        }
        if (hitCount == 5) {
            // Modes 5 and 6 fail only when all of these hold: data bit 2 (or 4) is clear, both
            // links exist, and maxPointX < minPointY.
            if (!((dataBytes[tile] & 2) == 0 && tileLinks[tile << 1] != -1 && tileLinks[(tile << 1) + 1] != -1 && maxPointX(tile) < minPointY(tile))) {
                return true;
            }
            return false;
        }
        if (hitCount == 6) {
            if (!((dataBytes[tile] & 4) == 0 && tileLinks[tile << 1] != -1 && tileLinks[(tile << 1) + 1] != -1 && maxPointX(tile) < minPointY(tile))) {
                return true;
            }
            return false;
        }
        // A tile with no links gives Integer.MIN_VALUE against Integer.MAX_VALUE here, so it can
        // pass only through data bit 1.
        if (maxPointX(tile) >= minPointY(tile)) {
            return true;
        }
        if ((dataBytes[tile] & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * velocity and position are scratch arrays and are overwritten on every call. Stores the
     * origin, forward axis, and left and right edge directions read by maxValue and findCommon.
     */
    private static void setupCamera(int leftInset, int rightInset) {
        velocity[0] = 0;
        velocity[2] = 8192;
        // forward point of the view, including the camera translation
        position[0] = (int) ((long) velocity[0] * cameraVector[0] + (long) velocity[2] * cameraVector[6] >> 16) + cameraVector[9];
        position[2] = (int) ((long) velocity[0] * cameraVector[2] + (long) velocity[2] * cameraVector[8] >> 16) + cameraVector[11];
        frontX = position[0];
        frontY = position[2];
        axisX = cameraVector[6];
        axisY = cameraVector[8];
        pivotX = anchorX = cameraVector[9];
        pivotY = anchorY = cameraVector[11];
        velocity[0] = 65536;
        // The inset slides the edge across the view. Inset 0 gives 45875, 44 gives 0, and 88 gives
        // -45875; 91750 is twice 45875.
        velocity[2] = 45875 - leftInset * 91750 / 88;
        transformPointNoOffset(velocity, cameraVector, position);
        leftX = position[0];
        leftY = position[2];
        velocity[0] = -65536;
        velocity[2] = -45875 + rightInset * 91750 / 88;
        transformPointNoOffset(velocity, cameraVector, position);
        rightX = position[0];
        rightY = position[2];
    }

    /**
     * Returns 1 or 2, depending on the point's side of the forward line through frontX, frontY.
     */
    private static int maxValue(int x, int y) {
        if (!isGreater(x, y, frontX, frontY, axisX, axisY)) {
            return 1;
        }
        return 2;
    }

    /**
     * The left edge is tested first, so a point failing both edges returns 8.
     */
    private static int findCommon(int x, int y) {
        if (!isGreater(x, y, anchorX, anchorY, leftX, leftY)) {
            return 8;
        }
        if (!isGreater(x, y, pivotX, pivotY, rightX, rightY)) {
            return 16;
        }
        return 32;
    }

    /**
     * Appends wrapped lines to the message queue. At most 8 lines are held, and extra lines are
     * dropped. Each line waits 60 per character, so a 12-character line gets 720.
     */
    public static final void setMessage(String text) {
        String[] lines = splitLines(wrapParagraphs(text, ensureFont(45), 166), '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && blendMode < 8) {
                lineFlags[blendMode] = 0;
                lineDelays[blendMode] = 60 * lines[i].length();
                labels2[blendMode++] = lines[i];
            }
        }
        // Recomputed over all of labels2, including slots past blendMode.
        lineIds = computeLineFonts(labels2);
    }

    /**
     * Resets only the counters. labels2 and the delay arrays keep old contents until overwritten.
     */
    private static void clearBuffers() {
        lineCursor = 0;
        blendMode = 0;
    }

    /**
     * While messageDelay is positive, drawTimerBar treats messageLimit as the previous value and
     * blinks the difference.
     */
    public static final void setBonus(int limit) {
        messageLimit = limit;
        messageDelay = 1600;
    }

    /**
     * Draws one 3-pixel column every 4 pixels per 10 units, and a shorter column for the
     * remainder.
     */
    private static final void drawTimerBar(Graphics graphics, int x, int y, int width, int value, int frameColor, int fillColor, int flashColor) {
        int previous = messageDelay > 0 ? messageLimit : value;
        // At 20 or less, the frame alternates between the two colorsD entries every 500 of
        // elapsedTime.
        drawRect(graphics, x, 6, width, 9, value <= 20 ? colorsD[elapsedTime % 1000 / 500] : frameColor);
        int filled = minInt(value, previous);
        int delta = maxInt(value, previous) - filled;
        x++;
        for (; filled >= 10; filled -= 10) {
            drawRect(graphics, x, 7, 3, 7, fillColor);
            x += 4;
        }
        int partial;
        // Partial height is filled*4/10*7/4 in integer steps: 5 gives 3, and 9 gives 5.
        if ((partial = (filled << 2) / 10 * 7 / 4) > 0) {
            drawRect(graphics, x, 7, 3, partial, fillColor);
        }
        // the recently changed part blinks while the message delay runs
        if (delta != 0 && messageDelay > 0 && messageDelay % 400 > 200) {
            int remaining;
            int flashHeight;
            if ((flashHeight = (minInt(remaining = delta + filled, 10) << 2) / 10 * 7 / 4) > partial) {
                // Starts the flash one row below a drawn partial column, leaving a one-row gap.
                if (partial > 0) {
                    partial++;
                }
                drawRect(graphics, x, partial + 7, 3, flashHeight - partial, flashColor);
            }
            // The first flash column already covered up to 10 units, so the rest continues from
            // the next column.
            remaining -= 10;
            x += 4;
            for (; remaining >= 10; remaining -= 10) {
                drawRect(graphics, x, 7, 3, 7, flashColor);
                x += 4;
            }
            int tail;
            if ((tail = (remaining << 2) / 10 * 7 / 4) > 0) {
                drawRect(graphics, x, 7, 3, tail, flashColor);
            }
        }
    }

    /**
     * Projection uses 125 as scale, with centers at x 88 and y 102 on a 176x205 view. Only points
     * with depth of at least 8192 are projected.
     */
    private static void drawHud(Graphics graphics) {
        boolean mainVariant = activeScene.type == 2 && activeScene.variant == 0;
        boolean otherVariant = activeScene.type == 2 && activeScene.variant != 0;
        if (otherVariant) {
            int sheet;
            int cellWidth = getCellWidth(sheet = ensureSheet(16));
            int cellHeight = getCellHeight(sheet);
            Entity target;
            if ((target = getActiveScreen().getOwner().target) != null) {
                int[] screenPos;
                if ((screenPos = target.getScreenPos())[2] >= 8192) {
                    int centerX = (divFixed(125 * screenPos[0], screenPos[2]) >> 16) + 88;
                    int centerY = (divFixed(-125 * (screenPos[1] + 163840), screenPos[2]) >> 16) + 102;
                    drawCell(sheet, graphics, 1, centerX - cellWidth / 2, centerY - cellHeight / 2);
                }
            } else {
                drawCell(sheet, graphics, 0, (176 - cellWidth) / 2, (205 - cellHeight) / 2);
            }
        }
        if (mainVariant) {
            int sheet = ensureSheet(19);
            // mainVariant requires activeScene to be a PlayerSoldier, otherwise this cast throws.
            Soldier soldier = (PlayerSoldier) activeScene;
            int barWidth;
            // The bar is 4 pixels per 10 base health plus 1, so base health 100 gives 41.
            int boxWidth = (barWidth = (Soldier.baseHealth[0] / 10 << 2) + 1) + getCellWidth(sheet) + 3;
            drawRect(graphics, 5, 5, boxWidth, 11, colorsA[0]);
            drawCell(sheet, graphics, 0, 6, 6);
            drawTimerBar(graphics, boxWidth + 5 - barWidth - 1, 6, barWidth, soldier.health, colorsA[1], colorsA[2], colorsA[0]);
        }
        if (otherVariant) {
            int sheet;
            int iconWidth;
            int boxWidth = (iconWidth = getCellWidth(sheet = ensureSheet(19))) + 43 + 3;
            int x = 171 - boxWidth;
            Actor behavior = ((Soldier) activeScene).behavior;
            int perRow = Actor.levelCapacities[behavior.level] / Actor.levelCosts[behavior.level];
            int units;
            int filled = (units = behavior.energy / Actor.levelCosts[behavior.level]) % perRow;
            int maxRows = Actor.levelMultipliers[behavior.level] - 1;
            int rows = units / perRow;
            // An exact multiple shows as a full row instead of an empty one, with one reserve
            // marker fewer. With perRow 10 and 20 units, this shows 10 filled and 1 row.
            if (filled == 0 && rows > 0) {
                filled = perRow;
                rows--;
            }
            drawRect(graphics, x, 5, boxWidth, 11, colorsC[0]);
            x++;
            drawCell(sheet, graphics, 2, x, 6);
            int cursor = x + (iconWidth + 1);
            drawRect(graphics, cursor, 6, 43, 9, colorsC[1]);
            cursor++;
            int fullCount = filled;
            while (--fullCount >= 0) {
                drawRect(graphics, cursor, 7, 3, 2, colorsC[2]);
                cursor += 4;
            }
            int emptyCount = perRow - filled;
            while (--emptyCount >= 0) {
                drawRect(graphics, cursor, 7, 3, 2, colorsC[0]);
                cursor += 4;
            }
            // Reserve markers grow leftwards from x 169, 6 pixels apart, with full rows first.
            // When rows reaches maxRows, no empty markers are drawn.
            int markerX = 169;
            int fullRows = rows;
            while (--fullRows >= 0) {
                markerX -= 6;
                drawRect(graphics, markerX, 11, 5, 3, colorsC[3]);
                drawLine(graphics, markerX, 11, markerX, 11, 1256269);
            }
            int emptyRows = maxRows - rows;
            while (--emptyRows >= 0) {
                markerX -= 6;
                drawRect(graphics, markerX, 11, 5, 3, colorsC[0]);
                drawLine(graphics, markerX, 11, markerX, 11, 1256269);
            }
            int healthSheet = ensureSheet(19);
            Soldier soldier = (Soldier) activeScene;
            int barWidth;
            int healthBox = (barWidth = (Soldier.baseHealth[soldier.variant] / 10 << 2) + 1) + getCellWidth(healthSheet) + 3;
            drawRect(graphics, 5, 5, healthBox, 11, colorsB[0]);
            drawCell(healthSheet, graphics, 1, 6, 6);
            drawTimerBar(graphics, healthBox + 5 - barWidth - 1, 6, barWidth, soldier.health, colorsB[1], colorsB[2], colorsB[0]);
        }
        if (mainVariant || otherVariant) {
            int sheet;
            int arrowWidth = getCellWidth(sheet = ensureSheet(17));
            Soldier owner = getActiveScreen().getOwner();
            // markers at the top edge pointing to the other actors
            for (int index = 0; index < actors.length; index++) {
                Entity actor;
                if ((actor = actors[index]) != owner) {
                    int[] screenPos;
                    // Actors behind the view go to the left or right edge by the sign of x.
                    // Visible ones snap to an edge when within arrowWidth of it.
                    if ((screenPos = actor.getScreenPos())[2] >= 8192) {
                        int screenX;
                        if ((screenX = (divFixed(125 * screenPos[0], screenPos[2]) >> 16) + 88) <= arrowWidth) {
                            drawCell(sheet, graphics, 0, 0, 0);
                            continue;
                        }
                        if (screenX < 176 - arrowWidth) {
                            drawCell(sheet, graphics, 1, screenX - arrowWidth / 2, 0);
                            continue;
                        }
                    } else if (screenPos[0] <= 0) {
                        drawCell(sheet, graphics, 0, 0, 0);
                        continue;
                    }
                    drawCell(sheet, graphics, 2, 176 - arrowWidth, 0);
                }
            }
        }
        if (mainVariant || otherVariant) {
            int font = ensureFont(46);
            int sheet;
            int iconWidth = getCellWidth(sheet = ensureSheet(18));
            int textY = 21 + (getCellHeight(sheet) - fontHeight(font)) / 2;
            if (pendingCommand != 0) {
                String text = padLeft(new StringBuffer().append("").append(countActors()).toString(), 2, '0');
                int left = (176 - iconWidth - stringWidth(font, text)) / 2;
                drawCell(sheet, graphics, 1, left, 21);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                drawTextAligned(font, graphics, text, left + iconWidth, textY, 20);
            }
            if (killCount != 0) {
                // Shows actorCount in thousands, padded to three digits.
                String text = padLeft(new StringBuffer().append("").append(actorCount / 1000).toString(), 3, '0');
                int left = (176 - iconWidth - stringWidth(font, text)) / 2;
                drawCell(sheet, graphics, 0, left, 21);
                drawTextAligned(font, graphics, text, left + iconWidth, textY, 20);
            }
        }
        if (otherVariant && hasTarget) {
            drawCell(ensureSheet(18), graphics, paused3 ? 3 : 2, 5, 21);
        }
    }

    /**
     * vertexCoords holds two shorts per vertex. x and y are shifted down 12 bits to that scale
     * before the cross-product sign test.
     */
    private static boolean sideTest(int x, int y, int from, int to) {
        short fromX = vertexCoords[from << 1];
        short fromY = vertexCoords[(from << 1) + 1];
        short toX = vertexCoords[to << 1];
        if (((x >> 12) - fromX) * (vertexCoords[(to << 1) + 1] - fromY) > (fromY - (y >> 12)) * (fromX - toX)) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 in front of the direction, 1 behind it, and 2 exactly on the line.
     */
    private static int orientation(int x, int y, int originX, int originY, int dirX, int dirY) {
        long side;
        if ((side = (x - originX) * dirX + (y - originY) * dirY) > 0L) {
            return 0;
        }
        if (side < 0L) {
            return 1;
        }
        return 2;
    }

    /**
     * Products are taken in long so large coordinate differences do not overflow.
     */
    private static boolean isGreater(int x, int y, int originX, int originY, int dirX, int dirY) {
        if ((long) (x - originX) * dirX > (long) (originY - y) * dirY) {
            return true;
        }
        return false;
    }

    /**
     * Same test in int arithmetic, so both products must fit in 32 bits.
     */
    private static boolean isGreaterInt(int x, int y, int originX, int originY, int dirX, int dirY) {
        if ((x - originX) * dirX > (originY - y) * dirY) {
            return true;
        }
        return false;
    }

    /**
     * Returns the squared 16.16 distance from the point to the segment. Clamping the ratio to [0,
     * 65536] keeps the nearest point on the segment, and a zero-length segment measures from its
     * start.
     */
    private static int distanceToSegment(int x, int y, int startX, int startY, int endX, int endY) {
        int segmentX = endX - startX;
        int segmentY = endY - startY;
        int offsetX = x - startX;
        int offsetY = y - startY;
        int lengthSq;
        int ratio;
        if ((lengthSq = getCellIndex(segmentX, segmentY)) != 0) {
            ratio = clampInt(divFixed(sumProducts(offsetX, offsetY, segmentX, segmentY), lengthSq), 0, 65536);
        } else {
            ratio = 0;
        }
        return getCellIndex(x - (startX + mulFixed(ratio, segmentX)), y - (startY + mulFixed(ratio, segmentY)));
    }

    private static int angleBetween(int x, int y, int startX, int startY, int endX, int endY) {
        int lengthSq = getCellIndex(endX - startX, endY - startY);
        return mulFixed(squareFixed(divFixed(mulFixed(startY - y, endX - startX) - mulFixed(startX - x, endY - startY), lengthSq)), lengthSq);
    }

    private static boolean isNearSegment(int x, int y, int radius, int startX, int startY, int endX, int endY) {
        if (distanceToSegment(x, y, startX, startY, endX, endY) <= squareFixed(radius)) {
            return true;
        }
        return false;
    }

    /**
     * Reads the tile section in a fixed order: flag bytes, two links per tile, per-tile flags with
     * optional extras, then two edge ends per tile. Reordering desynchronizes every later read.
     */
    private static void readTiles(DataInputStream stream) throws IOException {
        int count;
        dataBytes = new byte[count = stream.readUnsignedShort()];
        tileFlags2 = new short[count];
        tileLinks = new short[count << 1];
        spriteFlags = new byte[count];
        tileLevels = new byte[count];
        edgeEnds = new short[count << 1];
        stream.readFully(dataBytes);
        for (int i = 0; i < tileLinks.length; i++) {
            // Links are stored plus one, so a stored 0 becomes -1, the "no link" value tested
            // everywhere.
            tileLinks[i] = (short) (readVarInt(stream) - 1);
        }
        for (int i = 0; i < count; i++) {
            tileFlags2[i] = stream.readShort();
            // The two extra bytes exist only for tiles with nonzero flags. They are read before
            // any clearing below, so the stream stays aligned.
            if (tileFlags2[i] != 0) {
                spriteFlags[i] = stream.readByte();
                tileLevels[i] = stream.readByte();
            }
            // tiles that belong to another difficulty are cleared
            int mask = dataBytes[i] >> 5;
            // The byte shift sign-extends, so bit 7 yields a negative mask. A mask of 0, or a
            // difficultyMask of 0, keeps the tile.
            if (difficultyMask != 0 && mask != 0 && (mask & difficultyMask) == 0) {
                tileFlags2[i] = 0;
                tileLevels[i] = 0;
                spriteFlags[i] = 0;
            }
        }
        for (int i = 0; i < edgeEnds.length; i++) {
            edgeEnds[i] = (short) readVarInt(stream);
        }
        edgeRoots = new short[count];
        for (int i = 0; i < count; i++) {
            // edgeRoots can be built only after every edge end has been read.
            edgeRoots[i] = edgeRootOf(edgeEnds[i << 1], edgeEnds[(i << 1) + 1]);
        }
    }

    /**
     * With a tag, returns the last point whose unsigned tag matches. Without one, returns the
     * point behind the tile's second link. Returns -1 when nothing applies.
     */
    private static int findPointIndex(int tile, int tag) {
        if (tag != 0) {
            int index = pointTags.length;
            while (--index >= 0) {
                if ((pointTags[index] & 0xff) == tag) {
                    return index;
                }
            }
            return -1;
        }
        short link;
        if ((link = tileLinks[(tile << 1) + 1]) == -1) {
            return -1;
        }
        return cellPoints[link];
    }

    /**
     * Returns Integer.MIN_VALUE when the tile has no links.
     */
    private static int maxPointX(int tile) {
        int result = Integer.MIN_VALUE;
        if (tileLinks[tile << 1] != -1) {
            result = maxInt(result, objectHeight[cellPoints[tileLinks[tile << 1]]]);
        }
        if (tileLinks[(tile << 1) + 1] != -1) {
            result = maxInt(result, objectHeight[cellPoints[tileLinks[(tile << 1) + 1]]]);
        }
        return result;
    }

    private static int minPointY(int tile) {
        int result = Integer.MAX_VALUE;
        if (tileLinks[tile << 1] != -1) {
            result = minInt(result, objectX[cellPoints[tileLinks[tile << 1]]]);
        }
        if (tileLinks[(tile << 1) + 1] != -1) {
            result = minInt(result, objectX[cellPoints[tileLinks[(tile << 1) + 1]]]);
        }
        return result;
    }

    public static final boolean isInRange(int edge, int x, int y) {
        return sideTest(x, y, edgeEnds[edge << 1], edgeEnds[(edge << 1) + 1]);
    }

    /**
     * Reads one fixed-layout record per node, and the field order is the file format. cellLinks
     * stays -1 because no field fills it.
     */
    private static void readNodes(DataInputStream stream) throws IOException {
        cellFlags = new byte[layerCount = stream.readShort()];
        cellTypes = new int[layerCount];
        cellLinks = new int[layerCount];
        fillArray(cellTypes, -1);
        fillArray(cellLinks, -1);
        colorTable = new int[layerCount];
        layerStepX = new int[layerCount];
        alphaTable = new int[layerCount];
        layerStepY = new int[layerCount];
        animStart = new int[layerCount];
        animLength = new int[layerCount];
        animBase = new int[layerCount];
        animCount = new int[layerCount];
        animSpeed = new int[layerCount];
        animStep = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            cellFlags[i] = stream.readByte();
            cellTypes[i] = stream.readUnsignedByte();
            colorTable[i] = stream.readInt();
            layerStepX[i] = stream.readUnsignedByte();
            alphaTable[i] = stream.readInt();
            layerStepY[i] = stream.readUnsignedByte();
            animStart[i] = stream.readUnsignedByte();
            animLength[i] = stream.readUnsignedByte();
            animBase[i] = stream.readUnsignedByte();
            animCount[i] = stream.readUnsignedByte();
            animSpeed[i] = stream.readInt();
            animStep[i] = stream.readUnsignedByte();
        }
        layerOffsetX = new int[layerCount];
        layerOffsetY = new int[layerCount];
    }

    /**
     * Offset counts from the last 8 nodes, so offset 0 is layerCount - 8.
     */
    private static int nodeIndexFromEnd(int offset) {
        return layerCount - 8 + offset;
    }

    /**
     * Grows the parallel node arrays by one and returns the new index. The new node has cellTypes
     * -1 and zero flags.
     */
    private static int addNode() {
        layerCount++;
        byte[] grown = new byte[layerCount];
        System.arraycopy(cellFlags, 0, grown, 0, Math.min(cellFlags.length, layerCount));
        cellFlags = grown;
        (cellTypes = copyArray(cellTypes, layerCount))[layerCount - 1] = -1;
        colorTable = copyArray(colorTable, layerCount);
        layerStepX = copyArray(layerStepX, layerCount);
        alphaTable = copyArray(alphaTable, layerCount);
        layerStepY = copyArray(layerStepY, layerCount);
        animStart = copyArray(animStart, layerCount);
        animLength = copyArray(animLength, layerCount);
        animBase = copyArray(animBase, layerCount);
        animCount = copyArray(animCount, layerCount);
        animSpeed = copyArray(animSpeed, layerCount);
        animStep = copyArray(animStep, layerCount);
        return layerCount - 1;
    }

    private static void setNodeSize(int node, int start, int length) {
        animStart[node] = start;
        animLength[node] = length;
    }

    /**
     * A node with bit 4 also marks the node after it, so such a node cannot be the last one.
     */
    private static void markNode(int node) {
        cellFlags[node] |= 8;
        if ((cellFlags[node] & 4) != 0) {
            cellFlags[node + 1] |= 8;
        }
    }

    // fixed-point length by Newton iteration on the 16.16 squared length
    public static final int vectorLength(int x, int y) {
        int lengthSq;
        // Newton's step e = (e + L*65536/e)/2 stops once it moves by at most 4096, which is 1/16.
        // Example: (3<<16, 4<<16) gives lengthSq 1638400 and settles at 327680, or 5<<16. A zero
        // vector returns 0 without dividing.
        int estimate = lengthSq = (int) ((long) x * x + (long) y * y >> 16);
        while (estimate != 0) {
            int previous = estimate;
            if ((estimate = (int) (estimate + ((long) lengthSq << 16) / estimate >> 1)) - previous <= 4096 && estimate - previous >= -4096) {
                return estimate;
            }
        }
        return 0;
    }

    public static final int getCellIndex(int x, int y) {
        return (int) ((long) x * x + (long) y * y >> 16);
    }

    /**
     * 23592960 is 360 << 16, so angles wrap with that period in 16.16.
     */
    public static final int normalizeAngle(int angle) {
        return modPositive(angle, 0, 23592960);
    }

    public static final int angleOf(int x, int y) {
        int[] direction;
        // A zero-length vector returns 0 before dividing by its length.
        if ((int) ((long) (direction = new int[]{x, y})[0] * direction[0] + (long) direction[1] * direction[1] >> 16) == 0) {
            return 0;
        }
        int length = vectorLength(direction[0], direction[1]);
        direction[0] = (int) (((long) direction[0] << 16) / length);
        direction[1] = (int) (((long) direction[1] << 16) / length);
        int directionY = direction[1];
        int directionX = direction[0];
        // 17694720 is 270 << 16. The sign of y picks the half-plane, and the modulo folds a full
        // turn back to 0.
        return (17694720 - (directionY >= 0 ? arcSinFixed(directionX) : -arcSinFixed(directionX))) % 23592960;
    }

    public static final int sumProducts(int x1, int y1, int x2, int y2) {
        return mulFixed(x1, x2) + mulFixed(y1, y2);
    }

    /**
     * Builds a rotation about the second axis. The 3x3 part is in slots 0-8 with slot 4 fixed at
     * 1.0, and the translation in 9-11 is cleared.
     */
    private static void setRotation(int[] matrix, int angle) {
        int sin = sinFixed(angle);
        int cos = cosFixed(angle);
        matrix[8] = cos;
        matrix[0] = cos;
        matrix[2] = -sin;
        matrix[4] = 65536;
        matrix[6] = sin;
        matrix[11] = 0;
        matrix[10] = 0;
        matrix[9] = 0;
        matrix[7] = 0;
        matrix[5] = 0;
        matrix[3] = 0;
        matrix[1] = 0;
    }

    /**
     * The second component uses only matrix[4] and matrix[10], so this suits matrices shaped like
     * setRotation's, with no tilt.
     */
    public static final void transformPoint(int[] point, int[] matrix, int[] result) {
        result[0] = (int) ((long) point[0] * matrix[0] + (long) point[2] * matrix[6] >> 16) + matrix[9];
        result[1] = (int) ((long) point[1] * matrix[4] >> 16) + matrix[10];
        result[2] = (int) ((long) point[0] * matrix[2] + (long) point[2] * matrix[8] >> 16) + matrix[11];
    }

    /**
     * Writes only result[0] and result[2]. result[1] keeps whatever it held.
     */
    private static void transformPointNoOffset(int[] point, int[] matrix, int[] result) {
        result[0] = (int) ((long) point[0] * matrix[0] + (long) point[2] * matrix[6] >> 16);
        result[2] = (int) ((long) point[0] * matrix[2] + (long) point[2] * matrix[8] >> 16);
    }

    /**
     * Order matters. The track stops and this level's music is released before gc, and music is
     * requested again only after the screen and state are rebuilt. playerSlot must index one of
     * levelMusic's 15 entries.
     */
    private static void resetLevel2() {
        setTrack(-1);
        releaseSound(levelMusic[playerSlot]);
        System.gc();
        pushEvent(6);
        setupScreen(true);
        resetState();
        pushEvent(7);
        pushEvent(0x80000 | levelMusic[playerSlot]);
        pushEvent(3);
        setRange(1, 0);
    }
}
