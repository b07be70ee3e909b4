/*
 * Reads up to five menu entries through HG.instance.getAppProperty and caches them in a static
 * table keyed by property name. It then inserts them into whichever Menu was registered last. The
 * first register call loads the entries; later calls reuse the cache and only dispatch again to
 * the new menu. Icons are loaded as images from the classpath root.
 */
package game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import unnamed.HG;

/**
 * This class is simply used for putting items from a JAD file into a
 * menu object.
 */
public final class MenuConfig {
    /**
     * Keys look like "menu-item-0-name"; name, link and prio values are Strings, while icon values
     * are Images.
     */
    private static Hashtable items;
    /**
     * Counts only consecutive complete entries: if indices 0 and 1 have a name and link but 2
     * lacks a link, this is 2, and any entries at 3 or 4 are ignored.
     */
    private static int itemCount = 0;
    private static Menu listener;

    public static void register(final Menu menu) {
        listener = menu;

        // Loading runs once; a later register call only replaces the listener before dispatching.
        if (items == null) {
            items = new Hashtable();
            itemCount = loadItems();
        }

        dispatchItems();
    }

    private static int loadItems() {
        int i;

        for (i = 0; i < 5; ++i) {
            String name, link;
            
            // The link is looked up only when a name exists, because the || short-circuits.
            if ((name =
                 HG.instance.getAppProperty("menu-item-" + String.valueOf(i) + "-name")) ==
                null || 
                (link =
                 HG.instance.getAppProperty("menu-item-" +
                                    String.valueOf(i) + "-link")) == null)
                break;

            items.put("menu-item-" + String.valueOf(i) + "-name", name);
            items.put("menu-item-" + String.valueOf(i) + "-link", link);

            String prio;

            if ((prio =
                 HG.instance.getAppProperty("menu-item-" +
                                    String.valueOf(i) + "-prio")) != null)
                items.put("menu-item-" + String.valueOf(i) + "-prio", prio);                    

            String icon;

            if ((icon =
                 HG.instance.getAppProperty("menu-item-" + String.valueOf(i) +
                                  "-icon")) != null) {
                // Any failure creating the image is swallowed, so that entry simply gets no icon
                // and hasIcon reports 0.
                try {
                    final Image image =
                        Image.createImage("/" + icon);
                    
                    items.put("menu-item-" +
                              String.valueOf(i) + "-icon", image);
                }
                catch (final Exception e) {
                }
            }
        }

        return i;
    }

    private static void dispatchItems() {
        if (listener == null)
            return;

        // Walks from the last index down to 0, so entry itemCount-1 is inserted first.
        for (int i = itemCount; --i >= 0;) {
            if (getPriority(i) != -1)
                listener.insertItem(new int[] {
                    204, 0, 0,
                    getItemId(i), i, hasIcon(i)
                }, getPriority(i));
            else
                listener.insertItem(new int[] {
                    204, 0, 0,
                    getItemId(i), i, hasIcon(i)
                }, -1);
        }
    }

    /**
     * register must have run first, since that is where items is created; an index that was never
     * loaded yields null.
     */
    public static String getLink(final int index) {
        return (String) items.get("menu-item-" + String.valueOf(index) + "-link");
    }

    private static int getItemId(final int index) {
        // The name value must be a decimal integer, or NumberFormatException escapes through
        // register.
        return Integer.valueOf((String)
                               items.get("menu-item-" +
                                         String.valueOf(index) + "-name")).intValue();
    }

    private static int hasIcon(final int index) {
        if (items.containsKey("menu-item-" + String.valueOf(index) + "-icon"))
            return 1;

        return 0;
    }

    /**
     * Returns null when no image was stored for the index.
     */
    public static Image getIcon(final int index) {
        if (items.containsKey("menu-item-" + String.valueOf(index) + "-icon"))
            return (Image) items.get("menu-item-" +
                                     String.valueOf(index) + "-icon");

        return null;
    }

    private static int getPriority(final int index) {
        // Priority -1 stands for "no prio property", so a configured value of -1 behaves the same.
        if (items.containsKey("menu-item-" + String.valueOf(index) + "-prio"))
            return Integer.valueOf((String) items.
                                   get("menu-item-" + String.valueOf(index) + "-prio")).
                intValue();

        return -1;
    }
}
