import java.util.Random;
import javax.microedition.midlet.MIDlet;

/**
 * Shared renderer state: every draw writes into poolRefs as a screen 176 pixels wide, with row r
 * starting at r * 176 and 205 rows in all.
 */
public final class GameUtil extends MIDlet {
    private static GameUtil instance;
    private static int frameCounter;
    private static int[] flags2 = new int[69];

    private static final boolean[] flags4 = new boolean[3];
    public static final int[] cameraPos = new int[3];
    public static int score;
    public static final int[] keyStates = new int[12];

    private static int frameCounter2;
    private static short[][] rangeMin;
    private static short[][] leftEdges;
    private static int[][] edgeDepths;
    private static int[] cellX;
    private static int[] cellY;

    static Actor2 mainSprite;
    static Actor2 focusUnit;
    private static int blendMode;

    public static byte[] dataBytes;

    public static short[] tileFlags2;
    public static short[] tileLinks;
    private static byte[] cellFlags;
    private static int[] cellTypes;
    private static int[] cellLinks;
    private static int[] animStart;
    private static int[] animLength;
    private static int[] animBase;
    private static int[] animCount;
    private static int[] animSpeed;
    private static int[] animStep;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    public static Random random = new Random();

    public static int bonusTimer;

    static int spriteCount;

    public static short[] objectHeight;

    public static short[] objectX;

    public static byte[] normals;
    private static byte[] objectMaterial;

    public static short[] edgeIndices;

    public static short[] cellLinks2;
    private static byte[] cellSides;
    private static short[] linkLengthsA;
    private static short[] linkLengthsB;
    private static byte[] faceTypeA;
    private static byte[] faceTypeB;
    private static byte[] faceTypeC;
    private static byte[] depthTable;
    private static byte[] mapTag;
    static short[] cellPoints;
    public static short[] vertexCoords;

    public static Actor2 activeScene;

    private static int elapsedTime;

    public static int flags;
    private static int[][] baseTextures = new int[4][];
    private static int[] poolRefs;
    private static boolean textureSmoothing;
    private static int[][][] frameMapA;
    private static int[][][] frameMapB;
    private static int[] frameCounts;

    private static int[] polyX = new int[4];
    private static int[] edgeLeftX = new int[4];
    private static int[] edgeRightX = new int[4];
    private static int[] edgeStepLeft = new int[4];
    private static int[] scanRowX = new int[4];

    private static int[] faceShade = new int[3];
    private static int[] faceTextureId = new int[3];
    private static byte[][] faceTextureData = new byte[3][];
    private static int[] faceWidth = new int[3];
    private static int[] faceShift = new int[3];
    private static int[] faceMask = new int[3];
    private static int[] faceOffset = new int[3];

    private static int renderPass;
    private static boolean moveDirty;

    private static int[] reciprocalTable;

    private static int[] spriteWidths = new int[59];
    private static int[] spriteHeights = new int[59];
    private static byte[][] spriteBitmaps = new byte[59][];

    public static final void drawSprite(int x, int y, int frame, int texture, int angle, boolean mirror) {
        int[] poolRefs = GameUtil.poolRefs;
        byte[] bitmap = spriteBitmaps[frame];
        int spriteW = spriteWidths[frame];
        int spriteH = spriteHeights[frame];
        int drawW = spriteW;
        // Bitmaps are column-major, spriteH bytes per column. A mirrored sprite starts at its last
        // column.
        int srcPos = mirror ? (spriteW - 1) * spriteH : 0;
        if (x < 0) {
            drawW += x;
            // Skips the columns left of the screen. With spriteW 10, spriteH 8 and x = -3, srcPos
            // is 24, or 48 when mirrored (column 6).
            srcPos = mirror ? (spriteW + x - 1) * spriteH : -x * spriteH;
            x = 0;
        }
        if (x + drawW > 176) {
            drawW = 176 - x;
        }
        int drawH = spriteH;
        if (y + drawH > 205) {
            drawH = 205 - y;
        }
        if (mirror) {
            spriteH = -spriteH;
        }
        int[] palette = getTexture(texture, angle);
        int dstPos = x + y * 176;
        int col = drawW;
        while (--col >= 0) {
            int row = drawH;
            while (--row >= 0) {
                byte pixel;
                // Pixel index 0 is transparent.
                if ((pixel = bitmap[srcPos++]) != 0) {
                    poolRefs[dstPos] = palette[pixel];
                }
                dstPos += 176;
            }
            // Moves to the next column's start. With spriteH negated when mirrored, the same step
            // moves back one column instead.
            srcPos += spriteH - drawH;
            // Returns to the top row, one pixel to the right.
            dstPos += 1 - drawH * 176;
        }
    }

