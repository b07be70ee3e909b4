/*
 * Builds, lays out, navigates and draws a scrolling list of menu items on a MIDP canvas. Screens
 * come from binary scripts that loadScripts reads once into a static table. openScreen clears the
 * menu, copies a screen's rows in, adds rows that depend on the screen id, and calls layout.
 * layout picks margins by layoutStyle, measures every row into item[1], wraps its text and sets
 * the focus. handleKey moves the focus, or steps through a long text 16 pixels at a time, and
 * fires item commands through HG. drawBackground, drawItems and drawSoftKeys paint through static
 * clip and position fields that drawItems sets per row; pushState and popState keep a stack of
 * opened screens.
 */
package game;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

import unnamed.HG;

public class Menu {

    /**
     * Marks "no command" for the left, right and select commands; drawSoftKeys hides a soft key
     * whose command equals it, and createMenu skips binding a key given this value.
     */
    static final int CMD_RIGHT_ITEM_CLEAR = -1;
    /**
     * Marks that no scripted screen is open, in currentScreen and screenArg, and that no item has
     * the focus yet, in focusIndex.
     */
    private static final int NOTHING = -1;
    /**
     * Types from 101 to 107 are passive rows; isSelectable treats only types above 200 as
     * selectable, so these never get the automatic select command in moveFocusTo.
     */
    private static final int TYPE_TEXT = 101;
    private static final int TYPE_MULTILINE_TEXT = 102;
    private static final int TYPE_RIGHT_TEXT = 103;
    private static final int TYPE_ONLY_TEXT = 104;
    private static final int TYPE_HLINE = 105;
    private static final int TYPE_VSPACE = 106;
    private static final int TYPE_MULTILINE_COMMENT = 107;
    /**
     * Types from 201 up count as selectable, TYPE_AD_BUTTON and TYPE_EXPCHARLIST included, so
     * focusing any of them centres the view on the row and lets the left soft key activate it.
     */
    private static final int TYPE_ICON = 201;
    private static final int TYPE_LINK = 202;
    private static final int TYPE_LINK_WITH_DESCRIPTION = 203;
    private static final int TYPE_LINK_WITH_ICON = 204;
    private static final int TYPE_AD_BUTTON = 205;
    private static final int TYPE_CHECKBOX = 206;
    private static final int TYPE_EXPCHARLIST = 207;
    private static final int TYPE_BUTTON_RIGHT = 208;
    /**
     * Key kinds are passed straight to drawFrame as frame numbers of the soft-key sprite in
     * drawSoftKeys, so the value picks which label picture a soft key shows.
     */
    private static final int LEFTKEY_NOTHING = 0;
    private static final int LEFTKEY_SELECT = 1;
    private static final int LEFTKEY_BACK = 2;

    /**
     * Every constructor reaches reset, which sets this to 1 before any use; openScreen then
     * replaces it with the script's own style.
     */
    public int layoutStyle = -1;
    /**
     * Stays NOTHING for menus built by hand; refresh uses that to re-run layout instead of
     * reopening a script.
     */
    private int currentScreen = NOTHING;
    private int screenArg = NOTHING;
    /**
     * Object the opened screen reads its data from; screen 46 casts it to GameObject. pushState
     * saves it and popState restores it before reopening.
     */
    public Object userData = null;
    public boolean autoSize = true;

    /**
     * Opens screen 46 as a subscreen, so the current screen is pushed first when one is open;
     * userData must already hold a GameObject, because screen 46 casts it.
     */
    public void showInfo() {
        openScreen(46, -1, true);
    }

    /**
     * Builds a dialog holding one text row, binds the given commands to the soft keys and pushes
     * it on HG's screen stack. Passing CMD_RIGHT_ITEM_CLEAR for a command leaves that key unbound
     * and hidden.
     */
    public static Menu createMenu(int mainText, int acceptCmd, int cancelCmd) {
        Menu m = new Menu();
        // The last argument lands in item[4], which drawItems hands to drawLines as the anchor; 1
        // is Graphics.HCENTER, so the text is centred between contentLeft and contentRight.
        m.addTextItem(TYPE_TEXT, mainText, 1);
        if (acceptCmd != CMD_RIGHT_ITEM_CLEAR) {
            m.leftKeyCommand = acceptCmd;
            m.leftKeyKind = LEFTKEY_SELECT;
        }
        if (cancelCmd != CMD_RIGHT_ITEM_CLEAR) {
            m.rightKeyCommand = cancelCmd;
            m.rightKeyKind = LEFTKEY_NOTHING;
        }
        // layout runs with style 3 below and sets its own margins for that style, so the values
        // given here are replaced.
        m.marginRight = 8;
        m.marginLeft = 8;
        m.marginTop = m.marginBottom = GameUtil.screenHeight / 6;
        m.layoutStyle = 3;
        m.autoSize = false;
        // With recreate false, layout gives the new row a fresh itemData slot, so its text is read
        // from the string table.
        m.layout(false);
        HG.pushScreen(m);
        return m;
    }

    /**
     * Gives an empty hand-built menu: no rows, currentScreen NOTHING and style 1.
     */
    public Menu() {
        reset();
    }

    /**
     * Opens a scripted screen without pushing history, since nothing was open yet.
     */
    public Menu(int screen) {
        open(screen);
    }

    /**
     * Clears layout, commands, focus and rows but leaves currentScreen, screenArg, userData and
     * history untouched, so openScreen can set them afterwards. The row array starts with room for
     * 8 rows. cacheValid is static, so clearing it makes every menu rebuild its cached text.
     */
    public final void reset() {
        marginTop = 0;
        marginLeft = 0;
        marginRight = 0;
        marginBottom = 0;
        contentWidth = 0;
        viewHeight = 0;
        canScrollDown = false;
        canScrollUp = false;
        leftKeyKind = LEFTKEY_NOTHING;
        leftKeyCommand = CMD_RIGHT_ITEM_CLEAR;
        rightKeyKind = LEFTKEY_NOTHING;
        rightKeyCommand = CMD_RIGHT_ITEM_CLEAR;
        selectCommand = CMD_RIGHT_ITEM_CLEAR;
        focusIndex = NOTHING;
        targetScroll = 0;
        scrollOffset = 0;
        layoutStyle = 1;
        laidOut = false;
        itemCount = 0;
        items = new int[8][];
        cacheValid = false;
    }

    /**
     * Set once the items have been measured.
     */
    private boolean laidOut;

