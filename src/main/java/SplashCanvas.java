/*
 * Plays a timed splash animation, then shows one line of text and hands control on through the
 * command listener. showNotify starts a thread whose run loop repaints part of the screen every 75
 * ms. paint draws each frame and advances frame, so the animation moves one step per painted call.
 * Four groups of rectangles fade from white to their own colours in staggered frame windows. At
 * frame 100 the loop ends, a full repaint shows the text and the listener receives
 * List.SELECT_COMMAND. A key press sets frame to 100 to skip straight to that point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class SplashCanvas extends Canvas implements Runnable {

    /**
     * Each row holds x, y, width and height relative to originX/originY; the other three groups
     * are drawn with the layer 1 offset.
     */
    private byte[][] bigBarRects;
    private byte[][] midBarRects;
    private byte[][] smallBarRects;
    private byte[][] tinyBarRects;
    private Thread animThread;
    private CommandListener commandListener;
    /**
     * Shared by the animation thread and the key handler; paint increments it, and any value of
     * 100 or more means the text screen.
     */
    private int frame;
    private int screenHeight;
    private int screenWidth;
    private int originX;
    private int originY;

    public SplashCanvas() {
        this.bigBarRects = new byte[][] {
            { 1, 13, 12, 2 },
            { 11, 12, 1, 1 }, { 11, 0, 3, 14 }, { 16, 2, 3, 13 },
            { 17, 1, 3, 2 }, { 18, 0, 13, 2 }, { 29, 1, 3, 2 },
            { 19, 7, 11, 2 }, { 30, 2, 3, 13 }, { 35, 1, 3, 14 },
            { 36, 0, 3, 1 }, { 38, 1, 2, 1 }, { 38, 2, 3, 3 },
            { 39, 5, 3, 3 }, { 40, 8, 3, 2 }, { 41, 10, 5, 3 },
            { 42, 13, 3, 2 }, { 44, 8, 3, 2 }, { 45, 5, 3, 3 },
            { 46, 2, 3, 3 }, { 47, 1, 2, 1 }, { 48, 0, 3, 1 },
            { 49, 1, 3, 14 }, { 54, 0, 3, 15 }, { 57, 0, 9, 2 },
            { 64, 1, 3, 2 }, { 65, 2, 3, 2 }, { 57, 13, 11, 2 },
            { 65, 12, 1, 1 }, { 66, 3, 3, 11 }, { 71, 2, 3, 13 },
            { 72, 1, 3, 2 }, { 73, 0, 13, 2 }, { 84, 1, 3, 2 },
            { 85, 2, 3, 13 }, { 74, 7, 11, 2 }, { 90, 0, 17, 2 },
            { 97, 2, 3, 13 }, { 108, 2, 1, 4 }, { 109, 1, 1, 1 },
            { 109, 6, 1, 1 }, { 110, 0, 3, 1 }, { 110, 2, 1, 4 },
            { 110, 7, 3, 1 }, { 111, 2, 1, 1 }, { 111, 4, 1, 1 },
            { 112, 3, 1, 1 }, { 112, 5, 1, 1 }, { 113, 1, 1, 1 },
            { 113, 6, 1, 1 }, { 114, 2, 1, 4 }, { 70, 18, 5, 1 },
            { 70, 19, 1, 2 }, { 72, 19, 1, 2 }, { 74, 19, 1, 2 },
            { 76, 19, 1, 1 }, { 77, 18, 4, 1 }, { 77, 20, 4, 1 },
            { 81, 19, 1, 1 }, { 83, 16, 1, 5 }, { 84, 18, 4, 1 },
            { 84, 20, 4, 1 }, { 88, 19, 1, 1 }, { 90, 16, 1, 1 },
            { 90, 18, 1, 3 }, { 92, 16, 1, 5 }, { 93, 20, 1, 1 },
            { 96, 18, 1, 2 }, { 97, 20, 3, 1 }, { 99, 18, 1, 1 },
            { 97, 17, 2, 3 }
        };
        this.midBarRects = new byte[][] {
            { 4, 28, 1, 2 },
            { 5, 26, 1, 6 }, { 6, 25, 7, 8 }, { 8, 24, 2, 1 },
            { 13, 26, 1, 6 }, { 14, 28, 1, 2 }, { 7, 33, 5, 1 }
        };
        this.smallBarRects = new byte[][] {
            { 1, 16, 1, 6 },
            { 2, 15, 1, 8 }, { 3, 14, 9, 9 }, { 4, 13, 7, 1 },
            { 6, 12, 3, 1 }, { 12, 15, 1, 8 }, { 13, 16, 1, 6 },
            { 3, 23, 4, 1 }, { 4, 24, 1, 1 }, { 11, 23, 1, 1 }
        };
        this.tinyBarRects = new byte[][] {
            { 5, 7, 1, 4 },
            { 6, 5, 1, 5 }, { 7, 4, 1, 6 }, { 8, 3, 1, 7 },
            { 9, 2, 1, 9 }, { 10, 1, 1, 10 }, { 11, 1, 2, 11 },
            { 13, 0, 1, 13 }, { 14, 0, 1, 14 }, { 15, 0, 1, 16 },
            { 16, 1, 2, 17 }, { 18, 2, 2, 15 }, { 20, 3, 1, 13 },
            { 21, 4, 1, 11 }, { 22, 6, 1, 7 }
        };
        this.setFullScreenMode(true);
        this.frame = 0;
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
        // Centres a 116-pixel-wide area: on a 240-pixel screen originX is 62.
        this.originX = this.screenWidth / 2 - 58;
        this.originY = this.screenHeight / 2;
    }

    public final void keyPressed(final int keyCode) {
        // Setting frame to 100 ends run's loop and makes the next paint draw the text screen.
        this.frame = 100;
        this.repaint();
        this.serviceRepaints();
        this.commandListener.commandAction(List.SELECT_COMMAND, this);
    }

    public final void setCommandListener(final CommandListener commandListener) {
        super.setCommandListener(commandListener);
        // Kept locally because keyPressed and run call commandAction on it directly.
        this.commandListener = commandListener;
    }

    public final void paint(final Graphics graphics) {
        if (this.frame >= 100) {
            // Show the text screen once the splash animation is done.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0xFFFFFFFF);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0xFF000000);
            // Anchored at BOTTOM | HCENTER, so the text sits just above the screen centre.
            graphics.drawString(GameScreen2.getTextString(24), this.getWidth() >> 1, this.getHeight() >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            ++this.frame;
            return;
        }
        int clipX = graphics.getClipX();
        graphics.getClipY();
        graphics.getClipWidth();
        graphics.getClipHeight();
        final int[] fadeSteps = new int[4];
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Each group's fade step climbs from 0 to 10 over an 11-frame window starting at frames
        // 15, 45, 60 and 75; at frame 50 the second group is at step 5.
        if (this.frame < 15) {
            fadeSteps[0] = 0;
        } else if (this.frame >= 15 && this.frame <= 25) {
            fadeSteps[0] = this.frame - 15;
        } else {
            fadeSteps[0] = 10;
        }
        if (this.frame < 45) {
            fadeSteps[1] = 0;
        } else if (this.frame >= 45 && this.frame <= 55) {
            fadeSteps[1] = this.frame - 45;
        } else {
            fadeSteps[1] = 10;
        }
        if (this.frame < 60) {
            fadeSteps[2] = 0;
        } else if (this.frame >= 60 && this.frame <= 70) {
            fadeSteps[2] = this.frame - 60;
        } else {
            fadeSteps[2] = 10;
        }
        if (this.frame < 75) {
            fadeSteps[3] = 0;
        } else if (this.frame >= 75 && this.frame <= 85) {
            fadeSteps[3] = this.frame - 75;
        } else {
            fadeSteps[3] = 10;
        }
        // The clip origin shows which partial repaint is running. Before frame 26 it starts at
        // originX and only the large group is drawn; after that it starts at originX + 40 and only
        // the layer-1 groups are drawn. A full repaint with clip 0 draws all four.
        if (clipX != this.originX + 40) {
            this.drawBars(graphics, this.bigBarRects, 71, 128, 128, 128, fadeSteps[0], 0);
        }
        if (clipX != this.originX) {
            this.drawBars(graphics, this.midBarRects, 7, 46, 2, 118, fadeSteps[1], 1);
            this.drawBars(graphics, this.smallBarRects, 10, 117, 88, 165, fadeSteps[2], 1);
            this.drawBars(graphics, this.tinyBarRects, 15, 192, 176, 224, fadeSteps[3], 1);
        }
        ++this.frame;
    }

    // Fills the rectangles in a colour blended from white toward the target colour by fadeStep (0..10).
    private void drawBars(final Graphics graphics, final byte[][] rects, final int count, final int red, final int green, final int blue, final int fadeStep, final int layer) {
        // Each channel is the target plus (10 - fadeStep) tenths of its distance to 255: for red
        // 128 at step 5, 5 * 127 / 10 + 128 = 191.
        graphics.setColor((10 - fadeStep) * (255 - red) / 10 + red, (10 - fadeStep) * (255 - green) / 10 + green, (10 - fadeStep) * (255 - blue) / 10 + blue);
        for (int i = 0; i < count; ++i) {
            // Layer 1 shifts each rectangle 40 right and 35 up, into the area that run repaints
            // from frame 26 on.
            graphics.fillRect(this.originX + rects[i][0] + 40 * layer, this.originY + rects[i][1] - 35 * layer, rects[i][2], rects[i][3]);
        }
    }

    public final void showNotify() {
        this.animThread = new Thread(this);
        this.animThread.start();
    }

    public final void hideNotify() {
        this.animThread = null;
    }

    public final void run() {
        while (this.frame < 100) {
            // Redraw only the animated region.
            if (this.frame < 26) {
                // Before frame 26 only the 116 x 21 area at the origin is redrawn; after that only
                // the 24 x 35 area at the layer-1 offset.
                this.repaint(this.originX, this.originY, 116, 21);
            } else {
                this.repaint(this.originX + 40, this.originY - 35, 24, 35);
            }
            this.serviceRepaints();
            try {
                Thread.currentThread();
                Thread.sleep(75L);
            } catch (InterruptedException ex) {
                // An interrupt ends the loop early, and the final repaint and listener call still
                // follow.
                break;
            }
        }
        // A full repaint: with frame at 100 or more, paint shows the text screen.
        this.repaint();
        this.commandListener.commandAction(List.SELECT_COMMAND, this);
    }
}