    private static void clearTextureCache() {
        if (frameMapB != null) {
            int length = frameMapB.length;
            while (--length >= 0) {
                // Each built row holds 64 light levels. Rows that were never built are null and
                // are skipped. frameMapA stays, so only the derived palettes get rebuilt.
                int slot = 64;
                while (--slot >= 0) {
                    if (frameMapB[length] != null && frameMapB[length][slot] != null) {
                        frameMapB[length][slot] = null;
                    }
                }
            }
        }
    }

    // Palette of a texture at a light level, with the active effects applied; cached per level.
    private static int[] getTexture(int index, int angle) {
        // Selects one of 64 light buckets, so angle must lie in 0..65535. For example, 40960 >> 10
        // is 40.
        int bucket = angle >> 10;
        // Results are cached per index and bucket and built once. Flag, smoothing and elapsedTime
        // effects therefore stay as built until clearTextureCache runs. Every step below copies
        // before writing, so frameMapA is never altered here.
        if (frameMapB[index][bucket] != null) {
            return frameMapB[index][bucket];
        }
        int[] tex = frameMapA[index][bucket];
        if ((flags & 4) != 0) {
            int[] src = tex;
            int[] copy = copyArray(tex, tex.length);
            tex = copy;
            int length = copy.length;
            // Mixes every entry toward -1 with weight 32768, or toward -65536 when flag 2 is
            // clear.
            int mask = (flags & 2) != 0 ? -1 : -65536;
            int count4 = length;
            int[] dst = copy;
            int pos = count4;
            while (--pos >= 0) {
                dst[pos] = blendColor(dst[pos], mask, 32768);
            }
        }
        int anim = frameCounts[index];
        if ((flags & 1) != 0 && !textureSmoothing) {
            int[] src = tex;
            tex = copyArray(tex, tex.length);
            // Pulses between 100 when elapsedTime % 1000 is 0 and 50 when it is 500. A value of
            // 250 gives 75.
            int percent = 50 + Math.abs(elapsedTime % 1000 - 500) * 50 / 500;
            int length = tex.length;
            int pct = percent;
            int animIdx = anim;
            int len = length;
            int[] out = tex;
            int animLen = animIdx != -1 ? animLength[animIdx] : 0;
            int animFrom = animIdx != -1 ? animStart[animIdx] : -1;
            int idx = len;
            while (--idx >= 0) {
                // Entries in the animated range keep their color.
                if (idx >= animFrom && idx < animFrom + animLen) {
                    continue;
                }
                // Keeps only the red channel, scaled by pct, with full alpha. Red 200 at 75
                // percent becomes 150.
                out[idx] = (out[idx] >> 16 & 0xff) * pct / 100 << 16 | 0xff000000;
            }
        }
        int count;
        if ((count = anim == -1 ? 0 : animCount[anim]) != 0) {
            int base = animBase[anim];
            int phase = mulFixed(elapsedTime, animSpeed[anim]) / 1000 % count;
            // Rounds phase down to a multiple of animStep, so the range rotates in whole steps.
            // With count 8, step 4 and phase 6, the shift is 4.
            int step = phase - phase % animStep[anim];
            int[] orig = tex;
            int[] origCopy = tex;
            tex = copyArray(tex, tex.length);
            for (int n = 0; n < count; n++) {
                // Rotates only entries base..base+count-1; the rest of the palette is untouched.
                tex[base + n] = orig[base + (n + step) % count];
            }
        }
        frameMapB[index][bucket] = tex;
        return tex;
    }

