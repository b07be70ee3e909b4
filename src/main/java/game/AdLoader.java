/*
 * Runs a single ad request on its own thread and passes the result to AdScreen.onAdLoaded. On
 * failure it frees the loader slot. If no ad is held yet, it then shows an error screen. The error
 * code depends on the last HTTP status and on the exception type.
 */
package game;

import javax.microedition.io.HttpConnection;

// ad loader - loads ads in background
final class AdLoader implements Runnable {

    public final void run() {
        try {
            AdScreen.onAdLoaded(AdScreen.getClient().requestAd());
        } catch (Exception e) {
            // This runs before the early return, so a later startLoader call can still start a new
            // thread.
            AdScreen.clearLoader();
            if (AdScreen.getAds() != null && AdScreen.getAds().size() > 0) {
                return;
            }
            switch (HttpUtil.lastStatus) {
                case HttpConnection.HTTP_GATEWAY_TIMEOUT:
                case HttpConnection.HTTP_CLIENT_TIMEOUT:
                    AdScreen.showError(458759);
                    return;
            }
            if (e instanceof SecurityException) {
                AdScreen.showError(458758);
            } else {
                AdScreen.showError(458757);
            }
        }
    }
}
