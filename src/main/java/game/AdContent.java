/*
 * Holds one ad: the banner image and the link that openAd follows.
 */
package game;

import javax.microedition.lcdui.Image;

public final class AdContent {

    public Image image;
    public String url;

    public AdContent(Image image, String url) {
        this.image = image;
        this.url = url;
    }
}