    // Builds 64 light levels of a texture; the animated palette range keeps full brightness.
    private static void buildTextureMips(int index, int frameCount) {
        if (index != -1) {
            // Grows the three tables so that index is valid. frameCount is stored as an animation
            // index, with -1 meaning none.
            if (index >= frameMapA.length) {
                frameMapA = copyArray3d(frameMapA, index + 1);
                frameMapB = copyArray3d(frameMapB, index + 1);
                frameCounts = copyArray(frameCounts, index + 1);
            }
            frameCounts[index] = frameCount;
            int anim = frameCount;
            int texture = index;
            int animLen = anim != -1 ? animLength[anim] : 0;
            int animFrom = anim != -1 ? animStart[anim] : -1;
            if (baseTextures[texture] != null) {
                frameMapA[texture] = new int[64][];
                frameMapB[texture] = new int[64][];
                frameMapA[texture][63] = baseTextures[texture];
                int level = 63;
                while (--level >= 0) {
                    int[] base = baseTextures[texture];
                    int[] base1 = base;
                    int[] mip = copyArray(base, base.length);
                    int[] mipOut = mip;
                    // factor falls from 65536 at level 0 to about 1040 at level 62. Level 63 is
                    // the base array itself.
                    int factor = 65536 - (level << 16) / 63;
                    int zero = 0;
                    int[] mip2 = mip;
                    int length = mip.length;
                    while (--length >= 0) {
                        int shaded;
                        // A result whose top byte is zero is stored as exactly 0.
                        if (((shaded = blendColor(mip2[length], 0, factor)) & ~0xffffff) == 0) {
                            shaded = 0;
                        }
                        mip2[length] = shaded;
                    }
                    // minOfThree keeps the copy inside both arrays when the range runs past their
                    // end.
                    if (animLen != 0) {
                        int[] src;
                        System.arraycopy(src = baseTextures[texture], animFrom, mipOut, animFrom,
                                minOfThree(animLen, src.length - animFrom, mipOut.length - animFrom));
                    }
                    frameMapA[texture][level] = mipOut;
                }
            }
        }
    }

    private static void setTextureSmoothing(boolean smooth) {
        // resetLayers runs before the switch. The cache is dropped afterward, because getTexture's
        // pulse effect depends on textureSmoothing.
        if (smooth != textureSmoothing) {
            resetLayers();
            textureSmoothing = smooth;
            clearTextureCache();
        }
    }

    private static void buildReciprocalTable(int offset, int scale) {
        for (int index = 0; index < 512; index++) {
            // With no falloff (index << 14 at or below offset), the divisor is 65536 >> 2 and the
            // entry is 65536 >> 8 = 256. More falloff lowers it toward 0. maxInt(4, ...) keeps the
            // divisor at least 1 after the shift.
            int value = 1073741824 / (maxInt(4, 65536 + mulFixed(scale, squareFixed(maxInt((index << 14) - offset, 0)))) >> 2);
            reciprocalTable[index] = value;
            reciprocalTable[index] = clampInt(reciprocalTable[index], 0, 65536) >> 8;
        }
    }

    private static int reciprocalScale(int pos, int scale) {
        // Only bits 14..22 select the entry, so positions wrap every 2^23.
        return reciprocalTable[pos >> 14 & 0x1ff] * (scale >> 8);
    }