    /**
     * В процедуре layout происходит назначение отступов, а так же раскладка items
     */
    public void layout(boolean recreate) {
        // A second layout call is ignored until laidOut is cleared, which only refresh does.
        if (laidOut) {
            return;
        }

        // recreate keeps the previous itemData, and itemCount is cut back to its length, so rows
        // appended since the last layout are dropped. prepareItemWidth then rewraps the stored
        // text of each row. Without recreate, every row's text is read again from the string
        // table.
        if (recreate) {
            itemCount = itemData.length;
        } else {
            itemData = new Object[itemCount];
        }

        // One more entry than there are rows: the last one holds the total height, which handleKey
        // reads as the bottom of the final row.
        itemOffsets = new int[itemCount + 1];
        contentHeight = 0;

        // Margins by style: 3 frames a centred panel, 4 and 6 use the lower half of the screen, 8
        // sits inside the banner frame, and the rest fit inside the drawn side frames.
        switch (layoutStyle) {
            case 3:
                marginLeft = marginRight = 10 + GameUtil.getSpriteWidth(175);
                marginTop = marginBottom = GameUtil.screenHeight / 4;
                autoSize = false;
                break;
            case 4:
            case 6:
                int frameW = GameUtil.getSpriteWidth(175);
                int frameH = GameUtil.getSpriteHeight(175);
                marginTop = GameUtil.screenHeight / 2;
                marginLeft = frameW + 5;
                marginRight = frameW + 5;
                marginBottom = frameH + 5;
                autoSize = false;
                break;
            case 8:
                AdScreen.layoutBanner(true);
                marginTop = GameUtil.getSpriteHeight(212);
                marginLeft = GameUtil.getSpriteWidth(216);
                marginRight = GameUtil.getSpriteWidth(216);
                marginBottom = GameUtil.getSpriteHeight(214);
                break;
            default:
                marginLeft = marginRight = 5 + GameUtil.getSpriteWidth(167);
                marginTop = 5 + GameUtil.getSpriteHeight(161);
                marginBottom = GameUtil.getSpriteHeight(160);
                break;
        }

        // The content area is inset 4 pixels below marginTop and 2 pixels in from each side
        // margin. With a screen 240 wide and side margins of 20, contentLeft is 22, contentRight
        // 218 and contentWidth 196.
        contentTop = marginTop + 4;
        contentLeft = marginLeft + 2;
        contentRight = GameUtil.screenWidth - marginRight - 2;
        contentBottom = GameUtil.screenHeight - marginBottom;
        contentWidth = contentRight - contentLeft;
        viewHeight = contentBottom - contentTop;

        // лэйаутим содержимое, проходимся отдельно по каждой части(item) меню
        for (int i = 0; i < itemCount; i++) {
            int[] item = items[i];
            Object[] data;

            switch (item[0]) {
                case TYPE_TEXT:
                case TYPE_RIGHT_TEXT:
                    // Text is wrapped to the full content width in font 0, and the height is lines
                    // times font height: 3 lines in a 14-pixel font give 42.
                    data = prepareItem(i, GameUtil.getString(item[3]));
                    item[1] = getStrings(data).length * GameUtil.getFontHeight(0);
                    break;
                case TYPE_MULTILINE_TEXT:
                    // Wrapped 10 pixels narrower because drawItems indents this type by 10 pixels
                    // before drawing it.
                    data = prepareItemWidth(i, GameUtil.getString(item[3]), contentWidth - 10, 0);
                    item[1] = getStrings(data).length * GameUtil.getFontHeight(0);
                    break;
                case TYPE_ONLY_TEXT:
                    // The text comes from HG.formatSignature with item[5] and item[3], not from
                    // the string table.
                    data = prepareItem(i, HG.formatSignature(item[5], item[3]));
                    item[1] = getStrings(data).length * GameUtil.getFontHeight(0);
                    break;
                case TYPE_HLINE:
                    // The row is as tall as sprite item[3]; drawItems draws frame item[4] of that
                    // sprite.
                    item[1] = GameUtil.getSpriteHeight(item[3]);
                    data = null;
                    break;
                case TYPE_VSPACE:
                    // a negative size counts lines of text
                    item[1] = item[3];
                    if (item[1] < 0) {
                        // With item[3] = -2 and a 14-pixel font, the row is 28 pixels tall;
                        // non-negative values are pixels as given.
                        item[1] *= -GameUtil.getFontHeight(0);
                    }
                    data = null;
                    break;
                case TYPE_MULTILINE_COMMENT:
                    // Comments use font 2, both for wrapping and for the line height.
                    data = prepareItemWidth(i, GameUtil.getString(item[3]), contentWidth - 10, 2);
                    item[1] = getStrings(data).length * GameUtil.getFontHeight(2);
                    break;
                case TYPE_ICON:
                case TYPE_LINK:
                case TYPE_BUTTON_RIGHT:
                    // Button rows are the taller of the item sprite and one text line plus a
                    // pixel, plus 10 for padding and 5 for margin: a 20-pixel sprite with a
                    // 14-pixel font gives 20 + 10 + 5 = 35. updateItemSize repeats this formula,
                    // so both must change together.
                    item[1] = Math.max(GameUtil.getSpriteHeight(172), GameUtil.getFontHeight(0) + 1) + 6 + 2 + 2;
                    item[1] += 5; // top & bottom margin
                    data = null;
                    break;
                case TYPE_LINK_WITH_DESCRIPTION:
                    // item[6] holds the description string id, or -1 for none; with none,
                    // prepareItemWidth gives an empty line list. The base height excludes the
                    // description, which updateItemSize adds only while the row has the focus.
                    int descriptionStringID = item[6];
                    data = prepareItemWidth(i, (descriptionStringID != -1 ? GameUtil.getString(descriptionStringID) : null), contentWidth - 10 - GameUtil.getSpriteWidth(172), 0);
                    item[1] = Math.max(GameUtil.getSpriteHeight(172), GameUtil.getFontHeight(0) + 1) + 6 + 2 + 2;
                    item[1] += 5; // top & bottom margin
                    break;
                case TYPE_LINK_WITH_ICON:
                    int linkWidth = 0;
                    // When item[5] is positive, the row shows icon item[4] from MenuConfig and is
                    // at least as tall as that icon.
                    if (item[5] > 0) {
                        linkWidth = MenuConfig.getIcon(item[4]).getHeight();
                    }
                    item[1] = Math.max(GameUtil.getFontHeight(0), linkWidth);
                    item[1] = Math.max(item[1], GameUtil.getSpriteHeight(172));
                    item[1] += 5; // top & bottom margin
                    item[1] += 10; // separator
                    data = null;
                    break;
                case TYPE_AD_BUTTON:
                    // The row is as tall as ad image item[3] plus a 5-pixel margin.
                    item[1] = AdScreen.getImage(item[3]).getHeight();
                    item[1] += 5;
                    data = null;
                    break;
                case TYPE_CHECKBOX:
                    item[1] = Math.max(GameUtil.getSpriteHeight(172), GameUtil.getFontHeight(0) + 1) + 6 + 2 + 2;
                    item[1] += 5; // top & bottom margin
                    // item[5] names an option, or -1 for none; its current value is copied into
                    // item[6], the checked state that drawItemFrame and activateItem read. item[4]
                    // is the radio group, 0 for a plain toggle.
                    if (item[5] != -1) {
                        item[6] = HG.getOption(item[5]);
                    }
                    data = null;
                    break;
                case TYPE_EXPCHARLIST:
                    // Slider rows hold min in item[3], max in item[4], value in item[5], option id
                    // in item[6], step size in item[7] and step count in item[8]; the extra font
                    // height leaves room for the percent label above the bar.
                    item[1] = Math.max(GameUtil.getSpriteHeight(172), GameUtil.getFontHeight(0));
                    item[1] += 5;
                    item[1] += GameUtil.getFontHeight(0);
                    item[5] = HG.getOption(item[6]);
                    // either the step or the number of steps is given
                    if (item[8] == 0) {
                        // With min 0 and max 100, a step of 10 and a count of 0 gives a count of
                        // 10; a count of 4 instead gives a step of 25.
                        item[8] = (item[4] - item[3]) / item[7];
                    } else {
                        item[7] = (item[4] - item[3]) / item[8];
                    }
                    data = null;
                    break;
                default:
                    data = null;
                    break;
            }

            // Rows without text store null, which getItemStrings turns into null lines.
            itemData[i] = data;
        }

        // screens opened from history get a back command
        if (rightKeyCommand == CMD_RIGHT_ITEM_CLEAR && history != null && history.size() > 0) {
            rightKeyCommand = 4101;
            rightKeyKind = LEFTKEY_BACK;
        }

        // Fills itemOffsets and contentHeight from the heights just measured.
        computeOffsets();

        // Initial arrow state only; drawItems recomputes both flags on every frame.
        if (contentHeight > viewHeight) {
            canScrollDown = true;
            canScrollUp = false;
        }

        switch (layoutStyle) {
            case 4:
            case 6:
                // With viewHeight 200 and content 120, dy is 70: marginTop moves down 70,
                // viewHeight becomes 130, and the rows sit at the bottom with no room to scroll.
                // The chained assignment sets contentTop to the moved marginTop itself, without
                // the 4-pixel inset used above.
                if (contentHeight < viewHeight - 10) {
                    // align vertically - put at bottom
                    int dy = viewHeight - contentHeight - 10;
                    contentTop = marginTop += dy;
                    viewHeight -= dy; // prevent scrolling
                }
                break;
            case 5:
                // In style 5, row 0 is a title that drawSoftKeys draws at y 8, so the list starts
                // below its lines; drawItems starts at row 1. moveFocusTo below recomputes the
                // offsets, so the zeroed height takes effect there.
                marginTop = 8 + getItemStrings(0).length * GameUtil.getFontHeight(0);
                // and item 0 is no row of the list
                items[0][1] = 0;

                // recompute based on marginTop...
                contentTop = marginTop + 4;
                // The content area depends on marginTop, so it is recomputed after the title moved
                // it.
                contentLeft = marginLeft + 2;
                contentRight = GameUtil.screenWidth - marginRight - 2;
                contentBottom = GameUtil.screenHeight - marginBottom;
                contentWidth = contentRight - contentLeft;
                viewHeight = contentBottom - contentTop;
                break;
        }

        // A first layout focuses the first row that can take the focus, or row 0.
        if (focusIndex == NOTHING) {
            focusIndex = findTopIndex();
        }
        // Also clamps the focus, binds or drops the automatic select command, resizes
        // focus-dependent rows and sets targetScroll; copying that target into scrollOffset makes
        // the first frame start in place, without easing.
        moveFocusTo(focusIndex, -1);
        scrollOffset = targetScroll;
        laidOut = true;
    }

    /**
     * Rebuilds the menu while keeping the focused row and scroll position. Hand-built menus are
     * laid out again, and recreate only matters on that path; scripted screens are reopened, so
     * rows a caller added after opening are lost.
     */
    public final void refresh(boolean recreate) {
        int lastFocus = focusIndex;
        int lastScroll = scrollOffset;
        if (currentScreen == -1) {
            laidOut = false;
            layout(recreate);
        } else {
            openScreen(currentScreen, -1, false);
        }
        // moveFocusTo clamps the old index to the new limits and ignores it when it is past the
        // last row.
        moveFocusTo(lastFocus, -1);
        // targetScroll was just recomputed, so drawItems eases from the old position to the new
        // target.
        scrollOffset = lastScroll;
    }

    /**
     * Stack of Object[4] entries holding {screen, arg, focus, userData}, created on first push;
     * reset does not clear it, so it survives reopening screens.
     */
    private Stack history = null;

    /**
     * open the menu of specified id
     */
    public final void open(int screen) {
        // Replaces the current screen without saving it in the history.
        openScreen(screen, -1, false);
    }

    /**
     * open the menu item of specified id with parameter specified
     */
    public final void openWith(int screen, int arg) {
        // Saves the current screen in the history before opening, so popState can come back to it.
        openScreen(screen, arg, true);
    }

