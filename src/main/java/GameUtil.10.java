import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends MIDlet {
    private static GameUtil instance;
    private static int currentState;
    private static int[] globalValues = new int[69];
    private static Image[] images = new Image[23];
    private static int[] counters = new int[12];
    private static final byte[][] resourceData = new byte[3][];
    private static String[] strings = null;
    private static final byte[] headerBytes = new byte[4];
    private static final Object[] cachedObjects = new Object[4];
    private static int resourceCount;
    private static final int[] commandBuffer = new int[48];
    private static int loadStep;
    private static final int[] stateOrder = {0, 7, 6, 2, 3, 16};
    private static int loadedCount;
    // Ring buffer of pending commands, consumed one per update.
    private static int[] commandQueue = new int[128];
    private static int queueHead;
    private static int queueTail;
    private static int processedCount;
    private static int totalCount;
    public static int displayMode;
    public static final int[] eventValues = new int[12];
    static int screenMode;
    static Actor focusActor;
    static Actor trackedActor;
    private static String[] messageTexts;
    private static int[] messageIcons;
    private static int[] messageTimers;
    private static int[] messageDurations;
    private static int messageCount;
    private static int visibleMessageCount;
    private static int messageCooldown;
    public static byte[] tileTypes;
    public static short[] tileFlags;
    public static short[] tileData;
    private static int layerCount;
    private static byte[] layerFlags;
    public static int[] layerSpeedX;
    private static int[] layerStepX;
    public static int[] layerSpeedY;
    private static int[] layerStepY;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    private static boolean paused;
    public static int controlMode;
    private static int tickCount;
    private static int scriptDelay;
    private static int pendingScript;
    private static boolean gameOver;
    private static boolean levelComplete;
    static Actor[] actors;
    static int actorCount;
    private static Actor[] actorBuffer;
    private static Controller controller;
    private static int[] triggerIds;
    private static int[] triggerStates;
    private static int[] triggerTimers;
    private static Actor[] triggerActors;
    public static byte[] objectTypes;
    public static short[] objectFlags;
    public static short[] objectData;
    private static int channelCount = 8;
    private static byte[] channelStates;
    public static Actor selectedActor;
    private static int elapsedTime;
    public static int effectFlags;
    private static int fadeLevel;
    private static int flashLevel;
    private static int textHeight;
    private static String[] wrappedLines;
    private static int scrollOffset;
    private static int gridSize;
    private static int textOrigin;
    private static int tabbedAreaTop;
    private static int textAreaTop;
    private static int pageAreaTop;
    private static int tabbedAreaHeight;
    private static int textAreaHeight;
    private static int pageAreaHeight;
    private static int tabbedViewHeight;
    private static int titledViewHeight;
    private static int plainViewHeight;
    private static int panelWidth;
    private static int fullTextWidth;
    private static int narrowTextWidth;
    private static final int[] slotTypes;
    private static int[] slotParents;
    private static int progressWidth;
    private static int progressX;
    private static int progressY;
    private static int dotCount;
    private static int dotX;
    private static int dotY;
    private static char[] dotChars;
    private static int loadingStyle;
    private static int commandTime;
    private static int visibleRows;
    private static String[] listLabels;
    private static int[] listValues;
    private static int[] listIcons;
    private static int listIndex;
    private static int listTop;
    // Scroll position of the list in 16.16 fixed point.
    private static int listScroll;
    private static int listTime;
    private static int[] pageImages;
    private static String pageText;
    private static int pageScrollTarget;
    private static int pageScroll;
    private static boolean pageScrollable;
    private static int pageIndex;
    private static int leftHighlight;
    private static int rightHighlight;
    private static String[] tabTitles;
    private static String[] tabTexts;
    private static int tabIndex;
    private static int textScrollTarget;
    private static int textScroll;
    private static int textAnchor;
    private static boolean textScrollable;
    private static int[][] softKeys;
    private static boolean titleBarVisible;
    private static int[] childSlots;

    /**
     * Advances one slot by a frame according to its type: 1 gameplay, 2 list, 3 screen, 4 text, 5
     * command queue, 6 page.
     */
    private static void updateSlot(int slot) {
        switch (slotTypes[slot]) {
            case 1:
                {
                    if (!paused && !isTransitioning()) {
                        if (gameOver) {
                            openDialog(18, 215, 2);
                        } else if (levelComplete) {
                            openDialog(18, 213, 2);
                        } else {
                            if (controlMode == 0) {
                                // Translate the pressed keys into the controlled actor's input bits.
                                int keys = 0;
                                if (controller.getTarget().tileIndex != -1) {
                                    // Standing on a tile whose flags have 0x8000 set and 0x2000
                                    // clear forces input 512 even with no key held. This
                                    // assignment replaces rather than ORs, so it must come before
                                    // the bits added below.
                                    if ((tileFlags[controller.getTarget().tileIndex] & 0xa000) == 32768) {
                                        keys = 512;
                                    }
                                    if ((GameCanvas.keyStates & 0x10) != 0) {
                                        keys = 512;
                                    }
                                }
                                // Key 0x10 gives 0x100 when the actor has no tile, or when the
                                // tile has either of the 0xa000 bits. On a tile with only 0x8000,
                                // both 512 and 0x100 are sent.
                                if ((controller.getTarget().tileIndex == -1 || (tileFlags[controller.getTarget().tileIndex] & 0xa000) != 0) && (GameCanvas.keyStates & 0x10) != 0) {
                                    keys |= 0x100;
                                }
                                if ((GameCanvas.keyStates & 0x800) != 0) {
                                    keys |= 0x800;
                                }
                                if ((GameCanvas.keyStates & 4) != 0) {
                                    keys |= 0x40;
                                }
                                if ((GameCanvas.keyStates & 8) != 0) {
                                    keys |= 0x80;
                                }
                                if ((GameCanvas.keyStates & 1) != 0) {
                                    keys |= 1;
                                }
                                if ((GameCanvas.keyStates & 2) != 0) {
                                    keys |= 2;
                                }
                                if ((GameCanvas.keyStates & 0x20) != 0) {
                                    keys |= 4;
                                }
                                if ((GameCanvas.keyStates & 0x40) != 0) {
                                    keys |= 8;
                                }
                                if ((GameCanvas.keyStates & 0x80) != 0) {
                                    keys |= 0x10;
                                }
                                if ((GameCanvas.keyStates & 0x100) != 0) {
                                    keys |= 0x20;
                                }
                                getController().getTarget().setKeys(keys);
                            }
                            // Short-circuit evaluation means the script delay is not counted down
                            // at all while either fade flag 0x10 or 0x20 is set. A pending script
                            // therefore waits for the fade to finish.
                            if ((effectFlags & 0x30) == 0 && (scriptDelay -= getStepTime()) <= 0) {
                                scriptDelay = 0;
                                if (pendingScript != 0) {
                                    int script = pendingScript;
                                    pendingScript = 0;
                                    runScript(script);
                                }
                            }
                            // All 32 trigger slots are scanned, and id -1 marks an unused slot. A
                            // timer only runs while the state is nonzero and the timer is
                            // non-negative, so -1 means no timeout. On expiry the state, actor and
                            // timer are all reset before updateTrigger sees the slot.
                            int trigger = 32;
                            while (--trigger >= 0) {
                                if (triggerIds[trigger] != -1) {
                                    if (triggerStates[trigger] != 0 && triggerTimers[trigger] >= 0) {
                                        triggerTimers[trigger] -= getStepTime();
                                        if (triggerTimers[trigger] < 0) {
                                            triggerStates[trigger] = 0;
                                            triggerActors[trigger] = null;
                                            triggerTimers[trigger] = -1;
                                        }
                                    }
                                    updateTrigger(trigger);
                                }
                            }
                            int channel = channelCount;
                            while (--channel >= 0) {
                                if (channelStates[channel] != 0) {
                                    updateChannel(channel);
                                }
                            }
                            // Update a copy so actors may be added or removed while updating.
                            if (actorBuffer == null || actorBuffer.length < actorCount) {
                                actorBuffer = new Actor[actorCount];
                            }
                            int count = actorCount;
                            System.arraycopy(actors, 0, actorBuffer, 0, actorCount);
                            Actor[] buffer = actorBuffer;
                            int index = count;
                            while (--index >= 0) {
                                Actor actor;
                                if (((actor = buffer[index]).flags & 0x20) == 0) {
                                    actor.update();
                                }
                            }
                            tickCount++;
                        }
                    }
                    // This runs outside the pause and game-over checks, so layer scrolling and
                    // fades keep advancing while gameplay is paused.
                    elapsedTime += GameCanvas.getFrameTime();
                    int layer = layerCount;
                    while (--layer >= 0) {
                        if ((layerFlags[layer] & 8) != 0) {
                            // The speed is divided by 1000 before it is multiplied by the
                            // milliseconds, so only whole thousands of speed count. For speed
                            // 3000, 500 ms elapsed and step 16: 3 * 500 = 1500, snapped down to
                            // 1488. Layers with flag 8 need a nonzero step, or the modulo throws.
                            int offsetX = layerSpeedX[layer] / 1000 * elapsedTime;
                            layerOffsetX[layer] = offsetX - offsetX % layerStepX[layer];
                            int offsetY = layerSpeedY[layer] / 1000 * elapsedTime;
                            layerOffsetY[layer] = offsetY - offsetY % layerStepY[layer];
                        }
                    }
                    if ((effectFlags & 0x10) != 0) {
                        fadeLevel = min(fadeLevel + GameCanvas.getFrameTime(), 1000);
                    }
                    if ((effectFlags & 0x20) != 0 && (fadeLevel = max(fadeLevel - GameCanvas.getFrameTime(), 0)) == 0) {
                        effectFlags &= ~0x20;
                    }
                    if ((effectFlags & 0x40) != 0) {
                        flashLevel = min(flashLevel + GameCanvas.getFrameTime(), 1500);
                    }
                    if ((effectFlags & 0x80) != 0 && (flashLevel = max(flashLevel - GameCanvas.getFrameTime(), 0)) == 0) {
                        effectFlags &= ~0x80;
                    }
                    // Drop the oldest message once it has been shown for its duration.
                    if (visibleMessageCount > 0 && messageTimers[0] >= 400 && (messageTimers[0] += GameCanvas.getFrameTime()) >= 400 + messageDurations[0] + 200) {
                        // The arrays hold eight entries. Shifting indices 1 to 7 down leaves index
                        // 7 holding a copy of its old value.
                        System.arraycopy(messageTexts, 1, messageTexts, 0, 7);
                        System.arraycopy(messageIcons, 1, messageIcons, 0, 7);
                        System.arraycopy(messageTimers, 1, messageTimers, 0, 7);
                        System.arraycopy(messageDurations, 1, messageDurations, 0, 7);
                        visibleMessageCount--;
                        if (--messageCount == 0) {
                            // Event 3 fires once the last queued message has gone.
                            fireEvent(3, (Actor) null);
                        }
                    }
                    // At most two messages are visible at once. The next one is revealed only
                    // after the newest has finished its 400 ms entry.
                    if (visibleMessageCount > 0) {
                        if (messageTimers[visibleMessageCount - 1] < 400) {
                            if ((messageTimers[visibleMessageCount - 1] += GameCanvas.getFrameTime()) >= 400) {
                                messageTimers[visibleMessageCount - 1] = 400;
                                visibleMessageCount = min3(visibleMessageCount + 1, messageCount, 2);
                            }
                        } else if (visibleMessageCount < 2) {
                            visibleMessageCount = min(visibleMessageCount + 1, messageCount);
                        }
                    } else {
                        visibleMessageCount = min(visibleMessageCount + 1, messageCount);
                    }
                    messageCooldown = max(0, messageCooldown - GameCanvas.getFrameTime());
                    return;
                }
            case 2:
                {
                    listTime += GameCanvas.getFrameTime();
                    if (getScrollDirection() != 0) {
                        if (getScrollDirection() == 1) {
                            // The step is 131072, which is 2.0 rows per second in 16.16, scaled by
                            // the frame time in milliseconds. A 50 ms frame gives 131072 * 50 /
                            // 1000 = 6553, about a tenth of a row. The range checked spans from
                            // the selected row to one frame's step past it, and landing inside it
                            // snaps the scroll to the selected row.
                            if (isBetween(listScroll += 131072 * GameCanvas.getFrameTime() / 1000, listIndex << 16, (listIndex << 16) + 131072 * GameCanvas.getFrameTime() / 1000)) {
                                listScroll = listIndex << 16;
                            }
                            // With one visible row, the top row simply follows the scroll
                            // position.
                            if (getVisibleRowCount() == 1) {
                                listTop = listScroll >> 16;
                                return;
                            }
                            // Shift binds looser than plus and minus, so this compares against
                            // (listTop + rows - 2) << 16. The top row moves down until the scroll
                            // position is no lower than the second-to-last visible row, which
                            // keeps one row of look-ahead below the selection.
                            while (listScroll > listTop + getVisibleRowCount() - 2 << 16) {
                                listTop++;
                            }
                        } else if (getScrollDirection() == -1) {
                            if (isBetween(listScroll -= 131072 * GameCanvas.getFrameTime() / 1000, (listIndex << 16) - 131072 * GameCanvas.getFrameTime() / 1000, listIndex << 16)) {
                                listScroll = listIndex << 16;
                            }
                            if (getVisibleRowCount() == 1) {
                                listTop = listScroll >> 16;
                                return;
                            }
                            // The top row moves up until at least one row stays visible above the
                            // scroll position.
                            while (listScroll >> 16 < listTop + 1) {
                                listTop--;
                            }
                        }
                    }
                    return;
                }
            case 3:
                {
                    if (childSlots[slot] != -1) {
                        updateSlot(childSlots[slot]);
                    }
                    return;
                }
            case 4:
                {
                    // A new scroll target is accepted only once the previous scroll has finished.
                    // The key test uses equality, so it reacts only when that key alone is held.
                    if (textScrollable && textScroll == textScrollTarget) {
                        int maxScroll = getContentHeight() - getViewHeight();
                        if (GameCanvas.keyStates == 1) {
                            textScrollTarget = clamp(textScrollTarget - 65536, 0, maxScroll);
                        } else if (GameCanvas.keyStates == 2) {
                            textScrollTarget = clamp(textScrollTarget + 65536, 0, maxScroll);
                        }
                    }
                    // 196608 is three scroll units per second, scaled by the frame time in
                    // milliseconds.
                    int step = 196608 * GameCanvas.getFrameTime() / 1000;
                    if (textScroll < textScrollTarget) {
                        textScroll = min(textScroll + step, textScrollTarget);
                        return;
                    }
                    if (textScroll > textScrollTarget) {
                        textScroll = max(textScroll - step, textScrollTarget);
                    }
                    return;
                }
            case 5:
                commandTime += GameCanvas.getFrameTime();
                // Commands wait during transitions, and at most one is run per frame. The queue is
                // empty when head equals tail, and the head wraps at 128.
                if (!isTransitioning() && queueHead != queueTail) {
                    executeCommand(commandQueue[queueHead]);
                    processedCount++;
                    queueHead = (queueHead + 1) % 128;
                }
                return;
            case 6:
                {
                    if (pageImages[pageIndex] == -1) {
                        if (pageScrollable && pageScroll == pageScrollTarget) {
                            int maxScroll = getContentHeight() - getViewHeight();
                            if (GameCanvas.keyStates == 1) {
                                pageScrollTarget = clamp(pageScrollTarget - 65536, 0, maxScroll);
                            } else if (GameCanvas.keyStates == 2) {
                                pageScrollTarget = clamp(pageScrollTarget + 65536, 0, maxScroll);
                            }
                        }
                        int step = 196608 * GameCanvas.getFrameTime() / 1000;
                        if (pageScroll < pageScrollTarget) {
                            pageScroll = min(pageScroll + step, pageScrollTarget);
                        } else if (pageScroll > pageScrollTarget) {
                            pageScroll = max(pageScroll - step, pageScrollTarget);
                        }
                    }
                    // Highlights fall from 65536 (1.0) to zero in 300 ms. A 30 ms frame removes
                    // (30 << 16) / 300 = 6553.
                    int decay = (GameCanvas.getFrameTime() << 16) / 300;
                    leftHighlight = max(leftHighlight - decay, 0);
                    rightHighlight = max(rightHighlight - decay, 0);
                    break;
                }
            default:
                break;
        }
    }

    private static void notifyParent(int slot, int command) {
        onSlotCommand(slotParents[slot], command);
    }

    private static void drawLoading(Graphics graphics) {
        if (loadingStyle == 0) {
            // A zero total gives an empty bar rather than dividing by zero. For 3 of 12 done and
            // width 120, filled is 30.
            int filled = totalCount > 0 ? processedCount * progressWidth / totalCount : 0;
            fillRect(graphics, 0, 0, 176, 205, 16777215);
            drawImage(getImage(3), graphics, 88, 102, 3);
            int x = progressX;
            int y = progressY;
            int width = progressWidth;
            // Frame of the progress bar.
            graphics.setColor(491968);
            graphics.drawLine(x - 1, y - 2, x + width + 1, y - 2);
            graphics.drawLine(x - 1, y + 6 + 1, x + width + 1, y + 6 + 1);
            graphics.drawLine(x - 2, y, x - 2, y + 6);
            graphics.drawLine(x + width + 2, y, x + width + 2, y + 6);
            graphics.drawLine(x - 1, y - 1, x + width + 1, y - 1);
            graphics.drawLine(x - 1, y - 1, x - 1, y + 6);
            graphics.setColor(7785976);
            graphics.drawLine(x, y + 6, x + width, y + 6);
            graphics.drawLine(x + width + 1, y, x + width + 1, y + 6);
            graphics.setColor(173033);
            // The filled part is filled + 1 pixels wide and the rest width - filled, so together
            // they always cover width + 1 columns.
            graphics.fillRect(x, y, filled + 1, 6);
            graphics.setColor(16777215);
            graphics.fillRect(x + filled + 1, y, width - filled, 6);
            return;
        }
        if (loadingStyle == 1) {
            // Finished steps draw the first character and the step in progress draws the second.
            // The rest draw the third, for dotCount characters in total.
            int filled = totalCount > 0 ? processedCount * dotCount / totalCount : 0;
            drawBackground(graphics);
            int font = getFont(44);
            int x = dotX;
            int done = filled;
            while (--done >= 0) {
                drawChar(font, graphics, dotChars[0], x, dotY, 20);
                x += gridSize;
            }
            if (filled < dotCount) {
                drawChar(font, graphics, dotChars[1], x, dotY, 20);
                x += gridSize;
            }
            // When every dot is filled this is -1, so the loop draws nothing.
            int remaining = dotCount - filled - 1;
            while (--remaining >= 0) {
                drawChar(font, graphics, dotChars[2], x, dotY, 20);
                x += gridSize;
            }
        }
    }

    private static int createList(int parent) {
        // The list starts without items, so setListItems must follow before the list is drawn or
        // scrolled.
        listLabels = null;
        listValues = null;
        listIcons = null;
        listIndex = 0;
        listScroll = 0;
        listTop = 0;
        listTime = 0;
        int slot = allocSlot(2);
        slotParents[slot] = parent;
        return slot;
    }

    private static int getVisibleRowCount() {
        // The labels must be set before this is called. Short lists show only as many rows as they
        // have labels.
        return min(visibleRows, listLabels.length);
    }

    private static void setListItems(String[] labels, int[] values) {
        listLabels = labels;
        listValues = values;
    }

    private static void setListIndex(int slot, int index) {
        // The index is clamped to the values array, and the top row is pushed down so the new
        // selection is not below the second-to-last visible row.
        listScroll = (listIndex = clamp(index, 0, listValues.length - 1)) << 16;
        while (listScroll > listTop + getVisibleRowCount() - 2 << 16) {
            listTop++;
        }
    }

    private static int getSelectedIndex() {
        return clampIndex(listIndex, 0, listValues.length);
    }

    private static void selectListItem(int index) {
        // A single-item list keeps its selection fixed.
        if (listLabels.length > 1) {
            listIndex = index;
        }
    }

    private static boolean onListKey(int slot, int key) {
        if (key == 0) {
            // Key 0 confirms and sends the selected item's value to the parent slot as a command.
            notifyParent(slot, listValues[clampIndex(listIndex, 0, listValues.length)]);
            return true;
        }
        return false;
    }

    // 1 while the list scrolls down towards the selection, -1 while it scrolls up, else 0.
    private static int getScrollDirection() {
        int distance;
        if ((distance = listScroll - (listIndex << 16)) < 0) {
            return 1;
        }
        if (distance > 0) {
            return -1;
        }
        return 0;
    }

    private static void drawPage(int slot, Graphics graphics) {
        if (pageImages[pageIndex] != -1) {
            drawImage(getImage(pageImages[pageIndex]), graphics, 88, 102, 3);
            return;
        }
        // Page text is laid out lazily on first draw and reused while wrappedLines is set. Text
        // taller than the view is laid out again at the narrower width to leave room for the
        // scroll bar.
        if (wrappedLines == null) {
            int height = tabbedViewHeight;
            layoutText(pageText, fullTextWidth, height, 1);
            if (pageScrollable = getViewHeight() < getContentHeight()) {
                layoutText(pageText, narrowTextWidth, height, 1);
            }
        }
        int y = snapToGrid(pageAreaTop + (pageAreaHeight - textHeight) / 2);
        int origin = textOrigin - textOrigin % gridSize;
        scrollOffset = pageScrollTarget;
        if (pageScroll != pageScrollTarget) {
            drawTextLines(graphics, origin, y, false, pageScroll - pageScrollTarget);
        } else {
            drawTextLines(graphics, origin, y, false);
        }
        if (pageScrollable) {
            // The thumb spans the visible window scaled to textHeight minus 3 pixels. With
            // textHeight 100, content 300, view 100 and target 60, it runs from 60 * 97 / 300 = 19
            // to 160 * 97 / 300 = 51.
            int barStart = pageScrollTarget * (textHeight - 1 - 2) / getContentHeight();
            int barEnd = (pageScrollTarget + getViewHeight()) * (textHeight - 1 - 2) / getContentHeight();
            drawScrollBar(graphics, y, textHeight, barStart, barEnd, 0);
        }
    }

    private static int createTextBox(String text) {
        String[] texts = {text};
        return createTabbedText(null, texts, 4);
    }

    private static int createTabbedText(String[] titles, String[] texts, int anchor) {
        int slot = allocSlot(4);
        tabTitles = titles;
        tabTexts = texts;
        textAnchor = anchor;
        selectTab(0);
        return slot;
    }

    private static void selectTab(int tab) {
        boolean tabbed = tabTitles != null && tabTitles.length > 1;
        tabIndex = tab;
        textScroll = 0;
        textScrollTarget = 0;
        // The view is shortest with tabs, then with the title bar, and tallest with neither.
        int height = tabbed ? tabbedViewHeight : titleBarVisible ? titledViewHeight : plainViewHeight;
        layoutText(tabTexts[tab], fullTextWidth, height, textAnchor);
        // Lay out again with room for the scroll bar when the text does not fit.
        if (textScrollable = getViewHeight() < getContentHeight()) {
            layoutText(tabTexts[tab], narrowTextWidth, height, textAnchor);
        }
    }

    private static void drawText(Graphics graphics) {
        int transition = getTransitionProgress();
        boolean tabbed = tabTitles != null && tabTitles.length > 1;
        int panelX = 176 - panelWidth;
        // The panel's left edge is snapped down to the text grid.
        int snappedPanelX = panelX - panelX % gridSize;
        // In the second half of the transition the panel slides from its snapped position to fully
        // off the left edge. transition * 2 - 65536 maps that half onto 0 to 65536.
        if (transition > 32768) {
            int x = interpolate(snappedPanelX, -panelWidth, transition * 2 - 65536);
            fillRect(graphics, x, 0, panelWidth, 205, 16759620);
            graphics.setClip(0, 0, max(1, x), 205);
        }
        int areaTop = textAreaTop;
        int height = textHeight;
        int areaHeight = textAreaHeight;
        if (tabbed) {
            String title = tabTitles[tabIndex];
            int tabCount = tabTitles.length;
            if (title != null) {
                int font;
                int titleWidth = stringWidth(font = getFont(45), title);
                int leftImage = getImage(12);
                int middleImage = getImage(14);
                int rightImage = getImage(13);
                int rightX = 176 - imageWidth(rightImage);
                int middleWidth = imageWidth(middleImage);
                drawImage(leftImage, graphics, 0, 0, 20);
                for (int x = imageWidth(leftImage); x < rightX; x += middleWidth) {
                    drawImage(middleImage, graphics, x, 0, 20);
                }
                drawImage(rightImage, graphics, rightX, 0, 20);
                // The first tab takes the pixels left over by the division.
                int tabWidth = (140 - tabCount + 1) / tabCount;
                int firstTabWidth = 140 - tabCount + 1 - (tabCount - 1) * tabWidth;
                int tab = 0;
                // Tabs begin at x 18, and each next tab end is one tab width plus one separator
                // pixel further.
                int tabEnd = firstTabWidth + 18;
                while (tab < tabCount) {
                    if (tab < tabCount - 1) {
                        drawLine(graphics, tabEnd, 19, tabEnd, 20, 1380357);
                    }
                    if (tab == tabIndex) {
                        int width = tab == 0 ? firstTabWidth : tabWidth;
                        fillRect(graphics, tabEnd - width, 19, width, 1, 16759620);
                        fillRect(graphics, tabEnd - width, 20, width, 1, 10053154);
                    }
                    tab++;
                    tabEnd += tabWidth + 1;
                }
                drawString(font, graphics, title, (176 - titleWidth) / 2, 3, 20);
            }
            areaTop = tabbedAreaTop;
            height = areaHeight = tabbedAreaHeight;
        } else if (!titleBarVisible) {
            areaTop = pageAreaTop;
            areaHeight = pageAreaHeight;
        }
        int y = snapToGrid(areaTop + (areaHeight - height) / 2);
        int origin = textOrigin - textOrigin % gridSize;
        scrollOffset = textScrollTarget;
        if (textScroll != textScrollTarget) {
            drawTextLines(graphics, origin, y, false, textScroll - textScrollTarget);
        } else {
            drawTextLines(graphics, origin, y, false);
        }
        if (textScrollable) {
            int barStart = textScrollTarget * (textHeight - 1 - 2) / getContentHeight();
            int barEnd = (textScrollTarget + getViewHeight()) * (textHeight - 1 - 2) / getContentHeight();
            // The first half of the transition is doubled onto a full range, growing the bar or
            // panel from the text area to the whole 205-pixel height.
            if (transition > 0 && transition <= 65536) {
                drawScrollBar(graphics, interpolate(y, 0, transition << 1), interpolate(textHeight, 205, transition << 1), barStart, barEnd, transition << 1);
            } else {
                drawScrollBar(graphics, y, textHeight, barStart, barEnd, transition);
            }
        } else if (transition > 0 && transition <= 65536) {
            int panelY = interpolate(102, 0, transition << 1);
            int panelHeight = interpolate(0, 205, transition << 1);
            fillRect(graphics, snappedPanelX, panelY, panelWidth, panelHeight, 16759620);
        }
        graphics.setClip(0, 0, 176, 205);
        if (tabbed) {
            drawSoftKey(graphics, 11, 4);
        }
    }

    private static int createScreen(int parent) {
        int slot = allocSlot(3);
        // Both soft keys start unset as -1, and keys refers to the same array as softKeys[slot].
        int[] keys = softKeys[slot];
        softKeys[slot][1] = -1;
        keys[0] = -1;
        childSlots[slot] = -1;
        slotParents[slot] = parent;
        titleBarVisible = true;
        return slot;
    }

    private static void setTitleBarVisible(boolean visible) {
        titleBarVisible = visible;
    }

    private static void drawScreen(int slot, Graphics graphics) {
        drawBackground(graphics);
        if (childSlots[slot] != -1) {
            drawSlot(childSlots[slot], graphics);
        }
        if (titleBarVisible) {
            int leftImage = getImage(9);
            int rightImage = getImage(10);
            int middleImage = getImage(11);
            int barProgress = getTimerProgress(4);
            // As timer 4 progresses, the title bar and logo slide up until they are off the top
            // edge.
            int barY = interpolate(0, -imageHeight(leftImage), barProgress);
            for (int x = 0; x < 176; x += imageWidth(middleImage)) {
                drawImage(middleImage, graphics, x, barY, 20);
            }
            drawImage(leftImage, graphics, 0, barY, 20);
            // Anchor 24 aligns the right cap's right edge with the screen's right edge.
            drawImage(rightImage, graphics, 176, barY, 24);
            int titleImage = getImage(4);
            int titleProgress = getTimerProgress(4);
            drawImage(titleImage, graphics, 88, interpolate(textOrigin, -imageHeight(titleImage), titleProgress), 17);
        }
        if (softKeys[slot][0] != -1) {
            drawSoftKey(graphics, softKeys[slot][0], 4);
        }
        if (softKeys[slot][1] != -1) {
            drawSoftKey(graphics, softKeys[slot][1], 8);
        }
    }

    private static boolean onScreenKey(int slot, int key) {
        if (!isTransitioning()) {
            if (childSlots[slot] != -1 && handleSlotKey(childSlots[slot], key)) {
                return true;
            }
            // The key number indexes the soft key array directly. Entry 0 is drawn at the left and
            // entry 1 at the right.
            if (softKeys[slot][key] != -1) {
                notifyParent(slot, softKeys[slot][key]);
            }
        }
        // The screen reports every key as handled, even during a transition or when no soft key is
        // set.
        return true;
    }

    private static void setSoftKey(int slot, int key, int command) {
        softKeys[slot][key] = command;
    }

    private static void setChildSlot(int slot, int child) {
        // The previous child slot is released before the new one is attached.
        if (childSlots[slot] != -1) {
            releaseSlot(childSlots[slot]);
            childSlots[slot] = -1;
        }
        childSlots[slot] = child;
    }
}
