package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.HG;

// Game canvas with fullscreen support
public class GameCanvas extends Canvas {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    // Paint
    public void paint(Graphics g) {
        HG.paint(g);
    }

    // Key events
    protected void keyPressed(int keyCode) {
        HG.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        HG.handleKey(keyCode, false);
    }

    // Touch events (ignored)
    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
    }

    // Hide/show notifications
    protected void hideNotify() {
        // Losing the screen pauses the game through the midlet and releases the keys held.
        HG.instance.pauseApp();
        HG.releaseKeys();
    }

    protected void showNotify() {
        HG.releaseKeys();
    }

    // Size change
    protected void sizeChanged(int w, int h) {
        // Size changes are forwarded so the game can recompute its layout for the new width and
        // height.
        HG.applyScreenSize(w, h);
    }
}
