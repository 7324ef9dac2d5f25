import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {

    private static volatile Thread gameThread;
    private static volatile boolean paused;
    private static boolean unlimitedFrameRate = true;
    private static int frameTime;
    public static int keyState;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Each call creates and starts a new thread; run() keeps looping only while it is the thread
     * stored in gameThread, so a later start makes any older thread exit on its next check.
     */
    public final synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clearing gameThread ends the loop in run(); notify() wakes it if it is blocked in wait()
     * while paused or throttling.
     */
    public final synchronized void stopThread() {
        gameThread = null;
        notify();
    }

    public final synchronized void pause() {
        paused = true;
        GameUtil.stopAllSounds();
        keyState = 0;
    }

    public final synchronized void resume() {
        paused = false;
        notify();
        GameUtil.playCurrentTrack();
    }

    public final synchronized void paint(Graphics g) {
        GameUtil.drawFrame(g);
    }

    /**
     * The loop exits as soon as gameThread no longer names this thread, so stopThread() and
     * startThread() both end it.
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        long prevTime = System.currentTimeMillis();
        while (thisThread == gameThread) {
            // The thread sleeps while paused; resume() and stopThread() call notify() to wake it,
            // and the condition is checked again after each wake. The check is made holding the
            // lock, so a notify that comes between the check and wait() is not lost.
            synchronized (this) {
                while (paused && thisThread == gameThread) {
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                }
            }
            if (paused) {
                continue;
            }
            long currentTime = System.currentTimeMillis();
            // Milliseconds since the previous frame, read back through getFrameTime(); the first
            // frame also counts the time spent paused.
            frameTime = (int)(currentTime - prevTime);
            prevTime = currentTime;
            synchronized (this) {
                GameUtil.updateFrame();
            }
            // stopThread() may have run during tick(), so no repaint is done for a thread that has
            // already been retired.
            if (thisThread != gameThread) {
                break;
            }
            repaint();
            serviceRepaints();
            long finishTime = System.currentTimeMillis();
            long elapsed = finishTime - currentTime;
            // With unlimitedFrameRate set, the loop only yields and runs as fast as it can;
            // otherwise it waits out the rest of a 1000 / 12 = 83 ms frame, so a 30 ms frame waits
            // 53 ms.
            if (unlimitedFrameRate || elapsed >= 1000 / 12) {
                Thread.yield();
            } else {
                try {
                    synchronized (this) {
                        wait(1000 / 12 - elapsed);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static final int getFrameTime() {
        int ft;
        // Without unlimitedFrameRate every frame reports the fixed 83 ms budget instead of the
        // measured time.
        if (unlimitedFrameRate) {
            ft = frameTime;
        } else {
            ft = 1000 / 12;
        }
        return ft;
    }

    /**
     * Game actions are checked first, so a key that maps to a game action never reaches the
     * number-key checks below. Unknown keys give 0, which leaves keyState unchanged.
     */
    public static final int mapKeyToMask(int keyCode) {
        int action = GameUtil.canvas.getGameAction(keyCode);
        if (action == UP) {
            return 0x01;
        } else if (action == DOWN) {
            return 0x02;
        } else if (action == RIGHT) {
            return 0x08;
        } else if (action == LEFT) {
            return 0x04;
        } else if (action == FIRE) {
            return 0x10;
        }
        if (keyCode == KEY_POUND) return 0x0800;
        if (keyCode == KEY_NUM7) return 0x0080;
        if (keyCode == KEY_NUM9) return 0x0100;
        if (keyCode == KEY_NUM0) return 0x0400;
        if (keyCode == KEY_NUM1) return 0x0020;
        if (keyCode == KEY_NUM3) return 0x0040;
        return 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        // Codes -6 and -7 are handled as soft keys and are never added to keyState.
        if (keyCode == -6) {
            // Left soft key
            GameUtil.handleSoftKey(0);
            return;
        } else if (keyCode == -7) {
            // Right soft key
            GameUtil.handleSoftKey(1);
            return;
        }
        keyState |= mapKeyToMask(keyCode);
        GameUtil.handleKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyState &= ~mapKeyToMask(keyCode);
    }

    /**
     * pause() already stops the engine and clears keyState, so both happen twice here.
     */
    public final void hideNotify() {
        pause();
        GameUtil.stopAllSounds();
        keyState = 0;
    }

    public final void showNotify() {
        resume();
        GameUtil.playCurrentTrack();
    }
}
