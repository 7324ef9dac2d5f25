import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtil
    extends MIDlet {
    private static GameUtil instance;

    public static final int[] imageHandles = new int[14];
    private static int[] flags2 = new int[69];
    private static Image[] images = new Image[23];
    private static int[] counters = new int[12];
    private static String[] labels = null;
    private static final byte[] keyBuffer = new byte[4];
    private static final Object[] slots = new Object[4];
    private static int currentPlayer;
    private static final short[][] shortTables = new short[3][];
    private static final byte[][] byteTables = new byte[3][];
    private static int[] flags3 = {
        1, 1, 1, 1, 1, 8, 8, 1};
    private static int hasSavedGame;
    private static int currentFont;
    private static int lastLevel = -1;
    private static final boolean[] flags4 = new boolean[3];
    private static final int[] dataBuffer = new int[6];
    private static int fadeType;
    private static int bandStart;
    private static int actionState;
    private static int busyCounter;
    private static int menuSelection;
    private static int menuCursor;
    private static int menuOffset;
    private static int menuScreen;
    private static int pendingAction;
    private static int menuStyle;
    private static int lastStage;
    private static String[] languageNames = {
        "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
    private static int languageIndex;
    private static boolean musicOn;
    public static final int[] cameraPos = new int[3];
    public static final int[] statValues = new int[12];
    private static int[] cameraVector = new int[12];
    private static int frameCounter2;
    public static int frameCounter3;
    public static int score;
    static int stateIndex;
    static Actor2 mainSprite;
    static Actor2 focusUnit;
    private static int blendMode;
    public static byte[] dataBytes;
    public static short[] tileFlags2;
    private static byte[] cellFlags;
    private static int[] cellTypes;
    private static int[] cellLinks;
    public static int[] alphaTable;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    private static boolean levelStarted;
    public static int bonusTimer;
    public static boolean paused3;
    private static boolean hasPrevMenu;
    private static boolean alertFlag;
    static Actor2[] allActors;
    static int spriteCount;
    public static short[] objectX;
    public static byte[] normals;
    public static byte[] archive;
    static short[] cellPoints;
    public static short[] vertexCoords;
    public static Actor2 activeScene;
    public static int[] cameraCoords;
    public static int flags;

    private static int[][] baseTextures = new int[4][];
    private static int[] poolRefs;
    private static boolean dirtyFlag;
    private static int[] orderIndex;
    private static int[] orderKeys;
    private static Actor2[] orderNodes;
    private static int orderCount;
    private static boolean useAlpha;
    private static int[][] heightMapA;
    private static int[][] heightMapB;
    private static int[] layerX = new int[2];
    private static int[] bufferPair = new int[2];
    private static int[] layerZ = new int[2];
    private static int[] spanFrom = new int[2];
    private static int[] spanTo = new int[2];
    private static int[] tileFlags = new int[59];
    private static int[] spriteWidths = new int[59];
    private static int[] spriteHeights = new int[59];
    private static byte[][] spriteBitmaps = new byte[59][];
    private static int[] tileSlotRef = new int[59];
    private static int lineHeight;
    private static int textWidth;
    private static int textHeight;
    private static String[] helpLines;
    private static int[] lineAlign;
    private static int scrollPos;
    private static int textMode;
    private static int totalHeight;
    private static int[] menuSlot = new int[1];
    private static int charWidth;
    private static int lineSpacing;
    private static int[] menuIds;
    private static String titleText;
    private static int sliderValue;
    private static int sliderPos;
    private static int pageIndex;
    private static int pageCount;
    private static boolean forceRedraw;

    // Fills one row of the 176x205 pixel buffer between two clamped columns
    private static void fillRow(int startX, int endX, int row, int color) {
        // Rows outside 0..204 are dropped whole, but columns are clamped, so a span wider than the
        // screen is cut to 0..175. A span with endX below startX draws nothing.
        if (row < 0 || row >= 205)
            return;
        int[] buf = poolRefs;
        startX = clampInt(startX, 0, 175);
        endX = clampInt(endX, 0, 175);
        int o = startX + row * 176;
        // n is the inclusive pixel count, e.g. startX 10 and endX 12 give 3.
        int n = endX - startX + 1;
        for (--n; n >= 0; --n)
            buf[(o++)] = color;
    }

    // Queues a sprite draw entry; each entry takes 11 ints in orderKeys
    public static final void addSprite(Actor2 actor, int size, int w, int[] pos, int tile, int angle, boolean mirror, int y) {
        dirtyFlag = true;
        // Grows when orderIndex is full. orderKeys doubles with it so that it keeps 11 ints for
        // every slot of orderIndex.
        if (orderCount >= orderIndex.length) {
            orderIndex = copyArray(orderIndex, orderIndex.length << 1);
            orderKeys = copyArray(orderKeys, orderKeys.length << 1);
        }
        orderIndex[orderCount] = orderCount;
        // Entry layout: 0 kind (3 with useAlpha, else 0; markers use 2), 1 size, 2 w, 3-5 pos, 6
        // tile, 7 angle, 8 mirror flag, 9 y, 10 frame stamp.
        orderKeys[orderCount * 11 + 0] = useAlpha ? 3 : 0;
        orderKeys[orderCount * 11 + 1] = size;
        orderKeys[orderCount * 11 + 2] = w;
        orderKeys[orderCount * 11 + 3 + 0] = pos[0];
        orderKeys[orderCount * 11 + 3 + 1] = pos[1];
        orderKeys[orderCount * 11 + 3 + 2] = pos[2];
        orderKeys[orderCount * 11 + 6 + 0] = tile;
        orderKeys[orderCount * 11 + 6 + 1] = angle;
        orderKeys[orderCount * 11 + 8] = mirror ? 1 : 0;
        orderKeys[orderCount * 11 + 9] = y;
        orderKeys[orderCount * 11 + 10] = frameCounter2;
        orderNodes[orderCount] = actor;
        orderCount++;
    }

    // Queues a type-2 entry (no sprite) into the draw order
    private static void addMarker(int right, int left) {
        dirtyFlag = true;
        if (orderCount >= orderIndex.length) {
            orderIndex = copyArray(orderIndex, orderIndex.length << 1);
            orderKeys = copyArray(orderKeys, orderKeys.length << 1);
        }
        orderIndex[orderCount] = orderCount;
        orderKeys[orderCount * 11 + 0] = 2;
        orderKeys[orderCount * 11 + 2] = right;
        orderKeys[orderCount * 11 + 1] = left;
        // Markers are stamped one frame behind frameCounter2, while sprite entries take its
        // current value.
        orderKeys[orderCount * 11 + 10] = frameCounter2 - 1;
        orderCount++;
    }

    // Switches a floor layer to new parameters, flushing what was queued before
    private static void beginLayer(int index, int depth1, int flags, int depth2) {
        // depth1 is kept in layerX, flags in bufferPair and depth2 in layerZ. flushLayer reads
        // them back as the plane height, the material index and the shade.
        if (depth1 != layerX[index] || depth2 != layerZ[index] || flags != bufferPair[index]) {
            flushLayer(index);
            layerX[index] = depth1;
            layerZ[index] = depth2;
            bufferPair[index] = flags;
            // 88 and -1 mark every row as an empty run (start past end). spanFrom 205 and spanTo 0
            // form an empty row range that addLayerSpan widens with min and max.
            fillArray(heightMapA[index], 88);
            fillArray(heightMapB[index], -1);
            spanFrom[index] = 205;
            spanTo[index] = 0;
        }
    }

    /**
     * Adds column opacity to rows x0 up to but not including x1. Each row holds one run of
     * half-width columns [heightMapA, heightMapB) in 0..87. A column touching either end of the
     * run extends it; otherwise everything queued is drawn first and the row restarts as a
     * one-column run.
     */
    private static void addLayerSpan(int index, int opacity, int x0, int x1) {
        int[] depthA = heightMapA[index];
        int[] depthB = heightMapB[index];
        spanFrom[index] = minInt(spanFrom[index], x0);
        spanTo[index] = maxInt(spanTo[index], x1);
        int x = x0;
        int n = x1 - x0;
        for (--n; n >= 0; ++x, --n) {
            if (opacity == depthB[x]) {
                depthB[x]++;
            } else if (opacity == depthA[x] - 1) {
                depthA[x]--;
            } else {
                // An empty row (B not above A) is restarted without drawing. After a flush, the
                // queued row range starts again at this row.
                if (depthB[x] > depthA[x]) {
                    flushLayer(index);
                    spanFrom[index] = x;
                    spanTo[index] = x1;
                }
                depthA[x] = opacity;
                depthB[x] = opacity + 1;
            }
        }
    }

    /**
     * Draws anything pending on both layers, then sets the material to -1. flushLayer skips -1,
     * and the next beginLayer on either index is forced to reinitialise.
     */
    private static void resetLayers() {
        flushLayer(0);
        bufferPair[0] = -1;
        flushLayer(1);
        bufferPair[1] = -1;
    }

    // Draws the queued spans of a floor layer with perspective texture mapping, each texel two pixels wide
    private static void flushLayer(int layer) {
        // -1 means no layer has been begun since the last reset.
        if (bufferPair[layer] != -1) {
            int z = layerX[layer] - cameraPos[1];
            int shade = layerZ[layer];
            int material = bufferPair[layer];
            byte mode = cellFlags[material];
            int texture = cellTypes[material];
            byte[] pix = spriteBitmaps[texture];
            int palette = cellLinks[material];
            int texW = spriteWidths[texture];
            // Height is taken as a power of two (log2Floor rounds down) and texW - 1 is used as a
            // mask, so both sizes must be powers of two. shift must also be at most 8 for the
            // shift counts below to stay positive.
            int shift = log2Floor(spriteHeights[texture]);
            int rotSin = sinFixed(frameCounter3) >> 8;
            int rotCos = cosFixed(frameCounter3) >> 8;
            int x = spanFrom[layer];
            int n = spanTo[layer] - spanFrom[layer];
            while (--n >= 0) {
                int x0 = heightMapA[layer][x];
                int x1 = heightMapB[layer][x];
                // Rows are cleared as they are drawn, so flushing the same data twice draws
                // nothing the second time.
                heightMapA[layer][x] = 88;
                heightMapB[layer][x] = -1;
                int ratio;
                int depth;
                // Empty rows are skipped, and so are rows whose depth term is zero (row 102 when
                // score is 0), which keeps divFixed from receiving a zero divisor.
                if ((ratio = x1 - x0) > 0 && (depth = (x - 102) * -524 - score) != 0) {
                    int dx = divFixed(z, depth) >> 8;
                    int minusX;
                    // The column offset from the middle column 44 is scaled by distance, rotated
                    // by the frameCounter3 angle and shifted by cameraVector[9] and [11].
                    int cx = (minusX = (x0 - 44) * dx / 62) * rotSin + dx * rotCos + cameraVector[9];
                    int cy = minusX * -rotCos + dx * rotSin + cameraVector[11];
                    int u = cx * 16 - layerOffsetX[material];
                    int v = cy * -16 - layerOffsetY[material];
                    // Per-texel step along the row: the rotated direction scaled by the same dx /
                    // 62 factor as minusX.
                    int stepX = rotSin * 16 * dx / 62;
                    int stepY = rotCos * 16 * dx / 62;
                    int[] colors = shadedPalette(palette, reciprocalScale(dx << 8, shade));
                    // Each half-width column covers two screen pixels, hence x0 << 1.
                    int offset = x * 176 + (x0 << 1);
                    int[] pixels = poolRefs;
                    int count = ratio;
                    // coord packs both texture coordinates. The low 16 bits hold u with 8 fraction
                    // bits, and the high bits hold v, shifted so that its texel row lands in the
                    // top shift bits; one add of step advances both. The lookup index is column *
                    // height + row, which matches the column-major bitmaps, and the masks wrap the
                    // texture. For 64x64 (shift 6): the row is coord >>> 26 and (coord >> 2) &
                    // 0xfc0 is u's integer part times 64.
                    if ((mode & 3) != 0) {
                        int uInt = u >> 8;
                        int stepXInt = stepX >> 8;
                        int vFrac = v << 16 - shift;
                        int stepYFrac = stepY << 16 - shift;
                        int coord = vFrac & ~0xffff | uInt & 0xffff;
                        int step = stepYFrac & ~0xffff | stepXInt & 0xffff;
                        // Each pixel is halved and 0x808080 is cleared, dropping the bit each
                        // channel receives from the one above. The two halves then add without a
                        // carry crossing into the next channel.
                        while (--count >= 0) {
                            // 50% blend with what is already on screen
                            int blended = (pixels[offset] >> 1 & ~0x808080)
                                    + (colors[pix[coord >>> 32 - shift | coord >> 8 - shift & texW - 1 << shift]] >> 1 & ~0x808080);
                            pixels[offset] = blended;
                            pixels[offset + 1] = blended;
                            offset += 2;
                            coord += step;
                        }
                    } else if (texW == 64 && shift == 6) {
                        int uInt = u >> 8;
                        int stepXInt = stepX >> 8;
                        int vFrac = v << 10;
                        int stepYFrac = stepY << 10;
                        int coord = vFrac & ~0xffff | uInt & 0xffff;
                        int step = stepYFrac & ~0xffff | stepXInt & 0xffff;
                        while (--count >= 0) {
                            pixels[offset + 1] = pixels[offset] = colors[pix[coord >>> 26 | coord >> 2 & 0xfc0]];
                            offset += 2;
                            coord += step;
                        }
                    } else {
                        int uInt = u >> 8;
                        int stepXInt = stepX >> 8;
                        int vFrac = v << 16 - shift;
                        int stepYFrac = stepY << 16 - shift;
                        int coord = vFrac & ~0xffff | uInt & 0xffff;
                        int step = stepYFrac & ~0xffff | stepXInt & 0xffff;
                        while (--count >= 0) {
                            pixels[offset + 1] = pixels[offset] = colors[pix[coord >>> 32 - shift | coord >> 8 - shift & texW - 1 << shift]];
                            offset += 2;
                            coord += step;
                        }
                    }
                }
                x++;
            }
        }
    }

    /**
     * Reads, in order: an int that is skipped, width and height as unsigned shorts, a data table
     * into a newly found slot, then w*h pixel bytes. With type bit 0x10000 the pixels arrive row
     * by row and are transposed; otherwise they are taken as already column-major.
     */
    private static void readTile(int slot, DataInputStream data, int type) throws IOException {
        data.readInt();
        spriteWidths[slot] = data.readUnsignedShort();
        spriteHeights[slot] = data.readUnsignedShort();
        spriteBitmaps[slot] = new byte[spriteWidths[slot] * spriteHeights[slot]];
        int ts = findFreeDataSlot();
        // The wrapper reads from the same stream, so the table is consumed before the pixels.
        loadDataTable(ts, new DataInputStream(data));
        // Stored plus one so that 0 can mean no table; releaseTile subtracts the one again.
        tileSlotRef[slot] = ts + 1;
        if ((type & 0x10000) != 0) {
            for (ts = 0; ts < spriteHeights[slot]; ts++) {
                for (int y = 0; y < spriteWidths[slot]; y++) {
                    spriteBitmaps[slot][y * spriteHeights[slot] + ts] = data.readByte();
                }
            }
        } else {
            data.readFully(spriteBitmaps[slot]);
        }
    }

    private static void loadTile(int slot, int index, int type) {
        try {
            DataInputStream data = new DataInputStream(openResourceByPath(resourceKeys[index]));
            // Pixels are read only when type bit 1 is set. tileFlags takes type only after reading
            // succeeds; any exception returns with it unchanged.
            if ((type & 0x1) != 0) {
                readTile(slot, data, type);
            }
            tileFlags[slot] = type;
            data.close();
        } catch (Exception e) {
            return;
        }
    }

    // Stores a bitmap transposed (column-major) in the first free slot from 59 on, growing the tables when full
    private static int addTile(int w, int h, byte[] data, int type) {
        int i;
        // Slots below 59 are never handed out here. A slot counts as free when its tileFlags is 0.
        if ((i = 59) < tileFlags.length) {
            for (; i < tileFlags.length && tileFlags[i] != 0; i++) {
                ;
            }
        }
        int slot;
        if (i < tileFlags.length) {
            slot = i;
        } else {
            // All five parallel tables double together, and the new slot is the old length, e.g.
            // growing from 59 to 118 gives slot 59.
            tileFlags = copyArray(tileFlags, tileFlags.length << 1);
            spriteWidths = copyArray(spriteWidths, spriteWidths.length << 1);
            spriteHeights = copyArray(spriteHeights, spriteHeights.length << 1);

            byte[][] tmpB = spriteBitmaps;
            byte[][] tmp = new byte[spriteBitmaps.length << 1][];
            System.arraycopy(tmpB, 0, tmp, 0, Math.min(tmpB.length, tmp.length));
            spriteBitmaps = tmp;

            tileSlotRef = copyArray(tileSlotRef, tileSlotRef.length << 1);
            slot = tileFlags.length >> 1;
        }

        tileFlags[slot] = 1;
        spriteWidths[slot] = w;
        spriteHeights[slot] = h;
        // type + 1 so that 0 means no data slot, as in readTile.
        tileSlotRef[slot] = type + 1;
        spriteBitmaps[slot] = new byte[data.length];

        // Input is row-major and must hold at least w*h bytes. Pixel (x, y) moves from y*w + x to
        // x*h + y; with w 4 and h 2, (1, 0) goes from 1 to 2 and (3, 1) from 7 to 7.
        for (i = 0; i < spriteHeights[slot]; i++) {
            for (int x = 0; x < spriteWidths[slot]; x++) {
                spriteBitmaps[slot][x * spriteHeights[slot] + i] = data[i * spriteWidths[slot] + x];
            }
        }
        return slot;
    }

    public static final int getColumn(int index) {
        return spriteWidths[index];
    }

    public static final int getTileHeight(int index) {
        return spriteHeights[index];
    }

    /**
     * Drops the bitmap and marks the slot free. The baseTextures entry is cleared only for bit-1
     * tiles that recorded one.
     */
    private static void releaseTile(int slot) {
        spriteBitmaps[slot] = null;
        if ((tileFlags[slot] & 1) != 0 && tileSlotRef[slot] != 0) {
            baseTextures[tileSlotRef[slot] - 1] = null;
            tileSlotRef[slot] = 0;
        }
        tileFlags[slot] = 0;
    }

    /**
     * Wraps text to width w and splits it at newlines, keeping the shown height at most h. Only
     * non-null lines add a lineSpacing to totalHeight. scrollPos restarts at 0. textMode 4 draws
     * from the left edge, and any other mode centres.
     */
    private static void initText(String text, int w, int h, int flags) {
        textWidth = w;
        lineHeight = ensureFont(44);
        lineAlign = computeLineFonts(helpLines = splitLines(wrapParagraphs(text, lineHeight, textWidth), '\n'));
        int totalH = 0;
        for (int i = 0; i < helpLines.length; i++) {
            if (helpLines[i] != null) {
                totalH += lineSpacing;
            }
        }
        totalHeight = totalH;
        textHeight = minInt(h, totalHeight);
        scrollPos = 0;
        textMode = flags;
    }

    /**
     * The boolean is ignored; drawing is unclipped with amount 0.
     */
    private static void drawText(Graphics g, int x, int y, boolean unused) {
        drawTextLines(g, x, y, false, 0);
    }

    /**
     * scrollPos is a 16.16 line index whose integer part picks the top line, and lineSpacing must
     * be non-zero. A positive amount goes to the top visible line and a negative one, negated, to
     * the bottom line. Null lines are skipped without advancing y.
     */
    private static void drawTextLines(Graphics g, int x, int y, boolean doClip, int amount) {
        if (doClip) {
            g.setClip(x, y, textWidth, textHeight);
        }
        int lvi = lineSpacing;
        int topLine = scrollPos >> 16;
        int bottomIndex = minInt(helpLines.length, topLine + textHeight / lvi);
        int i;
        for (i = topLine; i < bottomIndex; ++i) {
            String s;
            if ((s = helpLines[i]) != null) {
                int lines = amount > 0 && i == topLine ? amount : amount < 0 && i == bottomIndex - 1 ? -amount : 0;
                if (textMode == 4) {
                    drawWrappedText(lineHeight, g, s, x, y, lines, lineAlign[i], true);
                } else {
                    int lw = lineHeight;

                    // centred, snapped down to the character grid
                    int lx = x + (textWidth - measureWithoutTags(lineHeight, s)) / 2;
                    drawWrappedText(lw, g, s, lx - lx % charWidth, y, lines, lineAlign[i], true);
                }
                y += lvi;
            }
        }
        if (doClip) {
            // Restores the full 176x205 screen clip.
            g.setClip(0, 0, 176, 205);
        }
    }

    /**
     * Returns a line count in the same 16.16 form as scrollPos, e.g. totalHeight 120 with
     * lineSpacing 12 gives 10 << 16 = 655360.
     */
    private static int textMaxScroll() {
        return (totalHeight << 16) / lineSpacing;
    }

    private static int textViewHeight() {
        return (textHeight << 16) / lineSpacing;
    }

    /**
     * Releases the previously shown slot unless menuSlot[0] is -1, then records the new one. A
     * non-zero duration is stored in fadeType and starts bandStart and busyCounter at 500 with
     * actionState 1; zero clears all four.
     */
    private static void setMenuTimer(int slot, int duration) {
        int ticks = duration != 0 ? 500 : 0;
        int loop = duration;
        int s = slot;
        if (menuSlot[0] != -1) {
            freeSlot2(menuSlot[0]);
        }
        menuSlot[0] = s;
        if (loop != 0) {
            fadeType = loop;
            bandStart = ticks;
            busyCounter = ticks;
            actionState = 1;
        } else {
            fadeType = loop;
            bandStart = 0;
            busyCounter = 0;
            actionState = 0;
        }
    }

    /**
     * Every number passed to checkBounds after 18 has a case in the menu == 18 branch below.
     */
    private static void onMenuCommand(int menu, int cmd) {
        if (menu == 3) {
            menuCursor = getScrollSlot();
            if (cmd == 1) {
                if (currentPhase() != 0) {
                    checkBounds(18, 254, 8);
                } else {
                    checkBounds(18, 267, 8);
                }
            } else if (cmd == 2) {
                checkBounds(18, 252, 8);
            } else if (cmd == 3) {
                checkBounds(18, 250, 12);
            } else if (cmd == 4) {
                checkBounds(18, 251, 12);
            } else if (cmd == 17) {
                checkBounds(18, 282, 12);
            } else {
                checkBounds(18, 253, 8);
            }
        } else if (menu == 17) {
            checkBounds(18, 280, 8);
        } else if (menu == 12) {
            if (cmd == 14) {
                // MIDP does not call destroyApp after notifyDestroyed, so it is called here first,
                // after sounds are stopped.
                stopAllSounds();
                instance.destroyApp(false);
                instance.notifyDestroyed();
            } else {
                checkBounds(18, 255, 8);
            }
        } else if (menu == 6) {
            if (cmd == 16) {
                resetLevel();
                pendingAction = 0;
                
                if (hasSavedGame != 0) {
                    checkBounds(18, 261, 8);
                    
                } else {
                    checkBounds(18, 255, 8);
                
                }
                return;
            }
            if (cmd == 42) {
                togglePause();
                buildHelpMenu();
                return;
            }
            if (cmd == 44) {
                musicOn = !musicOn;
                buildHelpMenu();
                vibrate2();
                return;
            }
            if (cmd == 45) {
                // Cycles through the five languages, wrapping 4 back to 0. The help menu is
                // rebuilt so its labels use the new strings.
                loadStrings((languageIndex + 1) % 5);
                buildHelpMenu();
            }
        } else if (menu == 7) {
            checkBounds(18, 256, 8);
        } else if (menu == 8) {
            checkBounds(18, 256, 8);
        } else if (menu == 15) {
            startLevelAt(0);
        } else if (menu == 16) {
            menuCursor = 0;
            checkBounds(18, 255, 12);
        } else if (menu == 5) {
            // Stage entries carry ids from 100 up (see command 254), so cmd - 100 is the stage
            // index.
            if (cmd >= 100) {
                startLevelAt(cmd - 100);
            } else {
                checkBounds(18, 255, 8);
            }
        } else if (menu == 0) {
            // Language ids are 51..55 (see command 263), so cmd - 51 indexes languageNames.
            loadStrings(cmd - 51);
            resetLevel();
            checkBounds(18, 41, 8);
        } else if (menu == 1) {
            // 16 keeps the current language.
            if (cmd != 16) {
                loadStrings(cmd - 51);
            }
            checkBounds(18, 252, 8);
        } else if (menu == 4) {
            menuOffset = getScrollSlot();
            if (cmd == 10 || cmd == 0) {
                menuOffset = 0;
                checkBounds(18, 258, 13);
            } else if (cmd == 7) {
                checkBounds(18, 213, 12);
            } else if (cmd == 6) {
                checkBounds(18, 265, 12);
            } else if (cmd == 2) {
                checkBounds(18, 252, 8);
            } else if (cmd == 3) {
                checkBounds(18, 259, 12);
            } else if (cmd == 16) {
                menuOffset = 0;
                checkBounds(18, 260, 8);
            }
        } else if (menu == 10) {
            checkBounds(18, 262, 8);
        } else if (menu == 13) {
            checkBounds(18, 266, 8);
        } else if (menu == 14) {
            checkBounds(18, 262, 8);
        } else if (menu == 2) {
            if (cmd == 14) {
                togglePause();
            }
            checkBounds(18, 255, 8);
        } else if (menu == 9) {
            if (cmd == 14) {
                checkBounds(18, 214, 12);
            } else {
                checkBounds(18, 262, 8);
            }
        } else if (menu == 18) {
            if (cmd == 255) {
                buildLanguageMenu(8);
            } else if (cmd == 256) {
                buildLanguageMenu(12);
            } else if (cmd == 261) {
                buildOptionsMenu(8);
            } else if (cmd == 262) {
                buildOptionsMenu(12);
            } else if (cmd == 257) {
                buildOptionsMenu(13);
            } else if (cmd == 212) {
                advanceStage();
            } else if (cmd == 213) {
                resetLevel2();
            } else if (cmd == 214) {
                hasSavedGame = 0;
                resetGame(4);
            } else if (cmd == 215) {
                saveCampaign();
            } else if (cmd == 41) {
                buildConfirmMenu(2, labels[55], 9);
            } else if (cmd == 263) {
                int slot = allocOverlay(0);
                int screen = allocLayout(0);
                int[] ids = new int[5];
                for (int l = 0; l < 5; ++l) {
                    ids[l] = l + 51;
                }
                setItems(languageNames, ids);
                setScrollTarget(screen, languageIndex);
                setSlotLink(slot, screen);
                setMenuTimer(slot, 13);
            } else if (cmd == 250) {
                buildPauseMenu(7);
            } else if (cmd == 259) {
                buildPauseMenu(10);
            } else if (cmd == 260) {
                buildConfirmMenu(9, labels[56], 8);
            }else if (cmd == 251) {
                int slot = allocOverlay(8);
                forceRedraw = false;
                String[] titles = {
                    labels[49], labels[50]};
                String[] disabledBelow = {
                    labels[51], labels[52]};
                setSlotLink(slot, setSubtitles(titles, disabledBelow, 4));
                setSlotState(slot, 1, 16);
                setMenuTimer(slot, 8);
            }else if (cmd == 252) {
                int slot = allocOverlay(6);
                menuScreen = allocLayout(6);
                buildHelpMenu();
                setScrollTarget(menuScreen, 0);
                setSlotLink(slot, menuScreen);
                setSlotState(slot, 1, 16);
                setMenuTimer(slot, 8);
            } else if (cmd == 253) {
                buildConfirmMenu(12, labels[57], 8);
            } else if (cmd == 254) {
                int slot = allocOverlay(5);
                int screen = allocLayout(5);
                String[] titles = new String[13];
                int[] ids = new int[13];
                int k = 0;
                // All 13 stages are listed when flags4[2] is set. Otherwise the list runs up to
                // the stage after currentPhase(), capped at 13; phase 2 lists 3.
                int topStage = flags4[2] ? 13 : minInt(currentPhase() + 1, 13);
                for (int i = 0; i < topStage; ++i) {
                    // Each entry reads "n. " plus a name. The first four names come from labels
                    // and the rest from getString.
                    titles[k] = new StringBuffer().append("").append(i + (
                        1)).append(". ").append(new String[]{
                        labels[0],
                        labels[1],
                        labels[2],
                        labels[3],
                        getString(4),
                        getString(5),
                        getString(6),
                        getString(7),
                        getString(8),
                        getString(9),
                        getString(10),
                        getString(11),
                        getString(12),
                        getString(13)}
                        [i]).toString();
                    ids[k++] = i + 100;
                }
                // Both arrays are cut to the k filled entries.
                String[] shown = new String[k];
                System.arraycopy(titles, 0, shown, 0, Math.min(titles.length, k));
                setItems(shown, copyArray(ids, k));
                setSlotLink(slot, screen);
                setSlotState(slot, 1, 16);
                setMenuTimer(slot, 8);
            } else if (cmd == 258) {
                levelStarted = false;
                openMainMenu(2);
            } else if (cmd == 264) {
                buildMenu(13);
            } else if (cmd == 265) {
                buildMenu(14);
            } else if (cmd == 266) {
                // hasPrevMenu saves the campaign. Otherwise, without alertFlag, slot 2 is cleared
                // and the main menu opens; with alertFlag, the level is reset instead.
                if (hasPrevMenu) {
                    saveCampaign();
                } else if (!alertFlag) {
                    clearSlot(2, (Actor2) null);
                    levelStarted = false;
                    openMainMenu(2);
                } else {
                    resetLevel2();
                }
            } else if (cmd == 267) {
                int slot = allocOverlay(15);
                forceRedraw = false;
                setSlotLink(slot, setupScreenOf(prepareText(getString(44))));
                setSlotState(slot, 0, 11);
                setMenuTimer(slot, 8);
            } else if (cmd == 282) {
                pushEvent(65536);
                pushEvent(65537);
                pushEvent(65538);
                pushEvent(8);
                setRange(1, 8);
            } else if (cmd == 281) {
                int slot = allocOverlay(17);
                setOverlayFlag(false);
                int screen = allocSlot(6);
                menuIds[screen] = 17;
                sliderPos = 0;
                sliderValue = 0;
                titleText = getString(185);
                helpLines = null;
                pageCount = 0;
                pageIndex = 0;
                setSlotLink(slot, screen);
                setSlotState(slot, 1, 10);
                setMenuTimer(slot, 8);
            } else if (cmd == 280) {
                releaseImage(0);
                releaseImage(1);
                releaseImage(2);
                System.gc();
                pushEvent(4);
                setRange(1, 8);
            }
        }
    }
}