    /**
     * Rebuilds the whole menu for a screen id: optional history push, reset, script rows,
     * screen-specific rows, then layout.
     */
    public final void openScreen(int screen, int arg, boolean isSubscreen) {
        // Any exception while building or laying out ends the method quietly, leaving the menu as
        // far as it got; loadScripts must have run, or the script lookup throws here.
        try {
            int previousScreen = currentScreen;

            // Only a scripted screen is saved; a hand-built menu, with currentScreen NOTHING, is
            // never pushed.
            if (isSubscreen && previousScreen != NOTHING) {
                pushState();
            }

            // clear the menu
            reset();

            // Set after reset, because reset does not touch these fields.
            currentScreen = screen;
            screenArg = arg;

            int[][] script;
            // load the menu
            if (screen != NOTHING && (script = scripts[screen]) != null) {
                layoutStyle = script[0][0];

                for (int i = 1; i < script.length; i++) {
                    int[] line = script[i];
                    // Item rows are stored by reference, not copied, so the heights and states
                    // later written into them change the script table itself and are seen the next
                    // time the screen opens.
                    if (line[0] >= 100) {
                        appendItem(line);
                    } else {
                        // Opcode 1 binds the left soft key and 2 the right one: line[3] is the
                        // command and line[4] the key picture; other opcodes below 100 are
                        // ignored.
                        switch (line[0]) {
                            case 1:
                                leftKeyCommand = line[3];
                                leftKeyKind = line[4];
                                break;
                            case 2:
                                rightKeyCommand = line[3];
                                rightKeyKind = line[4];
                                break;
                        }
                    }
                }
            }

            // The side animations are static, so only the first opened screen seeds both at a
            // random height below half the screen.
            if (upIndicatorOffset == -1) {
                upIndicatorOffset = GameUtil.random(GameUtil.screenHeight / 2);
                downIndicatorOffset = GameUtil.random(GameUtil.screenHeight / 2);
            }

            // Screen-specific rows are added after the script rows and before layout, so they are
            // measured with the rest.
            switch (screen) {
                case 38:
                    MenuConfig.register(this);
                    GameUtil.setScreenMode(1);
                    // bannerShown is static, so the banner is shown at most once per run, however
                    // often screen 38 opens.
                    if (!bannerShown) {
                        bannerShown = true;
                        AdScreen.showBanner();
                    }
                    break;
                // Lists save slots 4 and 5, each record holding a long time and an int level that
                // is shown as a string id.
                case 42: {
                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    long latestTime = 0L;
                    for (int i = 4; i <= 5; i++) {
                        if (GameUtil.hasRecord(i)) {
                            long t = 0L;
                            int level = 0;
                            try {
                                // A failed read leaves time 0 and level 0, so the slot is still
                                // listed.
                                DataInputStream in = GameUtil.openRecord(i);
                                t = in.readLong();
                                level = in.readInt();
                                in.close();
                            } catch (Throwable e) {
                            }

                            // The label reads hour, colon and a two-digit minute, then the level
                            // string: 9 hours and 5 minutes shows as "9:05 - " followed by the
                            // level name. Pressing the row sends command 9 with the slot number.
                            calendar.setTime(new Date(t));
                            // Each save slot is listed with its time and level. The newest slot is
                            // inserted at position 1, under the title, and an older one after it,
                            // so the newest comes first.
                            insertItem(new int[]{TYPE_LINK_WITH_DESCRIPTION, 0, 0, i == 5 ? 23 : 24, 9, i,
                                        GameUtil.addString(calendar.get(Calendar.HOUR_OF_DAY)
                                        + (calendar.get(Calendar.MINUTE) < 10 ? ":0" : ":")
                                        + calendar.get(Calendar.MINUTE) + " - " + GameUtil.getString(level))}, t > latestTime ? 1 : 2);
                            // With slot 4 saved at time 1000 and slot 5 at 2000, slot 4 goes to
                            // position 1, then slot 5 is newer and also goes to 1, pushing slot 4
                            // to 2.
                            latestTime = t;
                        }
                    }
                    break;
                }
                case 43:
                    // HG.backupOptions runs each time this screen opens, before its rows are laid
                    // out.
                    HG.backupOptions();
                    break;
                case 45:
                    // Takes the four characters from index 6 of the fixed timestamp string; the
                    // anchor 20 is Graphics.TOP | Graphics.LEFT.
                    insertItem(new int[]{TYPE_TEXT, 0, 0, GameUtil.addString("(c) " + "23-02-2011 14:38:13".substring(6, 10)), 20}, 1);
                    // MIDlet-Version is the standard MIDP application property; positions 1 and 4
                    // count rows after the earlier insertion, so the script must supply enough
                    // rows.
                    insertItem(new int[]{TYPE_TEXT, 0, 0, GameUtil.addString(HG.instance.getAppProperty("MIDlet-Version")), 20}, 4);
                    break;

                case 46: {
                    GameObject obj = (GameObject) userData;
                    // Flag bits select which action buttons appear. On a unit that is not an
                    // enemy, the last three are added disabled.
                    boolean enemy = (obj.flags & 0x40000000) != 0;
                    // Each button is a TYPE_BUTTON_RIGHT row whose label is item[3], command
                    // item[4] and argument item[5].
                    int unitId = obj.timer;
                    if ((obj.flags & 0x1000000) != 0) {
                        addItem(TYPE_BUTTON_RIGHT, 65544, 24, 0);
                    }
                    if ((obj.flags & 0x2000000) != 0) {
                        addItem(TYPE_BUTTON_RIGHT, 65545, 25, 0);
                    }
                    // 0x1c000000 is the union of the three flag bits tested below, so this button
                    // appears on a non-enemy unit whenever any of those three disabled buttons
                    // does.
                    if (!enemy && (obj.flags & 0x1c000000) != 0) {
                        addItem(TYPE_BUTTON_RIGHT, 65546, 23, 0);
                    }
                    if ((obj.flags & 0x4000000) != 0) {
                        Hashtable args = new Hashtable();
                        // The label is string 65543 formatted with a "name" argument from string
                        // unitId + 65552 and registered as a new string id; the button passes
                        // unitId as its command argument.
                        args.put("name", GameUtil.getString(unitId + 65552));
                        addItem(TYPE_BUTTON_RIGHT, GameUtil.registerString(GameUtil.format(GameUtil.getString(65543), args), false), 26, unitId);
                        if (!enemy) {
                            // Bit 1 of item[2] disables an item: activateItem consumes the
                            // key without acting, and drawing uses the disabled colours.
                            disableItem(itemCount - 1);
                        }
                    }
                    if ((obj.flags & 0x8000000) != 0) {
                        addItem(TYPE_BUTTON_RIGHT, 65542, 27, 0);
                        if (!enemy) {
                            disableItem(itemCount - 1);
                        }
                    }
                    if ((obj.flags & 0x10000000) != 0) {
                        addItem(TYPE_BUTTON_RIGHT, 65547, 28, 0);
                        if (!enemy) {
                            disableItem(itemCount - 1);
                        }
                    }
                    // Added for every unit as the final row, after any flag-controlled buttons.
                    addItem(TYPE_BUTTON_RIGHT, 65548, 12288, 0);
                    break;
                }

                case 47: {
                    StringBuffer infoString = new StringBuffer();
                    // One line per value 0 to 6: the name from string i + 65621, then the string
                    // at 65629 plus the player's effective value. A value of 2 for i = 0 shows
                    // string 65631 after the first name.
                    for (int i = 0; i < 7; i++) {
                        infoString = infoString.append(GameUtil.getString(i + 65621)).append(':').append(' ')
                                .append(GameUtil.getString(65629 + HG.player.getEffective(i))).append('\n');
                    }
                    addTextItem(TYPE_MULTILINE_COMMENT, GameUtil.addString(infoString.toString()), 20);
                    addItem(TYPE_BUTTON_RIGHT, 15, 4101, 0);
                    break;
                }
            }

            // Runs after the screen-specific rows, so they are measured with the script's.
            layout(false);
        } catch (Exception e) {
        }
    }

    /**
     * Scroll position is not saved; popState snaps to the target that the restored focus gives.
     */
    public final void pushState() {
        if (history == null) {
            history = new Stack();
        }
        history.push(new Object[]{
                    new Integer(currentScreen),
                    new Integer(screenArg),
                    new Integer(focusIndex),
                    userData});
    }

    public final void popState() {
        Object[] st;
        if (history != null && history.size() > 0) {
            st = (Object[]) history.pop();
            // userData is restored before the reopen, so a screen built from userData sees the
            // saved value; focus is restored after the screen is rebuilt.
            userData = st[3];
            // Reopened as a non-subscreen, so returning does not push a new entry.
            openScreen(((Integer) st[0]).intValue(), ((Integer) st[1]).intValue(), false);
            moveFocusTo(((Integer) st[2]).intValue(), -1);
            // Jumps straight to the target, so the restored screen appears without easing.
            scrollOffset = targetScroll;
        } else {
            // no history left
            HG.popScreen();
        }
    }

    /**
     * Appends a blank gap one text line tall; layout turns the size -1 into one font height.
     */
    public final void addBackItem() {
        appendItem(new int[]{TYPE_VSPACE, 0, 0, -1});
    }

    /**
     * The last argument becomes item[4], which drawItems uses as the text anchor for text rows.
     */
    public final void addTextItem(int type, int messageStringId, int color) {
        appendItem(new int[]{type, 0, 0, messageStringId, color});
    }

    /**
     * value1, value2 and value3 become item[3], item[4] and item[5]; for TYPE_BUTTON_RIGHT these
     * are the label string id, the command and its argument.
     */
    public final void addItem(int type, int value1, int value2, int value3) {
        appendItem(new int[]{type, 0, 0, value1, value2, value3});
    }

    /**
     * Grows the array by 4 when full. A row appended after layout has no height or text until the
     * menu is laid out again, for example through refresh(false).
     */
    private void appendItem(int[] item) {
        if (itemCount >= items.length) {
            int[][] oldItems = items;
            items = new int[items.length + 4][];
            System.arraycopy(oldItems, 0, items, 0, oldItems.length);
        }
        items[itemCount] = item;
        itemCount++;
    }

    /**
     * Inserts at position and shifts later rows up by one; position must not exceed itemCount.
     * With 3 rows, inserting at 1 moves rows 1 and 2 to 2 and 3, and itemCount becomes 4.
     */
    public final void insertItem(int[] item, int position) {
        if (itemCount >= items.length) {
            int[][] oldItems = items;
            items = new int[items.length + 4][];
            System.arraycopy(oldItems, 0, items, 0, oldItems.length);
        }
        // The post-increment starts the shift at the old count, which is the free slot.
        for (int i = itemCount++; i > position; i--) {
            items[i] = items[i - 1];
        }

        items[position] = item;
    }

    /**
     * возвращает структуру меню, находящую по заданному индексу
     */
    public final int[] getItem(int index) {
        // Returns the live row, so writing into it changes the menu directly.
        return items[index];
    }

    public int itemCount;
    /**
     * Each row is an int array: [0] type, [1] height in pixels set by layout, [2] flags where bit
     * 1 means disabled, [3] and beyond depend on the type.
     */
    private int[][] items;
    /**
     * Top of each row in content pixels, measured from the first row; with heights 20, 35 and 35
     * it holds 0, 20, 55 and the total 90.
     */
    private int[] itemOffsets;
    /**
     * Per row an Object[2] of {source text, wrapped String[]}, or null for rows without text.
     */
    private Object[] itemData;

    /**
     * Returns the wrapped lines of a row, or null when layout stored no text for it.
     */
    private String[] getItemStrings(int itemIndex) {
        return (itemData[itemIndex] == null) ? null : (String[]) ((Object[]) itemData[itemIndex])[1];
    }

    private static String[] getStrings(Object[] data) {
        if (data == null) {
            return null;
        }
        return (String[]) data[1];
    }

