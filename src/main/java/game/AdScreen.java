/*
 * Drives the ad flow. init builds the ad client by reflection and pushes a start prompt.
 * Confirming starts one background AdLoader, which reports back through onAdLoaded or, on failure,
 * through showError. The static fields ads, loader, mode and errorCode are shared by every
 * AdScreen and by the loader thread. Each screen also keeps its own screenMode, which handleKey
 * switches on. During play, layoutBanner takes the banner height off the game area and reloads the
 * ad every 90 seconds, paintBanner draws the ad in that strip, and openAd follows its link.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.HG;

// Ad screen for displaying in-game advertisements
public final class AdScreen extends Menu {

    private static o adClient;
    private static Vector ads;
    private static int promptStyle, errorStyle, bannerStyle, selectKind;
    private static boolean notified = false;
    private static Thread loader;
    private static int errorCode;
    public static int mode;  // 0 = start prompt, 1 = error, 2 = after confirming, 3 = ad menu, 4 = ad received
    private int screenMode;  // this screen's own mode; mode above is the newest screen's
    /**
     * A value of -1 means no refresh has been scheduled yet. The first layoutBanner call that sees
     * an ad only sets the timer and does not load.
     */
    private static long nextRefresh = -1;

    public AdScreen() {
        mode = 0;
        errorCode = -1;
    }

    /**
     * Sets both the shared static mode and this screen's screenMode, so the newest screen decides
     * the static value.
     */
    private AdScreen(int mode, int layoutStyle) {
        AdScreen.mode = this.screenMode = mode;
        this.layoutStyle = layoutStyle;
        errorCode = -1;
        leftKeyKind = selectKind;
        leftKeyCommand = -999;
        rightKeyKind = 0;
        rightKeyCommand = -999;
    }

    // Handle key input
    public final boolean handleKey(int keyCode, boolean pressed, boolean repeat) {
        // Key codes 7 and 6 share one action per screenMode and 8 has another. Other keys, and
        // modes not handled here, go on to Menu.
        switch (keyCode) {
            case 7:
            case 6:
                switch (screenMode) {
                    case 3:
                        openAd();
                        return true;
                    case 4:
                        HG.exitGame();
                        return true;
                    case 0:
                    case 1:
                        // init shows this code when the client could not be created. Returning
                        // false keeps the loader from starting without a client.
                        if (errorCode == 458756) {
                            return false;
                        }
                        startLoader();
                        // Only the start prompt pushes a follow-up screen in mode 2. An error
                        // screen just retries the load.
                        if (screenMode == 0) {
                            AdScreen screen = new AdScreen(2, promptStyle);
                            screen.addTextItem(101, 458755, 1);
                            HG.pushScreen(screen);
                        }
                        return true;
                }
                break;
            case 8:
                switch (screenMode) {
                    case 3:
                        // The ad menu is removed before the reload starts, and the game resumes
                        // right away without waiting for the reload.
                        HG.popScreen();
                        startLoader();
                        HG.resume();
                        return true;
                    case 0:
                    case 1:
                        HG.handleCommand(4100, 0);
                        return true;
                }
                break;
        }
        return super.handleKey(keyCode, pressed, repeat);
    }

    // Start the ad loader thread
    private static synchronized void startLoader() {
        // At most one loader runs at a time. onAdLoaded and clearLoader set the field back to
        // null, and only then can a new thread start.
        if (loader != null) {
            return;
        }
        loader = new Thread(new AdLoader());
        loader.start();
    }

    // Create the ad client and show the start prompt
    public static void init() {
        GameUtil.setScreenMode(0);
        ads = new Vector();

        promptStyle = 7;
        errorStyle = 7;
        bannerStyle = 3;
        selectKind = 1;

        // The returned value is not used.
        GameUtil.getProperty("hg-ad-system");
        String serverUrl = GameUtil.getProperty("hg-ad-server-url");

        try {
            // If the client class cannot be created, an error screen replaces the start prompt and
            // init stops.
            adClient = (o) Class.forName("game.o").newInstance();
            adClient.clientUrl = serverUrl;
        } catch (Exception e) {
            showError(458756);
            return;
        }

        AdScreen screen = new AdScreen(0, promptStyle);
        screen.addTextItem(101, 458760, 4);
        HG.pushScreen(screen);
        HG.resume();
    }

    // Layout the ad screen
    public final void layout(boolean b) {
        super.layout(b);
        // The banner layout spans the whole screen width instead of using the menu's content
        // margins.
        if (layoutStyle == bannerStyle) {
            contentLeft = 0;
            contentWidth = contentRight = GameUtil.screenWidth;
        }
    }

    // Show banner ad
    public static void showBanner() {
        // With no ad loaded there is nothing to show, so no screen is pushed.
        if (ads == null || ads.size() <= 0) {
            return;
        }
        AdScreen screen = new AdScreen(3, bannerStyle);
        screen.addTextItem(101, 458752, 1);
        screen.addTextItem(205, 0, 17);
        screen.autoSize = false;
        HG.pushScreen(screen);
    }

    // Show an error screen
    public static void showError(int errorCode) {
        // An AdScreen already on top is replaced, so ad error screens do not stack up.
        if (HG.topScreen() instanceof AdScreen) {
            HG.popScreen();
        }
        AdScreen screen = new AdScreen(1, errorStyle);
        // errorCode is static, so the newest error code is the one every AdScreen's handleKey
        // checks.
        AdScreen.errorCode = errorCode;
        screen.addTextItem(101, AdScreen.errorCode, 4);
        HG.pushScreen(screen);
    }

    // Check if loading
    public static boolean isLoading() {
        return loader != null;
    }

    // Get the image of an ad
    public static Image getImage(int index) {
        if (ads != null && ads.size() > 0) {
            return ((AdContent) ads.elementAt(index)).image;
        }
        return null;
    }

    // Refresh layout
    public static void refreshLayout() {
        layoutBanner(false);
    }

    // Reserve the banner strip below the game area and time the ad refresh
    public static void layoutBanner(boolean first) {
        Display d = Display.getDisplay(HG.instance);
        Displayable currentScr = d.getCurrent();
        if (first) {
            // On the first call the game gets the full display height, because no banner is
            // reserved yet.
            GameUtil.screenHeight = currentScr.getHeight();
        } else if (!ads.isEmpty()) {
            // Get banner height
            int height = ((AdContent) ads.elementAt(0)).image.getHeight();
            // For example, a 320-pixel display with a 50-pixel banner leaves a game height of 270.
            GameUtil.screenHeight = currentScr.getHeight() - height;

            // Check if time to refresh ad
            if (nextRefresh < System.currentTimeMillis()) {
                // After the first schedule, each expiry starts a new load and pushes the next
                // refresh 90000 ms ahead.
                if (nextRefresh != -1) {
                    nextRefresh = System.currentTimeMillis() + 90000;  // 90 second refresh
                    startLoader();
                } else {
                    nextRefresh = System.currentTimeMillis() + 90000;
                }
            }
        }
    }

    // Paint the banner
    public static void paintBanner(Graphics g) {
        // init must have run first, otherwise ads is null.
        if (ads.isEmpty()) {
            return;
        }
        AdContent ad = (AdContent) ads.elementAt(0);
        Image img = ad.image;
        int imgHeight = img.getHeight();
        g.setColor(0);
        // The clip is widened to take in the banner strip below the game area.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight + imgHeight);
        g.fillRect(0, GameUtil.screenHeight, GameUtil.screenWidth, imgHeight);
        // The image hangs from the top of the strip, centred on half the screen width.
        g.drawImage(img, GameUtil.screenWidth >> 1, GameUtil.screenHeight, Graphics.TOP | Graphics.HCENTER);
        GameUtil.drawFrameAnchored(g, 0, GameUtil.screenHeight, 160, 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Open ad URL
    public static void openAd() {
        if (ads.isEmpty()) {
            return;
        }
        // The ad link is opened before the screen is popped and a fresh ad is requested. The app
        // is then paused.
        GameUtil.openUrl(((AdContent) ads.elementAt(0)).url, true);
        HG.popScreen();
        startLoader();
        HG.instance.pauseApp();
    }

    // The ad client (used by AdLoader)
    static o getClient() {
        return AdScreen.adClient;
    }

    // Static callback for ad loaded (used by AdLoader)
    static void onAdLoaded(Object ad) {
        // A null result only frees the loader. It leaves the ads and the screens as they are.
        if (ad == null) {
            loader = null;
            return;
        }
        // A result that is not an AdContent is dropped, but the checks below still run.
        if (ad instanceof AdContent) {
            ads.addElement(ad);
        }
        if (ads.size() <= 0) {
            showError(-1);
        } else if (!notified) {
            AdScreen screen = new AdScreen(4, promptStyle);
            screen.rightKeyKind = 0;
            screen.rightKeyCommand = -1;
            screen.addTextItem(101, 458753, 4);
            HG.pushScreen(screen);
            notified = true;
        }
        // After an add, the oldest ad is dropped whenever two are held. This keeps at most one ad,
        // and elementAt(0) is the newest.
        if (ads.size() > 1) {
            ads.removeElementAt(0);
        }
        loader = null;
    }

    // Static method to clear loader
    static void clearLoader() {
        loader = null;
    }

    // Static getter for ads vector
    static Vector getAds() {
        return ads;
    }
}
