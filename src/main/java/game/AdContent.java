package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class AdContent {

    public Image image;
    public String url;

    public AdContent(String text, Image image, String url) {
        if (text != null) {
            // The wrapped result is not kept; only the image and url are stored.
            GameUtil.wrapText(text, Font.getFont(GameUtil.getFontStyle()), 220);
        }
        this.image = image;
        this.url = url;
    }
}