    private static final void drawTexturedPolygon(int x1, int scaleA, int x2, int scaleB, int depthA, int depthB,
                                                  int shade, int count, int[] depths, int[] textures, int[] offsets,
                                                  int leftClip, int rightClip) {
        int base = cameraPos[1];
        int[] edgeLeftX = GameUtil.edgeLeftX;
        int[] edgeRightX = GameUtil.edgeRightX;
        int[] edgeStepLeft = GameUtil.edgeStepLeft;
        int[] scanRowX = GameUtil.scanRowX;
        int n = count + 1;
        while (--n >= 0) {
            // Rows are in 8-bit fixed point, and 26112 is 102 << 8, the same row 102 used for the
            // v origin below. The -125 factor puts larger heights on smaller rows, so depths must
            // decrease with index.
            edgeLeftX[n] = (-125 * score + mulFixed(-125 * (depths[n] - base), scaleA) >> 8) + 26112;
            edgeRightX[n] = (-125 * score + mulFixed(-125 * (depths[n] - base), scaleB) >> 8) + 26112;
        }
        // Each end's u is multiplied by its 1/depth so that spanA and scaleA can both be
        // interpolated linearly.
        int spanA = depthA * scaleA;
        int spanB = depthB * scaleB;
        int startX = x1;
        int newX;
        // Left clip against the window start moves only the left-end values, by (newX - x1) / (x2
        // - x1) in 16.16. For x1 = 10, x2 = 30 and newX = 15, stepX is 16384.
        if ((newX = maxInt(x1, cellX[frameCounter2])) != x1) {
            int stepX = (newX - x1 << 16) / (x2 - x1);
            int m = count + 1;
            while (--m >= 0) {
                int leftVal = edgeLeftX[m];
                int rightVal = edgeRightX[m];
                int stepVal = stepX;
                int rightCopy = rightVal;
                int leftCopy = leftVal;
                edgeLeftX[m] = lerpFixed(leftVal, rightVal, stepVal);
            }
            int stepSpan = stepX;
            int spanBCopy = spanB;
            int spanAOld = spanA;
            spanA = lerpFixed(spanA, spanBCopy, stepSpan);
            int stepScale = stepX;
            int scaleBCopy = scaleB;
            int scaleAOld = scaleA;
            scaleA = lerpFixed(scaleA, scaleBCopy, stepScale);
            x1 = newX;
        }
        if (x1 < x2) {
            int endX = x2;
            int clampedRight;
            // Right clip works the same way from the other end, moving only the right-end values.
            if ((clampedRight = minInt(x2, cellY[frameCounter2])) != x2) {
                int stepR = (x2 - clampedRight << 16) / (x2 - x1);
                int m2 = count + 1;
                while (--m2 >= 0) {
                    int rightV = edgeRightX[m2];
                    int leftV = edgeLeftX[m2];
                    int stepV = stepR;
                    int leftCopy2 = leftV;
                    int rightCopy2 = rightV;
                    edgeRightX[m2] = lerpFixed(rightV, leftV, stepV);
                }
                int stepSpanR = stepR;
                int spanACopy = spanA;
                int spanBCopy2 = spanB;
                spanB = lerpFixed(spanB, spanACopy, stepSpanR);
                int stepScaleR = stepR;
                int scaleACopy = scaleA;
                int scaleBCopy2 = scaleB;
                scaleB = lerpFixed(scaleB, scaleACopy, stepScaleR);
                x2 = clampedRight;
            }
            if (x2 >= x1) {
                int span = x2 - x1;
                int m3 = count + 1;
                while (--m3 >= 0) {
                    edgeStepLeft[m3] = (edgeRightX[m3] - edgeLeftX[m3]) / span;
                }
                int spanStepA = (spanB - spanA) / span;
                int scaleStepA = (scaleB - scaleA) / span;
                int t = count;
                while (--t >= 0) {
                    if (textures[t] != -1) {
                        int texId = textures[t];
                        int cellType = cellTypes[texId];
                        faceTextureData[t] = spriteBitmaps[cellType];
                        faceWidth[t] = spriteWidths[cellType];
                        // Texture heights must be powers of two, because rows are wrapped by
                        // shifting rather than by a remainder.
                        faceShift[t] = log2Floor(spriteHeights[cellType]);
                        // Wraps 16.16 u to the texture width, which only works for power-of-two
                        // widths. A width of 32 gives 0x1FFFFF.
                        faceMask[t] = faceWidth[t] - 1 << 16 | 0xffff;
                        int[] faceOffset = GameUtil.faceOffset;
                        int texId2 = textures[t];
                        faceOffset[t] = cellLinks[texId2];
                        int offsetVal = offsets[t];
                        int texId3 = textures[t];
                        // Shifts each segment's v origin by the camera height times -16 and by the
                        // texture's layer offset.
                        offsets[t] = offsetVal + (base * -16 - layerOffsetY[texId3]);
                    }
                }
                int first;
                // first stops at the first open (-1) segment from the top, and last at the first
                // open one from the bottom. The solid bands outside them close this column in pass
                // 0.
                for (first = 0; first < count && textures[first] != -1; first++) {
                }
                int last;
                for (last = count; last > 0 && textures[last - 1] != -1; last--) {
                }
                short[] leftEdgeRow = leftEdges[frameCounter2];
                short[] rangeRow = rangeMin[frameCounter2];
                int[] depthRow = edgeDepths[frameCounter2];
                while (--span >= 0) {
                    short leftVal2 = leftEdgeRow[x1];
                    short rangeVal = rangeRow[x1];
                    int m4 = count + 1;
                    while (--m4 >= 0) {
                        // Clamping to the window keeps this column from writing rows that are
                        // already closed.
                        scanRowX[m4] = clampInt(edgeLeftX[m4] >> 8, leftVal2, rangeVal);
                        edgeLeftX[m4] += edgeStepLeft[m4];
                    }
                    // Hands the rows between the window top and the first edge to clipRegion side
                    // 0.
                    if (leftClip != -1 && scanRowX[0] > leftVal2) {
                        clipRegion(0, x1, leftVal2, scanRowX[0]);
                    }
                    // scaleA carries 1/depth and spanA carries u/depth, and both step linearly
                    // across columns. Dividing back here gives perspective-correct u for this
                    // column. 1073741824 / (scaleA >> 2) is about 2^32 / scaleA, and the shift
                    // keeps the divisor inside int range.
                    int recip = 1073741824 / (scaleA >> 2);
                    int q = count;
                    while (--q >= 0) {
                        if (textures[q] != -1 && scanRowX[q + 1] > scanRowX[q]) {
                            byte cellFlag = cellFlags[textures[q]];
                            int dst = (x1 << 1) + scanRowX[q] * 176;
                            int scaledU = mulFixed(spanA, recip);
                            int tex = textures[q];
                            int srcU = scaledU - layerOffsetX[tex] & faceMask[q];
                            // Equals recip * 16 / 125, which pairs the -16 in the offsets with the
                            // -125 in the row projection.
                            int uStep = recip * -16 / -125;
                            int srcV = offsets[q] + uStep * (scanRowX[q] - 102 - (-125 * score >> 16));
                            int[] palette = getTexture(faceOffset[q], reciprocalScale(recip, shade));
                            if ((cellFlag & 3) == 0) {
                                int spanLen = scanRowX[q + 1] - scanRowX[q];
                                byte[] bitmap = faceTextureData[q];
                                int shift = faceShift[q];
                                int srcU2 = srcU;
                                int shift2 = shift;
                                int[] pal2 = palette;
                                byte[] bitmap2 = bitmap;
                                int len = spanLen;
                                int uStep2 = uStep;
                                int v2 = srcV;
                                int d2 = dst;
                                int[] poolRefs = GameUtil.poolRefs;
                                int ti = srcU2 >> 16 << shift2;
                                int tv = v2 << 16 - shift2;
                                int tvStep = uStep2 << 16 - shift2;
                                int sh = 32 - shift2;
                                while (--len >= 0) {
                                    // Each half-width column fills two adjacent pixels. tv holds v
                                    // in its top faceShift bits, so the unsigned shift wraps rows
                                    // without a mask. For a 64-row texture, shift is 6 and sh is
                                    // 26.
                                    poolRefs[d2 + 1] = poolRefs[d2] = pal2[bitmap2[ti + (tv >>> sh)]];
                                    d2 += 176;
                                    tv += tvStep;
                                }
                                continue;
                            }
                            // Translucent column: average with what is already drawn.
                            int spanLen2 = scanRowX[q + 1] - scanRowX[q];
                            byte[] bitmap3 = faceTextureData[q];
                            int shift3 = faceShift[q];
                            int srcU3 = srcU;
                            int shift4 = shift3;
                            int[] pal3 = palette;
                            byte[] bitmap4 = bitmap3;
                            int len2 = spanLen2;
                            int uStep3 = uStep;
                            int v3 = srcV;
                            int d3 = dst;
                            int[] poolRefs2 = GameUtil.poolRefs;
                            int ti2 = srcU3 >> 16 << shift4;
                            int tv2 = v3 << 16 - shift4;
                            int tvStep2 = uStep3 << 16 - shift4;
                            int sh2 = 32 - shift4;
                            while (--len2 >= 0) {
                                // Halving each pixel and clearing 0x808080 drops the bit every
                                // channel receives from the byte above. The two halves then add
                                // per channel without carry: 0x40 and 0xC0 give 0x20 + 0x60 =
                                // 0x80.
                                int blend = (poolRefs2[d3] >> 1 & ~0x808080) + (pal3[bitmap4[ti2 + (tv2 >>> sh2)]] >> 1 & ~0x808080);
                                poolRefs2[d3] = blend;
                                poolRefs2[d3 + 1] = blend;
                                d3 += 176;
                                tv2 += tvStep2;
                            }
                        }
                    }
                    if (rightClip != -1 && rangeVal > scanRowX[count]) {
                        clipRegion(1, x1, scanRowX[count], rangeVal);
                    }
                    // Only pass 0 narrows the open window and stores recip, which drawTriangle
                    // compares sprite depth against.
                    if (renderPass == 0) {
                        leftEdgeRow[x1] = maxShort(leftEdgeRow[x1], (short) scanRowX[first]);
                        rangeRow[x1] = minShort(rangeRow[x1], (short) scanRowX[last]);
                        depthRow[x1] = recip;
                    }
                    spanA += spanStepA;
                    scaleA += scaleStepA;
                    x1++;
                }
            }
        }
    }