    /**
     * поготавливает часть(item) меню отображаться
     */
    private Object[] prepareItem(int itemIndex, String text) {
        // Wraps to the full content width in font 0.
        return prepareItemWidth(itemIndex, text, contentWidth, 0);
    }

    /**
     * Reuses the row's previous data when there is any. Once data[0] holds a text, that stored
     * text is rewrapped and the text argument is ignored; with no stored text and a null argument
     * the row gets an empty line list and thus height 0.
     */
    private Object[] prepareItemWidth(int itemIndex, String text, int width, int color) {
        Object[] data = (Object[]) itemData[itemIndex];

        // Prepare data
        if (data == null) {
            data = new Object[2];
        }

        // Extract strings for multiline drawing
        if (text == null && data[0] == null) {
            data[0] = null;
            data[1] = new String[0];
            return data;
        }

        if (data[0] != null) {
            data[1] = GameUtil.wrapText((String) data[0], GameUtil.getFont(color), width);
        } else {
            data[0] = text;
            data[1] = GameUtil.wrapText(text, GameUtil.getFont(color), width);
        }

        return data;
    }

    /**
     * 200 is the boundary between passive rows in the 100s and interactive ones in the 200s.
     */
    private static boolean isSelectable(int itemType) {
        return itemType > 200;
    }

    /**
     * Sets bit 1 of item[2]: activateItem then consumes the key without acting, and drawItems
     * draws the row in its disabled colours.
     */
    private void disableItem(int menuItemIndex) {
        int[] menuItem = items[menuItemIndex];
        menuItem[2] |= 1;
    }

    /**
     * Sum of all row heights, from computeOffsets.
     */
    private int contentHeight;
    /**
     * Outer margins from the screen edges; the content rectangle below is inset from them by
     * layout.
     */
    public int marginTop,  marginLeft,  marginRight,  marginBottom;
    public int contentTop, contentLeft, contentRight, contentBottom, contentWidth;
    /**
     * Height of the visible content area; scrolling keeps targetScroll between half of it and
     * contentHeight minus half of it.
     */
    private int viewHeight;
    /**
     * True while scrollOffset is still easing towards targetScroll; drawText skips the text cache
     * then.
     */
    private boolean scrolling;
    private boolean canScrollDown;
    private boolean canScrollUp;
    public int leftKeyKind;
    /**
     * 4102 is the automatic "activate focused row" command that moveFocusTo binds and handleKey
     * treats specially.
     */
    public int leftKeyCommand;
    /**
     * Argument sent with leftKeyCommand; processCommand copies its own argument here so the
     * confirmation dialog passes it on.
     */
    public int commandArg;
    public int rightKeyKind;
    public int rightKeyCommand;
    /**
     * When set, the action key sends this command instead of activating the focused row.
     */
    public int selectCommand;
    private int focusIndex;
    /**
     * Content position that should sit at the vertical centre of the view; drawItems eases
     * scrollOffset towards it on each frame.
     */
    private int targetScroll;
    private int scrollOffset;

    /**
     * Whether the item can take the focus: it is selectable or taller than a third of the view
     */
    private boolean canTakeFocus(int index) {
        // A tall passive row can take the focus so its text can be stepped through: with
        // viewHeight 240, any row over 80 pixels qualifies.
        if (isSelectable(items[index][0]) || items[index][1] > this.viewHeight / 3) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first row that can take the focus, or the row where the running height first
     * passes a third of the view. Heights 30, 30, 30 with viewHeight 240 give row 2, since 90
     * passes 80. Returns 0 when no row qualifies.
     */
    private int findTopIndex() {
        int height = 0;
        for (int i = 0; i < itemCount; i++) {
            height += items[i][1];
            if (canTakeFocus(i) || (height > this.viewHeight / 3)) {
                return i;
            }
        }
        return 0;
    }

    private void moveFocusTo(int newFocus, int dir) {
        // A focus past the last row is ignored; a negative one is raised to the top limit below.
        if (itemCount > 0 && newFocus < itemCount) {
            int topLimit = findTopIndex();
            int index;
            int bottomHeight = 0;
            // Mirrors findTopIndex from the end: the last row that can take the focus, or the row
            // where the height summed from the bottom passes a third of the view.
            index = itemCount - 1;
            for (; index >= 0; --index) {
                bottomHeight += this.items[index][1];
                if (canTakeFocus(index) || bottomHeight > this.viewHeight / 3) {
                    break;
                }
            }
            if (index < 0) {
                index = itemCount - 1;
            }
            int bottomLimit = index;
            // With 10 rows, a top limit of 1 and a bottom limit of 8, asking for row 9 focuses row
            // 8 and asking for 0 focuses row 1.
            if (newFocus < topLimit) {
                newFocus = topLimit;
            }
            if (newFocus >= bottomLimit) {
                newFocus = bottomLimit;
            }

            // focusIndex must already name a valid row; layout sets it from findTopIndex before
            // the first call.
            int[] itemA = items[this.focusIndex];
            int[] itemB = items[newFocus];
            int oldType = itemA[0];
            int newType = itemB[0];

            final int oldItem = focusIndex;
            focusIndex = newFocus;

            // 4102 is the select command of the left soft key
            if (leftKeyCommand == CMD_RIGHT_ITEM_CLEAR && isSelectable(newType)) {
                leftKeyCommand = 4102;
                leftKeyKind = LEFTKEY_SELECT;
            } else {
                if (leftKeyCommand == 4102 && !isSelectable(newType)) {
                    leftKeyCommand = CMD_RIGHT_ITEM_CLEAR;
                }
            }

            // The old row is sized as unfocused first and the new row as focused second, so when
            // both are the same row it ends at its focused size.
            updateItemSize(this, oldItem, oldType, itemA, false);
            updateItemSize(this, newFocus, newType, itemB, true);

            // Heights may have changed above, so the offsets must be redone before the scroll
            // target is computed from them.
            computeOffsets();

            if (isSelectable(newType)) {
                // Centres the view on the row's middle: offset 100 and height 40 give a target of
                // 120.
                targetScroll = this.itemOffsets[newFocus] + itemB[1] / 2;
            } else if (isSelectable(oldType)) {
                // Leaving a selectable row for a long text puts the text's top at the view centre;
                // moving up by one with key 2 aims at its bottom instead, so the text is entered
                // from its end. Between two passive rows the target is left alone, since handleKey
                // steps it itself.
                targetScroll = this.itemOffsets[newFocus];
                if (oldItem == newFocus + 1 && dir == 2) {
                    targetScroll += itemB[1];
                }
            }

            // The lower bound is applied last, so it wins when the content is shorter than the
            // view: with contentHeight 100 and viewHeight 200 the target becomes 100, which puts
            // the first row at contentTop.
            if (targetScroll > this.contentHeight - this.viewHeight / 2) {
                targetScroll = this.contentHeight - this.viewHeight / 2;
            }
            if (targetScroll < this.viewHeight / 2) {
                targetScroll = this.viewHeight / 2;
            }
            // The focused row's cached text must be rendered again.
            cacheValid = false;
        }
    }

    /**
     * Returns whether the key was consumed; a disabled row consumes it without acting.
     */
    private boolean activateItem(int i) {
        int[] item = items[i];
        if ((item[2] & 1) != 0) {
            return true;
        }

        switch (item[0]) {
            case TYPE_ICON:
            case TYPE_LINK:
            case TYPE_LINK_WITH_DESCRIPTION:
                // Sends command item[4] with argument item[5] to HG.
                HG.handleCommand(item[4], item[5]);
                break;
            case TYPE_LINK_WITH_ICON:
                // Opens the URL that MenuConfig keeps under index item[4].
                GameUtil.openUrl(MenuConfig.getLink(item[4]), false);
                break;
            case TYPE_CHECKBOX:
                final int radioId = item[4];

                // Group 0 flips the row's own state between 0 and 1. In any other group, pressing
                // a checked row does nothing; pressing an unchecked one clears every other
                // checkbox of the same group, then checks this one.
                if (radioId == 0) {
                    item[6] = 1 - item[6];
                    handleCommand(item[0], item);
                } else if (item[6] == 0) {
                    for (int k = 0; k < itemCount; k++) {
                        int[] otherItem = items[k];

                        if (k == i || otherItem[0] != TYPE_CHECKBOX || otherItem[4] != radioId) {
                            continue;
                        }

                        otherItem[6] = 0;
                        handleCommand(item[0], otherItem);
                    }
                    item[6] = 1;
                    handleCommand(item[0], item);
                }

                break;
            default:
                // TYPE_BUTTON_RIGHT sends its command and returns true; other types return false,
                // leaving the key unconsumed.
                return handleCommand(item[0], item);
        }
        return true;
    }

    /**
     * A null row is skipped and keeps its old offset; the final entry receives the total height.
     */
    private void computeOffsets() {
        contentHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            int[] item = items[i];
            if (item == null) {
                continue;
            }

            itemOffsets[i] = contentHeight;
            contentHeight += item[1];
        }
        itemOffsets[itemCount] = contentHeight;
    }

