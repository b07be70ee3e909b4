package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.MainGame;

// Game canvas with fullscreen support
public class GameCanvas extends Canvas {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    // Paint
    public void paint(Graphics g) {
        MainGame.paintGame(g);
    }

    // Key events
    protected void keyPressed(int keyCode) {
        MainGame.handleKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        MainGame.handleKey(keyCode, false);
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
        // Losing the screen pauses the game through the midlet, and then redraws.
        MainGame.midlet.pauseApp();
        MainGame.refresh();
    }

    protected void showNotify() {
        MainGame.refresh();
    }

    // Size change
    protected void sizeChanged(int w, int h) {
        // Size changes are forwarded so the game can recompute its layout for the new width and
        // height.
        MainGame.resize(w, h);
    }
}