    // Projects one wall and draws its visible sections.
    private static void renderWall(int sector, int wall) {
        short link;
        if ((link = cellLinks2[wall]) != -1) {
            int v1 = edgeIndices[wall << 1] << 1;
            int v2 = edgeIndices[(wall << 1) + 1] << 1;
            short ax = vertexCoords[v1];
            short ay = vertexCoords[v1 + 1];
            short bx = vertexCoords[v2];
            short by = vertexCoords[v2 + 1];
            short by2 = by;
            short bx2 = bx;
            short ay2 = ay;
            short ax2 = ax;
            // Skip walls facing away from the camera.
            if ((((cameraPos[0] >> 12) - ax2) * (ay2 - by2) > (ay2 - (cameraPos[2] >> 12)) * (bx2 - ax2) ? 1 : 0) == 0) {
                byte sideIndex = cellSides[wall];
                short face = link == -1 ? (short) -1 : tileLinks[(link << 1) + sideIndex];
                int depthA = (ax * keyStates[2] + ay * keyStates[8] >> 4) + keyStates[11];
                int depthB = (bx * keyStates[2] + by * keyStates[8] >> 4) + keyStates[11];
                // 8192 is the near plane. A wall behind it at both ends is skipped, and an end
                // behind it is clipped below.
                if (depthA >= 8192 || depthB >= 8192) {
                    int lateralA = (ax * keyStates[0] + ay * keyStates[6] >> 4) + keyStates[9];
                    int lateralB = (bx * keyStates[0] + by * keyStates[6] >> 4) + keyStates[9];
                    int texU1;
                    int texU2 = (texU1 = face == -1 ? 0 : linkLengthsB[wall] + depthTable[face]) + linkLengthsA[wall];
                    // Clip the wall against the near plane.
                    if (depthA < 8192) {
                        // Fraction of the edge where depth reaches 8192. With depthA 4096 and
                        // depthB 12288 it is half, and lateral and texU move by the same fraction.
                        int fraction = divFixed(8192 - depthA, depthB - depthA);
                        depthA = 8192;
                        int fraction1 = fraction;
                        int lateralBCopy = lateralB;
                        int lateralAOld = lateralA;
                        lateralA = lerpFixed(lateralA, lateralBCopy, fraction1);
                        int fraction2 = fraction;
                        int texU2Copy = texU2;
                        int texU1Old = texU1;
                        texU1 = lerpFixed(texU1, texU2Copy, fraction2);
                    }
                    if (depthB < 8192) {
                        int fraction = divFixed(8192 - depthB, depthA - depthB);
                        depthB = 8192;
                        int fraction1 = fraction;
                        int lateralACopy = lateralA;
                        int lateralBOld = lateralB;
                        lateralB = lerpFixed(lateralB, lateralACopy, fraction1);
                        int fraction2 = fraction;
                        int texU1Copy = texU1;
                        int texU2Old = texU2;
                        texU2 = lerpFixed(texU2, texU1Copy, fraction2);
                    }
                    int recipA = 1073741824 / (depthA >> 2);
                    int screenA;
                    // The screen column is lateral * 62 / depth + 44, centred on 44 of the 88
                    // half-width columns. The next test also requires the ends to be in
                    // left-to-right order.
                    if ((screenA = (mulFixed(lateralA * 62, recipA) >> 16) + 44) < cellY[frameCounter2]) {
                        int recipB = 1073741824 / (depthB >> 2);
                        int screenB;
                        if ((screenB = (mulFixed(lateralB * 62, recipB) >> 16) + 44) > cellX[frameCounter2] && screenA < screenB) {
                            int obj;
                            int light = sectorLight(obj = link == -1 ? defaultSector(sector) : (int) cellPoints[face]);
                            int heightA1 = objectX[obj] << 12;
                            int heightA2 = objectHeight[obj] << 12;
                            byte planeTexA = objectMaterial[obj];
                            byte planeTexB = normals[obj];
                            short backFace;
                            if ((backFace = link == -1 ? (short) -1 : tileLinks[(link << 1) + 1 - sideIndex]) == -1) {
                                backFace = face;
                            }
                            int backObj = backFace == -1 ? obj : (int) cellPoints[backFace];
                            int heightB1 = objectX[backObj] << 12;
                            int heightB2 = objectHeight[backObj] << 12;
                            int segments = 0;
                            // polyX holds segment boundaries from the top down, and segment k
                            // spans polyX[k] to polyX[k+1]. There are at most three segments,
                            // which is why those arrays have sizes 4 and 3.
                            GameUtil.polyX[0] = heightA1;
                            if (heightB1 < heightA1) {
                                int tex;
                                // When the texture has flag 4 and the link has 0x1000, the next
                                // texture id is used.
                                if ((tex = faceTypeA[face]) != -1 && (cellFlags[tex] & 4) != 0 && (tileFlags2[link] & 0x1000) != 0) {
                                    tex++;
                                }
                                // anchor is the height that the texture's v origin is pinned to,
                                // and this dataBytes bit chooses it.
                                int anchor = (dataBytes[link] & 8) != 0 ? heightA1 : heightB1;
                                int offset = (mapTag[face] << 16) + anchor * 16;
                                faceShade[0] = offset;
                                faceTextureId[0] = tex;
                                int[] polyX = GameUtil.polyX;
                                segments++;
                                polyX[1] = maxInt(heightB1, heightA2);
                            }
                            int mid;
                            if ((mid = maxInt(heightA2, heightB2)) < heightB1) {
                                // A missing face leaves the middle band open (-1), so it is drawn
                                // through.
                                if (face != -1) {
                                    int tex;
                                    if ((tex = faceTypeC[face]) != -1 && (cellFlags[tex] & 4) != 0 && (tileFlags2[link] & 0x1000) != 0) {
                                        tex++;
                                    }
                                    int anchor = (dataBytes[link] & 0x10) != 0 ? heightA2 : heightA1;
                                    int offset = (mapTag[face] << 16) + anchor * 16;
                                    faceShade[segments] = offset;
                                    faceTextureId[segments] = tex;
                                } else {
                                    faceShade[segments] = 0;
                                    faceTextureId[segments] = -1;
                                }
                                int[] polyX = GameUtil.polyX;
                                segments++;
                                polyX[segments] = mid;
                            }
                            if (heightA2 < heightB2) {
                                int tex;
                                if ((tex = faceTypeB[face]) != -1 && (cellFlags[tex] & 4) != 0 && (tileFlags2[link] & 0x1000) != 0) {
                                    tex++;
                                }
                                int anchor = (dataBytes[link] & 0x10) != 0 ? heightA1 : heightB2;
                                int offset = (mapTag[face] << 16) + anchor * 16;
                                faceShade[segments] = offset;
                                faceTextureId[segments] = tex;
                                int[] polyX = GameUtil.polyX;
                                segments++;
                                polyX[segments] = heightA2;
                            }
                            int queued = 0;
                            byte planeFlags = cellFlags[planeTexB];
                            // Pass 0 drops translucent parts and queues the wall for pass 1 when
                            // it has any, or when moveDirty is set. Pass 1 keeps only translucent
                            // parts.
                            if (renderPass == 0) {
                                if ((planeFlags & 3) != 0) {
                                    planeTexB = -1;
                                }
                                if (moveDirty || (planeFlags & 3) != 0) {
                                    queueWall(sector, wall);
                                    queued = 1;
                                }
                            } else if ((planeFlags & 3) == 0) {
                                planeTexB = -1;
                            } else {
                                drawPlane(1, heightA2, planeTexB, light);
                            }
                            // In pass 1, nothing is handed to clip side 0.
                            if (renderPass == 1) {
                                planeTexA = -1;
                            }
                            int seg = segments;
                            while (--seg >= 0) {
                                if (faceTextureId[seg] != -1) {
                                    byte segFlags = cellFlags[faceTextureId[seg]];
                                    if (renderPass == 0) {
                                        if ((segFlags & 3) != 0) {
                                            // The queued flag makes queueWall run at most once per
                                            // wall.
                                            if (queued == 0) {
                                                queueWall(sector, wall);
                                                queued = 1;
                                            }
                                            faceTextureId[seg] = -1;
                                        }
                                        continue;
                                    }
                                    if ((segFlags & 3) == 0) {
                                        faceTextureId[seg] = -1;
                                    }
                                }
                            }
                            drawTexturedPolygon(screenA, recipA, screenB, recipB, texU1, texU2, light, segments,
                                    GameUtil.polyX, faceTextureId, faceShade, planeTexA, planeTexB);
                        }
                    }
                }
            }
        }
    }

