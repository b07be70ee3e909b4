package game;

import unnamed.HG;

/**
 * Background loading thread. Mode 0 also runs the full resource loading
 * sequence before the common loading steps.
 */
public final class LoadThread extends Thread {

    public int mode;
    public int slot;
    public int progress = 0;
    public int result = 0;

    public LoadThread(int mode, int slot, int result) {
        this.mode = mode;
        this.slot = slot;
        this.result = result;
    }

    public final void run() {
        try {
            // Mode 0: Full asset loading sequence
            switch (mode) {
                case 0:
                    HG.remapActions();
                    GameUtil.loadResources();
                    GameUtil.loadResource("/gt");
                    GameUtil.loadResource("/c");
                    GameUtil.loadResource("/f");
                    GameUtil.initAssets();
                    GameUtil.initStrings();
                    HG.ready = true;
                    break;
                default:
                    break;
            }

            // Load from save slot
            try {
                int status;
                // A return of -1 keeps the result passed to the constructor; any other value
                // replaces it as the command sent at the end.
                if ((status = HG.loadFromSlot(mode, slot)) != -1) {
                    result = status;
                }
            } catch (Throwable e) {
            }

            GameUtil.prepareLevel();
            Menu.loadScripts();
            GameUtil.finishLoading();
            HG.startLoad(mode);
            System.gc();
            // Set before the result is sent, so anything polling progress sees 100 once the load is
            // reported.
            progress = 100;
            HG.delayBriefly();
            HG.handleCommand(result, slot);
            HG.resume();
            HG.detachLoader();
        } catch (Throwable t) {
        }
    }
}
