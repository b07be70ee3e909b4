package game;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.HG;

/** Test helper: MicroEmulator's default device without a window, the JAD's properties and a record store in memory. */
public class Phone implements MicroEmulator, EmulatorContext {

    /**
     * There is one instance per JVM. Loading this class also makes the HG MIDlet, so every test
     * shares one game.
     */
    static final Phone PHONE = new Phone();
    /** The tests' own port for the ad server stand-in, beside a game started on the JAD's 8088. */
    static final int PORT = 18088;
    /**
     * The records live in memory for the whole JVM, so a slot written by one test is seen by the
     * next. Tests that need an empty slot clear it first.
     */
    final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
    final Hashtable properties = new Hashtable();
    final Vector requests = new Vector();
    private static boolean started;
    private static Process server;
    /**
     * Counts notifyDestroyed calls. The MIDlet itself keeps running.
     */
    int destroyed;

    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    private Phone() {
        try {
            DeviceFactory.setDevice(DeviceImpl.create(this, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
                    J2SEDevice.class));
            BufferedReader jad = new BufferedReader(new FileReader("hg.jad"));
            String line;
            while ((line = jad.readLine()) != null) {
                // Each "Name: value" line is split at its first colon. Lines with no colon, or
                // with the colon first, are skipped.
                int colon = line.indexOf(':');
                if (colon > 0) {
                    properties.put(line.substring(0, colon).trim(),
                            line.substring(colon + 1).trim().replace(":8088/", ":" + PORT + "/"));
                }
            }
            jad.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        records.init(this);
        // server is static, so the hook kills the Python process the last test left running and it
        // does not outlive the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (server != null) {
                    server.destroy();
                }
            }
        });
        MIDletBridge.setMicroEmulator(this);
        new HG();
        // made once here: two threads asking first would each make a display of their own
        Display.getDisplay(HG.instance);
        // Fixed at 176×208. ScreenTest measures its growth to 240 wide from this width.
        GameUtil.screenWidth = 176;
        GameUtil.screenHeight = 208;
    }

    /**
     * Starts the ad server stand-in and the MIDlet on a thread of its own, as the emulator does, then goes through the
     * ad prompt and the sound prompt (sound off) to the main menu as a player would.
     */
    static synchronized void start() throws Exception {
        // Runs once per JVM. Later tests find the game wherever the previous test left it.
        if (started) {
            return;
        }
        server();
        boot();
        // Allows at most 101 presses before giving up, about 30 s at 300 ms per press.
        for (int tries = 0; AdScreen.mode != 4; tries++) {
            if (tries > 100) {
                throw new IllegalStateException("no ad received");
            }
            press(-5);
        }
        press(-5);
        HG.handleCommand(19, 0);
    }

    /** Starts the MIDlet on a thread of its own, as the emulator does. */
    static void boot() {
        // Set here rather than in start, so a test that boots the game itself also keeps start
        // from booting it again.
        started = true;
        Thread game = new Thread() {
            public void run() {
                try {
                    MIDletBridge.getMIDletAccess(HG.instance).startApp();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // A daemon thread, so the JVM can end while the game is still running.
        game.setDaemon(true);
        game.start();
    }

    /** (Re)starts the ad server stand-in on the tests' port with these options; "stop" only stops it. */
    static void server(String... options) throws Exception {
        // waitFor frees the port before the new process binds it.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        if (options.length == 1 && options[0].equals("stop")) {
            return;
        }
        Vector command = new Vector();
        command.addElement("python3");
        command.addElement("stubs/adserver.py");
        command.addElement(String.valueOf(PORT));
        for (int i = 0; i < options.length; i++) {
            command.addElement(options[i]);
        }
        String[] args = new String[command.size()];
        command.copyInto(args);
        server = new ProcessBuilder(args).start();
        // Polls for up to about 5 s (50 × 100 ms) until the port accepts a connection.
        for (int tries = 0; tries < 50; tries++) {
            try {
                new java.net.Socket("127.0.0.1", PORT).close();
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /** A private field, opened for the test to read or set. */
    static Field field(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The /mt screen of the menu on top, or -1 without one. */
    static int menuOnTop() throws Exception {
        Menu menu = HG.topScreen();
        Field screen = field(Menu.class, "currentScreen");
        return menu == null ? -1 : screen.getInt(menu);
    }

    /** Presses and releases a key on the game's canvas, on the thread that runs the game, as the emulator does. */
    static void press(int key) throws InterruptedException {
        // callSerially does not wait. The 150 ms sleeps give the game's thread time to handle each
        // event before the next one.
        send(key, true);
        Thread.sleep(150);
        send(key, false);
        Thread.sleep(150);
    }

    static void send(final int key, final boolean down) {
        Display.getDisplay(HG.instance).callSerially(new Runnable() {
            public void run() {
                HG.handleKey(key, down);
            }
        });
    }

    /** The pixels of a screen-sized image once the painter has drawn on it, on the thread that runs the game. */
    static int[] pixels(final Consumer<Graphics> painter) throws InterruptedException {
        final Image screen = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
        final int[] pixels = new int[GameUtil.screenWidth * GameUtil.screenHeight];
        // Blocks the caller until the painter has run and the pixels are read on the game's
        // thread.
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(HG.instance).callSerially(new Runnable() {
            public void run() {
                painter.accept(screen.getGraphics());
                screen.getRGB(pixels, 0, GameUtil.screenWidth, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                done.countDown();
            }
        });
        done.await();
        return pixels;
    }

    /** Starts a new game (1: the tutorial) as the main menu's item does, and waits until it is loaded. */
    static void newGame(int tutorial) throws InterruptedException {
        Menu.processCommand(4, tutorial);
        awaitLoader();
    }

    /** Waits for the loader threads that the game started. */
    static void awaitLoader() throws InterruptedException {
        // Eight spare slots cover threads started between activeCount and enumerate, which drops
        // any that do not fit. A loader started after the enumerate is not waited for.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads); --i >= 0;) {
            if (threads[i] instanceof LoadThread) {
                threads[i].join();
            }
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return (String) properties.get(key);
    }

    public InputStream getResourceAsStream(String name) {
        return HG.class.getResourceAsStream(name);
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed++;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    /**
     * 1 is MIDP's "allowed", so every permission is granted without a prompt.
     */
    public int checkPermission(String permission) {
        return 1;
    }

    /**
     * The URL is kept for tests to inspect. Returning false tells the MIDlet it need not exit
     * before the request.
     */
    public boolean platformRequest(String url) {
        requests.addElement(url);
        return false;
    }
}