    private static void drawTriangle(int ax, int ay, int bx, int by, int z, int ua, int spare, int ub, int vSpan,
                                     int texture, int[] palette) {
        int[] poolRefs = GameUtil.poolRefs;
        int x1c = clampInt(ax, 0, 176);
        int x2c;
        // Differing clamped ends imply bx != ax (and, below, by != ay), so none of the divisions
        // here divide by zero.
        if ((x2c = clampInt(bx, 0, 176)) != x1c) {
            int y1c = clampInt(ay, 0, 205);
            int y2c;
            if ((y2c = clampInt(by, 0, 205)) != y1c) {
                // Texture fraction at the clipped left end. With ax = -20, bx = 80, ua = 0 and ub
                // = 65536, sa is 13107.
                int sa = ub - (bx - x1c) * (ub - ua) / (bx - ax);
                int sb = vSpan - (by - y1c) * vSpan / (by - ay);
                int ea = ua + (x2c - ax) * (ub - ua) / (bx - ax);
                int eb = 0 + (y2c - ay) * vSpan / (by - ay);
                int tw = spriteWidths[texture];
                int th = spriteHeights[texture];
                int ta = sa * (tw - 1);
                int tb = ea * (tw - 1);
                int tc = sb * (th - 1);
                int td = eb * (th - 1);
                int stepU = (tb - ta) / (x2c - x1c);
                int stepV = (td - tc) / (y2c - y1c);
                byte[] bitmap = spriteBitmaps[texture];
                short[] leftRow = leftEdges[frameCounter2];
                short[] rightRow = rangeMin[frameCounter2];
                short[] leftRowPrev = leftEdges[maxInt(frameCounter2 - 1, 0)];
                short[] rightRowPrev = rangeMin[maxInt(frameCounter2 - 1, 0)];
                int[] depthRow = edgeDepths[frameCounter2];
                int uCur = ta;
                int curX = x1c;
                int count = x2c - x1c;
                int xi = x1c;
                while (--count >= 0) {
                    // The shift applies to the whole sum, giving the column-major index row +
                    // column * th in 16.16.
                    int srcPos = (tc >> 16) + (uCur >> 16) * th << 16;
                    // Clip rows are stored per half-width column, so two screen columns share one
                    // entry.
                    int row = xi / 2;
                    int rowLeft;
                    int rowRight;
                    // depthRow holds the wall's recip. A sprite whose z is at least that value
                    // uses this window; otherwise it uses the previous entry's window, with the
                    // index clamped at 0.
                    if (z >= depthRow[row]) {
                        rowLeft = 1 * leftRow[row];
                        rowRight = 1 * rightRow[row];
                    } else {
                        rowLeft = 1 * leftRowPrev[row];
                        rowRight = 1 * rightRowPrev[row];
                    }
                    int yFrom = y1c;
                    int yTo = y2c;
                    if (yFrom < rowLeft) {
                        // Skips source rows that fall above the window.
                        srcPos += stepV * (rowLeft - yFrom);
                        yFrom = rowLeft;
                    }
                    if (yTo > rowRight) {
                        yTo = rowRight;
                    }
                    int dstPos = curX + yFrom * 176;
                    int span2 = yTo - yFrom;
                    while (--span2 >= 0) {
                        byte pixel;
                        if ((pixel = bitmap[srcPos >> 16]) != 0) {
                            poolRefs[dstPos] = palette[pixel];
                        }
                        dstPos += 176;
                        srcPos += stepV;
                    }
                    curX++;
                    uCur += stepU;
                    xi++;
                }
            }
        }
    }

    private static void drawVerticalEdge(int x, int y1, int y2, int color) {
        if (x < 0 || x >= 176) {
            return;
        }
        int[] poolRefs = GameUtil.poolRefs;
        // Both ends are inclusive and clamped to 0..204. y1 == y2 draws one pixel, and y2 < y1
        // draws none.
        int yTop = clampInt(y1, 0, 204);
        int yBottom = clampInt(y2, 0, 204);
        int pos = x + yTop * 176;
        int count = yBottom - yTop + 1;
        while (--count >= 0) {
            poolRefs[pos] = color;
            pos += 176;
        }
    }
}