    /**
     * Handles a key; returns whether it was consumed.
     */
    public boolean handleKey(int keyCode, boolean pressed, boolean repeated) {
        // Stays false unless one of the key cases below consumes the key.
        boolean ok = false;

        int[] item = items[focusIndex];
        // A screen without items has no focused item and so no type.
        int type = item == null ? -1 : item[0];
        // Slider keys act before the general switch; they do not set ok, so keys 3 and 4 are
        // reported as not consumed.
        switch (type) {
            case TYPE_EXPCHARLIST:
                switch (keyCode) {
                    case 3: {
                        // The slider goes one step down
                        int value = HG.getOption(item[6]) - item[7];
                        if (value < item[3]) {
                            value = item[3];
                        }
                        item[5] = value;

                        // the paired slider goes back to its minimum
                        int pairedOption = 4;
                        // Option 4's partner is option 5; every other option, 5 included, is
                        // paired with 4.
                        if (item[6] == 4) {
                            pairedOption = 5;
                        }
                        for (int i = 0; i < itemCount; i++) {
                            int[] paired = items[i];
                            if (paired[0] != TYPE_EXPCHARLIST || paired[6] != pairedOption) {
                                continue;
                            }
                            HG.setOption(paired[6], paired[3]);
                            paired[5] = paired[3];
                            break;
                        }

                        // The partner is reset before this option is written, so the new value is
                        // the last one stored.
                        HG.setOption(item[6], value);

                        // GameUtil.onValueChanged is told which option changed after both values
                        // are written.
                        GameUtil.onValueChanged(item[6]);
                        break;
                    }

                    case 4: {
                        // The slider goes one step up
                        int value = HG.getOption(item[6]) + item[7];
                        if (value > item[4]) {
                            value = item[4];
                        }
                        item[5] = value;

                        int pairedOption = 4;
                        if (item[6] == 4) {
                            pairedOption = 5;
                        }
                        for (int i = 0; i < itemCount; i++) {
                            int[] paired = items[i];
                            if (paired[0] != TYPE_EXPCHARLIST || paired[6] != pairedOption) {
                                continue;
                            }
                            HG.setOption(paired[6], paired[3]);
                            paired[5] = paired[3];
                            break;
                        }

                        HG.setOption(item[6], value);

                        GameUtil.onValueChanged(item[6]);
                        break;
                    }
                    default:
                }
                break;
        }

        // Key 2 moves up, 5 down, 6 is the action key, 7 the left soft key and 8 the right one.
        switch (keyCode) {
            case 2:
                cacheValid = false;
                if (itemCount == 0) {
                    break;
                }

                // On a passive focused row the up key scrolls 16 pixels. Once the target passes
                // above the row's top, or above half the view, focus moves to the previous row; a
                // fresh press at the top wraps to the last row, while a held key stops at the top.
                if (!isSelectable(items[focusIndex][0])) {
                    targetScroll -= 16;
                    if (targetScroll < itemOffsets[focusIndex] || targetScroll < viewHeight / 2) {
                        if (focusIndex > 0 && focusIndex > findTopIndex()) {
                            moveFocusTo(focusIndex - 1, keyCode);
                        } else if (!repeated) {
                            moveFocusTo(itemCount - 1, keyCode);
                        } else {
                            targetScroll = viewHeight / 2;
                        }
                    }
                    break;
                }

                // A held key never moves between selectable rows; only fresh presses do.
                if (repeated) {
                    break;
                }

                // go up
                int newFocus = focusIndex - 1;
                /** нашли ли мы подходящий по размеру item*/
                boolean found;
                if (newFocus >= 0) {
                    found = false;
                    int savedFocus = newFocus;
                    do {
                        if (canTakeFocus(newFocus)) {
                            found = true;
                            break;
                        }
                        newFocus--;
                    } while (newFocus >= 0);
                    if (!found) {
                        newFocus = savedFocus;
                    }
                }
                // Above the top limit the focus wraps to the last row, which moveFocusTo clamps to
                // the bottom limit.
                if (newFocus < 0 || newFocus < findTopIndex()) {
                    newFocus = itemCount - 1;
                }
                moveFocusTo(newFocus, keyCode);
                break;
            case 5:
                cacheValid = false;

                if (itemCount == 0) {
                    break;
                }

                // The down key mirrors the up key: itemOffsets[focusIndex + 1] is the bottom of
                // the focused row, and past it the focus moves on, wraps to row 0 on a fresh
                // press, or stops at the end while the key is held.
                if (!isSelectable(items[focusIndex][0])) {
                    targetScroll += 16;
                    if (targetScroll >= itemOffsets[focusIndex + 1] || targetScroll > contentHeight - viewHeight / 2) {
                        if (focusIndex < itemCount - 1) {
                            moveFocusTo(focusIndex + 1, keyCode);
                        } else if (!repeated) {
                            moveFocusTo(0, keyCode);
                        } else {
                            // The end position is clamped again so a short list stays at the top.
                            targetScroll = contentHeight - viewHeight / 2;
                            if (targetScroll < viewHeight / 2) {
                                targetScroll = viewHeight / 2;
                            }
                        }
                    }
                    break;
                }

                if (repeated) {
                    break;
                }

                // go down
                newFocus = focusIndex + 1;
                // Takes the first row at or after the next one that can take the focus, falling
                // back to the next row itself.
                if (newFocus < itemCount) {
                    found = false;
                    int savedFocus = newFocus;
                    for (int i = newFocus; i < itemCount; ++i) {

                        if (canTakeFocus(i)) {
                            newFocus = i;
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        newFocus = savedFocus;
                    }
                }
                // Past the last row the focus wraps to 0, which moveFocusTo raises to the top
                // limit.
                if (newFocus >= itemCount) {
                    newFocus = 0;
                }
                moveFocusTo(newFocus, keyCode);
                break;

            case 6:
                // Action key
                if (selectCommand != CMD_RIGHT_ITEM_CLEAR && !repeated) {
                    HG.handleCommand(selectCommand, -1);
                    ok = true;
                    break;
                }

                if (itemCount == 0 || repeated) {
                    break;
                }

                // The result tells the caller whether the focused row consumed the key.
                ok = activateItem(focusIndex);
                break;

            case 7:  // LSK
                // The automatic select command activates the focused row on a fresh press; any
                // other bound command is sent with commandArg. The key counts as consumed even
                // when nothing is bound.
                if (leftKeyCommand == 4102) {
                    // select current
                    if (!repeated) {
                        activateItem(focusIndex);
                    }
                } else if (leftKeyCommand != CMD_RIGHT_ITEM_CLEAR) {
                    HG.handleCommand(leftKeyCommand, commandArg);
                }
                ok = true;
                break;
            case 8:   // RSK
                // Sends whatever rightKeyCommand holds, with argument 0.
                HG.handleCommand(rightKeyCommand, 0);
                ok = true;
                break;
            default:
        }

        return ok;
    }

    /**
     * Heights of the left and right side animations in drawBackground, shared by all menus; -1
     * means not seeded yet, which openScreen checks.
     */
    private static int upIndicatorOffset = -1;
    private static int downIndicatorOffset = -1;

    private void drawText(Graphics g, String str, int fontId, int selectedStyle, int textColor, int shadowColor, boolean background) {
        // Only the focused row passes background true. While nothing scrolls and this menu is the
        // top screen, its text is rendered once into the static cache and then redrawn from it
        // until cacheValid is cleared; otherwise it is drawn directly.
        if (background && !scrolling && HG.topScreen() == this) {
            // cached item wallpaper
            if (!cacheValid) {
                cacheValid = true;
                cachedClipImage = GameUtil.prepareTextCache(cachedClipImage, str, fontId, clipX, textY, clipWidth, clipHeight, Graphics.VCENTER | Graphics.LEFT, selectedStyle, textColor, shadowColor);
            }
            GameUtil.drawCachedText(g, cachedClipImage, str, fontId);
            GameUtil.resetClip(g);
        } else {
            // Direct drawing is clipped to the row's column and the whole view height, and
            // vertically centred on textY.
            g.setClip(clipX, contentTop, clipWidth, viewHeight);
            GameUtil.drawString(g, clipX, textY, str, fontId, Graphics.VCENTER | Graphics.LEFT, selectedStyle, textColor, shadowColor);
        }
    }

    /**
     * Draws lines horizontally centred, top-anchored from y downward in fixed font steps; used for
     * the slider label and the style-5 title. Null lines draw nothing.
     */
    private void drawLinesAt(Graphics g, String[] lines, int fontId, int textColor, int shadowColor, int y) {
        int lineHeight = GameUtil.getFontHeight(fontId);
        int x = (contentLeft + contentRight) / 2;

        if (lines == null) {
            return;
        }

        for (int i = 0; i < lines.length; ++i) {
            GameUtil.drawString(g, x, y + i * lineHeight, lines[i], fontId, Graphics.TOP | Graphics.HCENTER, 0, textColor, shadowColor);
        }
    }

    /**
     * Draws wrapped lines from drawY. The anchor picks x: HCENTER uses the middle of the content,
     * RIGHT uses contentRight, anything else uses clipX.
     */
    private void drawLines(Graphics g, String[] lines, int fontId, int anchor, int selectedStyle, int textColor, int shadowColor) {
        final int lineHeight = GameUtil.getFontHeight(fontId);

        int x = clipX;
        int y = drawY;

        if ((anchor & Graphics.HCENTER) != 0) {
            x = (contentLeft + contentRight) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x = contentRight;
        }

        // Keeps the current horizontal clip and limits it vertically to the view.
        g.setClip(g.getClipX(), contentTop, g.getClipWidth(), viewHeight);

        for (int i = 0; i < lines.length; i++) {
            // A line is drawn only if its bottom reaches below contentTop: with 14-pixel lines, a
            // line at y 30 with contentTop 40 is drawn partly clipped, while one at y 20 is
            // skipped.
            if (y + lineHeight > this.contentTop) {
                GameUtil.drawString(g, x, y, lines[i], fontId, anchor, selectedStyle, textColor, shadowColor);
            }
            // Stops once the next line would start below contentBottom.
            if ((y += lineHeight) > this.contentBottom) {
                break;
            }
        }
    }

    // whether the side animations are shrinking back
    private static boolean upIndicatorOn = false;
    private static boolean downIndicatorOn = false;
    // the banner is started only once
    private static boolean bannerShown = false;

    /**
     * Per-row drawing state set by drawItems; drawItemFrame shifts drawY and narrows clipX,
     * clipWidth and clipHeight, and drawText and drawLines read the result. The fields are static,
     * so they only hold meaning during one drawItems pass.
     */
    private static int clipX;
    private static int drawY;
    private static int textY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * Indexed by screen id; each script's row 0 holds the layout style and later rows hold items
     * or key bindings.
     */
    private static int[][][] scripts = null;
    /**
     * Pixel buffer from GameUtil.prepareTextCache, passed back in each time so it can be reused.
     */
    private static int[] cachedClipImage = null;

    /**
     * Static and shared by all menus; cleared whenever focus, scroll or key input may change the
     * focused row's look.
     */
    private static boolean cacheValid = false;

    /**
     * Reads resource /mt: a byte screen count, then per screen a byte layout style and a byte row
     * count, then per row a byte array length, an unsigned byte opcode and an int for each slot
     * from 3 to length - 1. A length of 6 thus reads one opcode and three ints. Counts are signed
     * bytes, so each is at most 127.
     */
    public static void loadScripts() {
        // Loaded only once; later calls return at once.
        if (scripts != null) {
            return;
        }

        DataInputStream dis = null;

        try {
            dis = new DataInputStream(GameUtil.openResource("/mt"));
            int count, i, ii;

            count = dis.readByte();
            scripts = new int[count][][];

            for (i = 0; i < count; i++) {
                byte layoutType;
                byte items;
                layoutType = dis.readByte();
                items = dis.readByte();

                scripts[i] = new int[1 + items][];
                scripts[i][0] = new int[]{layoutType};

                for (ii = 1; ii <= items; ii++) {
                    byte args;
                    args = dis.readByte();

                    scripts[i][ii] = new int[args];
                    // The opcode is read unsigned, so item types from 101 to 255 fit into one
                    // byte.
                    scripts[i][ii][0] = dis.readByte() & 0xff;

                    // slots 1 and 2 are filled at layout time
                    for (int iii = 3; iii < args; iii++) {
                        scripts[i][ii][iii] = dis.readInt();
                    }
                }
            }

        } catch (Throwable e) {
            // A read error is printed and leaves the screens read so far in place.
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Handles commands 3 and 4; any other command is ignored.
     */
    public static void processCommand(int command, int arg) {
        switch (command) {
            case 3: {
                boolean hasSave = false;
                // Stops at the first slot that has a record; the loop body is empty because the
                // condition does the work.
                for (int slot = 4; slot <= 5 && !(hasSave |= GameUtil.hasRecord(slot)); slot++) {
                }
                if (hasSave) {
                    // Asks before overwriting: accepting sends command 4 with the argument stored
                    // in commandArg, so the game starts through the case below, and cancelling
                    // sends 4101.
                    Menu menu = createMenu(27, 4, 4101);
                    menu.commandArg = arg;
                    menu.rightKeyKind = LEFTKEY_NOTHING;
                    return;
                }
            }
            // fall through: nothing to overwrite
            case 4:
                // Clears game state, switches to slot -1 with a flag telling whether arg is 1,
                // creates and initializes a new player Unit, then hands command 5 with the same
                // argument to HG.
                HG.clearFlags();
                HG.resetObjects();
                HG.switchSlot(-1, arg == 1);
                HG.player = new Unit((byte) 2, 1, 1);
                HG.player.initialize();
                HG.setActorState(HG.player);
                HG.player.refreshState();
                HG.handleCommand(5, arg);
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the rows whose size or effect depends on the focus; moveFocusTo calls it for the
     * old row and then for the new one.
     */
    private static void updateItemSize(Menu menu, int index, int type, int[] item, boolean selected) {
        switch (type) {
            case TYPE_ICON:
            case TYPE_LINK_WITH_DESCRIPTION:
                // Same base height as layout; a focused row that has description lines grows by
                // them. TYPE_ICON rows store no text, so they never grow.
                item[1] = Math.max(GameUtil.getSpriteHeight(172), GameUtil.getFontHeight(0) + 1) + 6 + 2 + 2;
                item[1] += 5;
                // the focused item shows its description below
                if (selected && menu.getItemStrings(index) != null) {
                    item[1] += menu.getItemStrings(index).length * GameUtil.getFontHeight(0);
                    return;
                }
                break;
            case TYPE_EXPCHARLIST:
                // Focusing the slider for option 5 stops the music; leaving it restarts the
                // current track when option 4 is above 0.
                if (item[6] == 5) {
                    if (selected) {
                        GameUtil.stopMusic();
                        return;
                    }
                    if (HG.getOption(4) > 0) {
                        GameUtil.stopMusic();
                        GameUtil.playMusic(GameUtil.getMusic());
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only TYPE_BUTTON_RIGHT sends a command, item[4] with argument item[5], and reports the key
     * as consumed.
     */
    private static boolean handleCommand(int type, int[] item) {
        boolean result = false;
        switch (type) {
            case TYPE_CHECKBOX:
                result = false;
                break;
            case TYPE_BUTTON_RIGHT:
                HG.handleCommand(item[4], item[5]);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Styles 4 and 6 draw no background and paint over whatever is already on screen; style 8
     * fills the screen and lets HG paint behind the banner; all other styles draw the framed
     * screen below.
     */
    public static void drawBackground(Graphics g, Menu menu) {
        switch (menu.layoutStyle) {
            case 4:
            case 6:
                return;
            case 8:
                GameUtil.fillScreen(g, GameUtil.getColor(32));
                HG.paintBackground(g);
                return;
            default: {
                int leftFrame = GameUtil.getSideFrame(0);
                int rightFrame = GameUtil.getSideFrame(2);
                GameUtil.fillScreen(g, GameUtil.getColor(9));

                // tiled header
                int headerHeight = GameUtil.getSpriteHeight(161);
                int tileW = GameUtil.getSpriteWidth(162);
                int tileH = GameUtil.getSpriteHeight(162);
                int tileY = 0;
                int seed = 0;
                // Aligns the tile grid with the centred header and starts one tile left of the
                // screen edge: screen 240, header 176 and tile 16 give 32 % 16 - 16 = -16.
                int startX = (GameUtil.screenWidth - GameUtil.getSpriteWidth(161)) / 2 % tileW - tileW;
                do {
                    int tileX = startX;
                    do {
                        // The seed restarts at 0 on each call, so the pattern is the same on every
                        // frame: the first step gives 143, choosing sprite 164, the second 2002,
                        // choosing sprite 163.
                        seed = (seed + 11) * 13 & 0x7fffffff;
                        GameUtil.drawFrame(g, tileX, tileY, 162 + seed % 3, 0);
                    } while ((tileX += tileW) < GameUtil.screenWidth);
                } while ((tileY += tileH) < headerHeight);
                GameUtil.drawSprite(g, GameUtil.screenWidth / 2, 0, 161);

                int borderW = GameUtil.getSpriteWidth(165);
                int borderH = GameUtil.getSpriteHeight(165);
                int sideW = GameUtil.getSpriteWidth(166);
                int sideTileH = GameUtil.getSpriteHeight(167);
                int bottomH = GameUtil.getSpriteHeight(168);
                int bottomY = GameUtil.screenHeight - bottomH;
                int x = sideW;
                // Border strips run along the top of the content, 5 pixels above marginTop, and
                // along the screen bottom; the clip stops them before the right side column.
                int topY = menu.marginTop - 5;
                g.setClip(0, 0, GameUtil.screenWidth - sideW, GameUtil.screenHeight);
                do {
                    GameUtil.drawSprite(g, x, topY, 165);
                    GameUtil.drawSprite(g, x, GameUtil.screenHeight - borderH, 165);
                } while ((x += borderW) < GameUtil.screenWidth - sideW);
                GameUtil.resetClip(g);

                int screenWidth = GameUtil.screenWidth;
                GameUtil.drawFrameAnchored(g, 0, topY, 166, leftFrame, Graphics.LEFT);
                GameUtil.drawFrameAnchored(g, screenWidth, topY, 166, rightFrame, Graphics.RIGHT);
                int y;
                // The side columns start with a cap of sprite 166, then repeat sprite 167 from
                // below the cap, offset by a value read from the resource, down to the screen
                // bottom.
                int sideTop = y = topY + GameUtil.getSpriteHeight(166) + GameUtil.resourceValue(166, 6);
                do {
                    GameUtil.drawFrameAnchored(g, 0, y, 167, leftFrame, Graphics.LEFT);
                    GameUtil.drawFrameAnchored(g, screenWidth, y, 167, rightFrame, Graphics.RIGHT);
                } while ((y += sideTileH) < GameUtil.screenHeight);

                // randomly growing side animations
                int dropH = GameUtil.getSpriteHeight(169);
                int range = bottomY - sideTop;
                // On each frame, one animation in five grows by a pixel. Once it passes the range,
                // its flag is set and it shrinks by 5 pixels per frame until 0: with a range of
                // 200 it grows to 201, then takes about 41 frames to shrink back.
                switch (GameUtil.random(5)) {
                    case 0:
                        if (!upIndicatorOn && ++upIndicatorOffset > range) {
                            upIndicatorOn = true;
                        }
                        break;
                    case 1:
                        if (!downIndicatorOn && ++downIndicatorOffset > range) {
                            downIndicatorOn = true;
                        }
                        break;
                    default:
                        break;
                }
                if (upIndicatorOn && (upIndicatorOffset -= 5) <= 0) {
                    upIndicatorOffset = 0;
                    upIndicatorOn = false;
                }
                if (downIndicatorOn && (downIndicatorOffset -= 5) <= 0) {
                    downIndicatorOffset = 0;
                    downIndicatorOn = false;
                }
                if (upIndicatorOffset > 0) {
                    // Drawn upward from bottomY and clipped to the animation height. With bottomY
                    // 300, tile 20 and offset 50, top is 250: the scan stops at 240, then tiles go
                    // at 240, 260 and 280.
                    int top = bottomY - upIndicatorOffset;
                    g.setClip(0, top, GameUtil.screenWidth, upIndicatorOffset);
                    int dy = bottomY;
                    while ((dy -= dropH) > top) {
                    }
                    do {
                        GameUtil.drawFrame(g, 0, dy, 169, 16910);
                    } while ((dy += dropH) < bottomY);
                }
                if (downIndicatorOffset > 0) {
                    int top = bottomY - downIndicatorOffset;
                    g.setClip(0, top, GameUtil.screenWidth, downIndicatorOffset);
                    int dy = bottomY;
                    while ((dy -= dropH) > top) {
                    }
                    do {
                        GameUtil.drawFrameAnchored(g, GameUtil.screenWidth, dy, 169, 16911, Graphics.RIGHT);
                    } while ((dy += dropH) < bottomY);
                }
                GameUtil.resetClip(g);
                // The bottom caps are drawn last so they cover the ends of the animations.
                GameUtil.drawFrameAnchored(g, 0, bottomY, 168, leftFrame, Graphics.LEFT);
                GameUtil.drawFrameAnchored(g, screenWidth, bottomY, 168, rightFrame, Graphics.RIGHT);
                return;
            }
        }
    }

    /**
     * Draws the panel of styles 3 and 6, eases the scroll, sets the arrow flags, then draws every
     * visible row through the static per-row fields.
     */
    public static void drawItems(Graphics g, Menu menu) {
        switch (menu.layoutStyle) {
            case 3: {
                GameUtil.resetClip(g);
                int frameW = GameUtil.getSpriteWidth(175);
                int frameH = GameUtil.getSpriteHeight(175);
                GameUtil.fillPanel(g, menu.contentLeft - frameW, menu.contentTop - frameH, menu.contentWidth + (frameW << 1), menu.viewHeight + (frameH << 1), GameUtil.getColor(10));
                break;
            }
            case 6: {
                GameUtil.resetClip(g);
                int frameW = GameUtil.getSpriteWidth(175);
                int frameH = GameUtil.getSpriteHeight(175);
                GameUtil.fillPanel(g, menu.contentLeft - frameW, menu.contentTop - (frameH << 1) / 3, menu.contentWidth + (frameW << 1), menu.viewHeight + frameH * 5 / 3, 0);
                break;
            }
            default:
                break;
        }

        // smooth scrolling towards the target
        int target = menu.targetScroll;
        // Each frame halves the gap to the target; a gap of 1 is stepped directly, since halving
        // it gives 0. From 100 towards 140 the offset runs 120, 130, 135, 137, 138, 139, 140.
        if (menu.scrollOffset - target == 1) {
            menu.scrollOffset--;
        }
        if (menu.scrollOffset - target == -1) {
            menu.scrollOffset++;
        }
        menu.scrollOffset += (target - menu.scrollOffset) / 2;
        // Assigns and tests at once: while the offset still moves, the cached focused text is
        // dropped each frame.
        if (menu.scrolling = menu.scrollOffset != menu.targetScroll) {
            cacheValid = false;
        }
        menu.canScrollUp = true;
        menu.canScrollDown = true;
        // Up is possible only above the first position and down only before the last, and never
        // when the content fits in the view.
        if (menu.scrollOffset <= menu.viewHeight / 2) {
            menu.canScrollUp = false;
        }
        if (menu.scrollOffset >= menu.contentHeight - menu.viewHeight / 2 || menu.viewHeight > menu.contentHeight) {
            menu.canScrollDown = false;
        }

        // Items are placed so that scrollOffset is the content position shown at the vertical
        // centre of the view. With contentTop 40, viewHeight 200 and scrollOffset 100, the first
        // item starts at y 40.
        int itemY = menu.contentTop + menu.viewHeight / 2 - menu.scrollOffset;
        for (int index = menu.layoutStyle == 5 ? 1 : 0; index < menu.itemCount; index++) {
            int[] item = menu.items[index];
            int height = item[1];
            // Items whose bottom edge is above marginTop are skipped. Drawing stops once an item
            // starts below contentBottom.
            if (itemY + height > menu.marginTop) {
                // The row's whole column and height become the shared drawing state; later helpers
                // narrow it.
                clipX = menu.contentLeft;
                drawY = itemY;
                textY = itemY + height / 2;
                clipWidth = menu.contentWidth;
                clipHeight = height;
                g.setClip(clipX, itemY < menu.contentTop ? menu.contentTop : itemY, clipWidth, clipHeight);
                int type = item[0];
                boolean enabled = (item[2] & 1) == 0;
                boolean selected = menu.focusIndex == index;
                // Keeps the horizontal clip from the line above but widens it vertically to the
                // whole view.
                g.setClip(g.getClipX(), menu.contentTop, g.getClipWidth(), menu.viewHeight);
                switch (type) {
                    case TYPE_TEXT:
                    case TYPE_ONLY_TEXT:
                        // item[4] is the anchor; enabled rows use colour 14 and disabled ones
                        // colour 16.
                        menu.drawLines(g, menu.getItemStrings(index), 0, item[4], 0, enabled ? GameUtil.getColor(14) : GameUtil.getColor(16), 0);
                        break;
                    case TYPE_MULTILINE_TEXT:
                        // The 10-pixel indent matches the narrower width layout wrapped this text
                        // to.
                        clipX += 10;
                        clipWidth -= 10;
                        menu.drawLines(g, menu.getItemStrings(index), 0, item[4], 0, GameUtil.getColor(16), 0);
                        break;
                    case TYPE_RIGHT_TEXT:
                        // Drawn in style 1 with a shadow colour.
                        menu.drawLines(g, menu.getItemStrings(index), 0, item[4], 1, GameUtil.getColor(12), GameUtil.getColor(13));
                        break;
                    case TYPE_HLINE: {
                        int sprite = item[3];
                        int frame = item[4];
                        // Draws frame item[4] of sprite item[3] at the row's left edge.
                        GameUtil.drawFrame(g, menu.contentLeft, itemY, sprite, frame);
                        break;
                    }
                    case TYPE_MULTILINE_COMMENT:
                        // Indented 5 pixels, and 10 narrower in total, than the content.
                        clipX += 5;
                        clipWidth -= 10;
                        menu.drawLines(g, menu.getItemStrings(index), 2, item[4], 0, GameUtil.getColor(33), 0);
                        break;
                    case TYPE_ICON:
                    case TYPE_LINK:
                    case TYPE_LINK_WITH_DESCRIPTION:
                    case TYPE_CHECKBOX:
                    case TYPE_BUTTON_RIGHT: {
                        // The frame also narrows clipX and clipWidth and may move textY, so the
                        // label below lands inside it.
                        drawItemFrame(g, menu, type, item, selected);
                        int font;
                        int style;
                        int textColor;
                        int shadowColor;
                        // Colours depend on the enabled and selected states and on the type: links
                        // use style 1, right buttons use font 2 with no shadow, and disabled rows
                        // use colour 16, or 35 for right buttons.
                        if (enabled) {
                            if (selected) {
                                switch (type) {
                                    case TYPE_LINK:
                                        font = 0;
                                        style = 1;
                                        textColor = GameUtil.getColor(7);
                                        shadowColor = GameUtil.getColor(8);
                                        break;
                                    case TYPE_BUTTON_RIGHT:
                                        font = 2;
                                        style = 0;
                                        textColor = GameUtil.getColor(34);
                                        shadowColor = 0;
                                        break;
                                    default:
                                        font = 0;
                                        style = 0;
                                        textColor = GameUtil.getColor(19);
                                        shadowColor = GameUtil.getColor(20);
                                        break;
                                }
                            } else {
                                switch (type) {
                                    case TYPE_LINK:
                                        font = 0;
                                        style = 1;
                                        textColor = GameUtil.getColor(5);
                                        shadowColor = GameUtil.getColor(6);
                                        break;
                                    case TYPE_BUTTON_RIGHT:
                                        font = 2;
                                        style = 0;
                                        textColor = GameUtil.getColor(33);
                                        shadowColor = 0;
                                        break;
                                    default:
                                        font = 0;
                                        style = 0;
                                        textColor = GameUtil.getColor(16);
                                        shadowColor = 0;
                                        break;
                                }
                            }
                        } else {
                            switch (type) {
                                case TYPE_BUTTON_RIGHT:
                                    font = 2;
                                    style = 0;
                                    textColor = GameUtil.getColor(35);
                                    shadowColor = 0;
                                    break;
                                default:
                                    font = 0;
                                    style = 0;
                                    textColor = GameUtil.getColor(16);
                                    shadowColor = 0;
                                    break;
                            }
                        }
                        // selected is passed as the background flag, so only the focused label
                        // goes through the text cache.
                        menu.drawText(g, GameUtil.getString(item[3]), font, style, textColor, shadowColor, selected);
                        if (type == TYPE_LINK_WITH_DESCRIPTION && selected) {
                            // The description starts one line below the title, which drawItemFrame
                            // moved up for this case.
                            drawY = textY + GameUtil.getFontHeight(0);
                            menu.drawLines(g, menu.getItemStrings(index), 0, Graphics.VCENTER | Graphics.LEFT, 0, enabled ? GameUtil.getColor(19) : GameUtil.getColor(16), 0);
                        }
                        break;
                    }
                    case TYPE_LINK_WITH_ICON: {
                        drawItemFrame(g, menu, type, item, selected);
                        int textColor;
                        int shadowColor;
                        if (enabled) {
                            if (selected) {
                                textColor = GameUtil.getColor(19);
                                shadowColor = GameUtil.getColor(20);
                            } else {
                                textColor = GameUtil.getColor(16);
                                shadowColor = GameUtil.getColor(17);
                            }
                        } else {
                            textColor = GameUtil.getColor(16);
                            shadowColor = GameUtil.getColor(17);
                        }
                        // The icon is right-anchored at clipX plus its width, so it fills the
                        // row's start; the label then starts 4 pixels past it.
                        int textX = clipX;
                        int iconWidth;
                        if (item[5] > 0) {
                            int itemHeight = item[1];
                            int width = MenuConfig.getIcon(item[4]).getWidth();
                            g.drawImage(MenuConfig.getIcon(item[4]), clipX + width, drawY + (itemHeight >> 1) - 2, Graphics.VCENTER | Graphics.RIGHT);
                            width += 4;
                            iconWidth = width;
                        } else {
                            iconWidth = 0;
                        }
                        clipX = textX + iconWidth;
                        menu.drawText(g, GameUtil.getString(item[3]), 0, 1, textColor, shadowColor, selected);
                        break;
                    }
                    case TYPE_AD_BUTTON: {
                        int imageId = item[3];
                        int anchor = item[4];
                        if (AdScreen.getImage(imageId) != null) {
                            // The image is drawn at the middle of the content width at the row
                            // top, with anchor item[4].
                            g.drawImage(AdScreen.getImage(imageId), menu.contentLeft + (menu.contentWidth >> 1), itemY, anchor);
                        }
                        break;
                    }
                    case TYPE_EXPCHARLIST: {
                        textY = itemY;
                        // The percentage is taken from the maximum alone: value 30 and maximum 120
                        // give 25%, and the knob sits a quarter of contentWidth from contentLeft.
                        int percent = item[5] * 100 / item[4];
                        String label = String.valueOf(percent) + "%";
                        int textColor = GameUtil.getColor(selected ? 26 : 25);
                        int shadowColor = GameUtil.getColor(0);
                        menu.drawLinesAt(g, new String[]{label}, 0, textColor, shadowColor, textY);
                        drawY += GameUtil.getFontHeight(0);
                        int barHeight = Math.max(GameUtil.getSpriteHeight(172), GameUtil.getFontHeight(0));
                        g.setColor(GameUtil.getColor(23));
                        // A 2-pixel track at mid-height, 2-pixel ticks at both ends and a 4-pixel
                        // knob centred on the value.
                        g.fillRect(menu.contentLeft, drawY + barHeight / 2 - 1, menu.contentWidth, 2);
                        g.setColor(GameUtil.getColor(22));
                        g.fillRect(menu.contentLeft, drawY, 2, barHeight);
                        g.setColor(GameUtil.getColor(22));
                        g.fillRect(menu.contentRight - 2, drawY, 2, barHeight);
                        int knobX = menu.contentWidth * percent / 100;
                        g.setColor(GameUtil.getColor(24));
                        g.fillRect(menu.contentLeft + knobX - 2, drawY, 4, barHeight);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Rows that start below contentBottom are not visited.
            if ((itemY += height) > menu.contentBottom) {
                break;
            }
        }
        // Later drawing gets the whole screen back.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    public static void drawSoftKeys(Graphics g, Menu menu) {
        // Soft-key pictures sit 2 pixels in from the screen edges; styles 4, 5 and 6 put them at
        // the edges.
        int leftX = 2;
        int rightMargin = 2;
        switch (menu.layoutStyle) {
            case 5:
                // Style 5 draws row 0's lines as a title at y 8 in the title font, then falls
                // through to the shared key drawing.
                menu.drawLinesAt(g, menu.getItemStrings(0), GameUtil.getTitleFont(), GameUtil.getColor(12), GameUtil.getColor(13), 8);
                // fall through
            case 4:
            case 6:
                leftX = 0;
                rightMargin = 0;
                // fall through
            default:
                // Sprite 160 frames 6 and 5 are the down and up arrows on either side of the
                // centre; the key pictures use the frame given by each key kind.
                if (menu.canScrollDown) {
                    GameUtil.drawFrame(g, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight, 160, 6);
                }
                if (menu.canScrollUp) {
                    GameUtil.drawFrame(g, GameUtil.screenWidth / 2 - 2 - GameUtil.getSpriteWidth(160), GameUtil.screenHeight, 160, 5);
                }
                if (menu.leftKeyCommand != CMD_RIGHT_ITEM_CLEAR) {
                    GameUtil.drawFrame(g, leftX, GameUtil.screenHeight, 160, menu.leftKeyKind);
                }
                if (menu.rightKeyCommand != CMD_RIGHT_ITEM_CLEAR) {
                    GameUtil.drawFrame(g, GameUtil.screenWidth - GameUtil.getSpriteWidth(160) - rightMargin, GameUtil.screenHeight, 160, menu.rightKeyKind);
                }
                break;
            case 8:
                // Style 8 uses sprite 219 for arrows and keys, with frames 4 and 3 for the arrows,
                // but places them by the width of sprite 160.
                if (menu.canScrollDown) {
                    GameUtil.drawFrame(g, GameUtil.screenWidth / 2 + 2, GameUtil.screenHeight, 219, 4);
                }
                if (menu.canScrollUp) {
                    GameUtil.drawFrame(g, GameUtil.screenWidth / 2 - 2 - GameUtil.getSpriteWidth(160), GameUtil.screenHeight, 219, 3);
                }
                if (menu.leftKeyCommand != CMD_RIGHT_ITEM_CLEAR) {
                    GameUtil.drawFrame(g, 2, GameUtil.screenHeight, 219, menu.leftKeyKind);
                }
                if (menu.rightKeyCommand != CMD_RIGHT_ITEM_CLEAR) {
                    GameUtil.drawFrame(g, GameUtil.screenWidth - GameUtil.getSpriteWidth(160) - 2, GameUtil.screenHeight, 219, menu.rightKeyKind);
                    return;
                }
                break;
        }
    }

    /**
     * Draws the box behind an interactive row and narrows the shared clip fields so its text lands
     * inside the box.
     */
    private static void drawItemFrame(Graphics g, Menu menu, int type, int[] item, boolean selected) {
        switch (type) {
            case TYPE_CHECKBOX: {
                // The box starts 2 pixels below the row top and is 5 pixels shorter than it.
                drawY += 2;
                clipHeight -= 5;
                // The frame base picks one of four 3-by-3 frame sets, each row 16 frames apart:
                // selected and checked give (6 + 3) << 4 = 144, so the top corners are 144 and 146
                // and the bottom right is 178.
                int frame = ((selected ? 6 : 0) + (item[6] == 0 ? 0 : 3)) << 4;
                int frameW = GameUtil.getSpriteWidth(174);
                int frameH = GameUtil.getSpriteHeight(174);
                int x = menu.contentLeft + frameW;
                int right = menu.contentRight - frameW;
                do {
                    GameUtil.drawFrame(g, x, drawY, 174, frame + 1);
                    int dy = frameH;
                    do {
                        GameUtil.drawFrame(g, x, drawY + dy, 174, frame + 17);
                    } while ((dy += frameH) < clipHeight - frameH);
                    GameUtil.drawFrame(g, x, drawY + clipHeight - frameH, 174, frame + 33);
                } while ((x += frameW) < right);
                GameUtil.drawFrame(g, menu.contentLeft, drawY, 174, frame);
                GameUtil.drawFrame(g, right, drawY, 174, frame + 2);
                int dy = frameH;
                do {
                    GameUtil.drawFrame(g, menu.contentLeft, drawY + dy, 174, frame + 16);
                    GameUtil.drawFrame(g, right, drawY + dy, 174, frame + 18);
                } while ((dy += frameH) < clipHeight - frameH);
                GameUtil.drawFrame(g, menu.contentLeft, drawY + clipHeight - frameH, 174, frame + 32);
                GameUtil.drawFrame(g, right, drawY + clipHeight - frameH, 174, frame + 34);
                // The text starts 5 pixels inside the left edge frames and is 10 pixels plus two
                // edge widths narrower.
                clipX += frameW + 5;
                clipWidth -= 10 + (frameW << 1);
                return;
            }
            case TYPE_BUTTON_RIGHT: {
                // The focused button gets a filled highlight and a star that blinks as bit 10 of
                // HG.clock flips.
                if (selected) {
                    g.setColor(GameUtil.getColor(36));
                    g.fillRect(clipX, drawY + 2, clipWidth, clipHeight - 4);
                    // blinking marker
                    if ((HG.clock >> 10 & 1) == 0) {
                        g.setColor(GameUtil.getColor(34));
                        g.setFont(GameUtil.getFont(2));
                        g.drawChar('*', clipX + 5, textY - GameUtil.getFontHeight(2) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The text is shifted past the star's width plus 5 on every button, focused or
                // not, so the labels line up.
                int markWidth = GameUtil.getFont(2).charWidth('*') + 5;
                clipX += markWidth;
                clipWidth -= markWidth;
                return;
            }
            default: {
                drawY += 2;
                clipHeight -= 5;
                // Focused rows use fill sprite 173 and border 171, others 172 and 170; the right
                // border uses frames 512, 528 and 544.
                int fillSprite = selected ? 173 : 172;
                int borderSprite = selected ? 171 : 170;
                int borderW = GameUtil.getFrameWidth(170, 0);
                int x = menu.contentLeft + borderW;
                int right = menu.contentRight - borderW;
                int fillW = GameUtil.getFrameWidth(fillSprite, 0);
                int fillH = GameUtil.getFrameHeight(fillSprite, 0);
                int clipXSaved = g.getClipX();
                int clipYSaved = g.getClipY();
                int clipWidthSaved = g.getClipWidth();
                int clipHeightSaved = g.getClipHeight();
                // clipRect intersects with the current clip, so the tiled fill stays between the
                // borders; the saved clip is restored right after.
                g.clipRect(x, 0, right - x, GameUtil.screenHeight);
                do {
                    GameUtil.drawFrame(g, x, drawY, fillSprite, 0);
                    int dy = fillH;
                    do {
                        GameUtil.drawFrame(g, x, drawY + dy, fillSprite, 16);
                    } while ((dy += fillH) < clipHeight - fillH);
                    GameUtil.drawFrame(g, x, drawY + clipHeight - fillH, fillSprite, 32);
                } while ((x += fillW) < right);
                g.setClip(clipXSaved, clipYSaved, clipWidthSaved, clipHeightSaved);
                GameUtil.drawFrame(g, menu.contentLeft, drawY, borderSprite, 0);
                GameUtil.drawFrame(g, right, drawY, borderSprite, 512);
                int dy = fillH;
                do {
                    GameUtil.drawFrame(g, menu.contentLeft, drawY + dy, borderSprite, 16);
                    GameUtil.drawFrame(g, right, drawY + dy, borderSprite, 528);
                } while ((dy += fillH) < clipHeight - fillH);
                GameUtil.drawFrame(g, menu.contentLeft, drawY + clipHeight - fillH, borderSprite, 32);
                GameUtil.drawFrame(g, right, drawY + clipHeight - fillH, borderSprite, 544);
                clipX += borderW + 5;
                clipWidth -= 10 + (borderW << 1);
                // the title stays in the upper part when the description is shown
                if (type == TYPE_LINK_WITH_DESCRIPTION && selected) {
                    // Keeps the title centred in the base-height part while the description shows
                    // below: with a 20-pixel sprite and a 14-pixel font, (20 + 6 - 2 + 5) / 2 =
                    // 14, so textY is drawY + 14.
                    textY = drawY + (Math.max(GameUtil.getSpriteHeight(172), GameUtil.getFontHeight(0) + 1) + 6 - 2 + 5) / 2;
                }
                return;
            }
        }
    }

    /**
     * Option bytes used when none are saved: index 1 and index 6 start at 1, the rest of the 10 at
     * 0.
     */
    public static byte[] defaultOptions() {
        byte[] options = new byte[10];
        options[1] = 1;
        options[2] = 0;
        options[0] = 0;
        options[6] = 1;
        return options;
    }
}
