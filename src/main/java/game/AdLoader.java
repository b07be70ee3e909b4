package game;

// ad loader - loads ads in background
final class AdLoader implements Runnable {

    public final void run() {
        try {
            AdScreen.onAdLoaded(AdScreen.findTopIndex().requestAd());
        } catch (Exception e) {
            AdScreen.clearLoader();
            // When an ad is already shown, a failed refresh is not reported.
            if (AdScreen.getAds() != null && AdScreen.getAds().size() > 0) {
                return;
            }
            switch (HttpUtil.lastStatus) {
                case 504:
                case 408:
                    // 504 and 408 are HTTP gateway and request timeouts.
                    AdScreen.setItemDirty(458759);
                    return;
            }
            if (e instanceof SecurityException) {
                AdScreen.setItemDirty(458758);
            } else {
                AdScreen.setItemDirty(458757);
            }
        }
    }
}
