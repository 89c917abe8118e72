package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in MicroEmulator's headless host inside the test JVM, as its Headless main
 * does: the MIDlet's classes are loaded and rewritten by the emulator's MIDlet class loader,
 * so Class.getResourceAsStream finds the game's resources. Those classes are not the test's
 * own copies: reach their members with field/intField/staticField.
 * RMS is kept in memory for the whole JVM, so a second start reads what the first wrote;
 * clearRms() forgets it.
 */
public final class MidletHarness {

    public static final String GAME = "com.ixtatec.launcher.MainMidlet";
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    /**
     * Not final: clearRms replaces it, and each start hands the current one to the emulator.
     */
    private static MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private static final List<String> errors = new ArrayList<String>();

    static {
        // Set before any AWT class loads, since headless mode is read only once.
        System.setProperty("java.awt.headless", "true");
        // The emulator warns once for every class newer than Java 1.4: leave those lines out.
        final StdOutAppender out = new StdOutAppender();
        Logger.removeAllAppenders();
        // Drops only the class-loading warnings and passes every other event to stdout.
        Logger.addAppender(event -> {
            String text = event.getMessage();
            if (text == null || !text.startsWith("Loading MIDlet class")) {
                out.append(event);
            }
        });
        // Errors are kept so a failed start can report them.
        Message.addListener((level, title, text, throwable) -> {
            if (level == Message.ERROR) {
                synchronized (errors) {
                    errors.add(title + ": " + text + (throwable == null ? "" : " (" + throwable + ")"));
                }
            }
        });
    }

    private final DisplayComponent screen = new NoUiDisplayComponent();
    private MIDlet midlet;

    private MidletHarness() {
    }

    /** Starts the game. */
    public static MidletHarness start() throws Exception {
        return start(GAME, new LinkedHashMap<String, String>());
    }

    /** Starts it with extra application properties, as a .jad would give them. */
    public static MidletHarness start(String midletClass, Map<String, String> appProperties) throws Exception {
        Map<String, String> jad = new LinkedHashMap<String, String>();
        // The MIDlet-1 format is name, icon, class; the icon is left empty.
        jad.put("MIDlet-1", "Street Racing, , " + midletClass);
        jad.put("MIDlet-Name", "Street Racing");
        jad.put("MIDlet-Vendor", "ixtatec");
        jad.put("MIDlet-Version", "1.0.0");
        jad.put("MicroEdition-Profile", "MIDP-2.0");
        jad.put("MicroEdition-Configuration", "CLDC-1.1");
        // Added last, so a given property replaces a default with the same key.
        jad.putAll(appProperties);
        File jadFile = File.createTempFile("harness", ".jad");
        jadFile.deleteOnExit();
        Writer w = new OutputStreamWriter(new FileOutputStream(jadFile), "UTF-8");
        try {
            for (Map.Entry<String, String> e : jad.entrySet()) {
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
        } finally {
            w.close();
        }
        synchronized (errors) {
            // Cleared so a failed start reports only its own errors.
            errors.clear();
        }

        MidletHarness h = new MidletHarness();
        Common common = new Common(h.context());
        common.setRecordStoreManager(rms);
        List<String> params = new ArrayList<String>();
        // A resizable device set to 240 x 320.
        params.add("--resizableDevice");
        params.add(String.valueOf(WIDTH));
        params.add(String.valueOf(HEIGHT));
        params.add(midletClass);
        params.add("--propertiesjad");
        params.add(jadFile.getPath());
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        common.initParams(params, device, J2SEDevice.class);
        common.initMIDlet(true);

        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // No current MIDlet, or one of another class, means the start failed.
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            synchronized (errors) {
                throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + errors);
            }
        }
        h.midlet = m;
        // Lets the events queued during startup run before returning.
        h.flush();
        return h;
    }

    /** Forgets every record store. */
    public static void clearRms() {
        rms = new MemoryRecordStoreManager();
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The emulator's class loader that holds the MIDlet's classes. */
    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    /** A class of the MIDlet, as the MIDlet sees it. */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader());
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Key events take the path the emulator's keyboard takes: onto the display's event queue. */
    public void keyPressed(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses and releases the key, and waits until both events are handled. */
    public void key(int keyCode) throws InterruptedException {
        // Flushing between the press and the release makes the game handle the press before the
        // release arrives.
        keyPressed(keyCode);
        flush();
        keyReleased(keyCode);
        flush();
    }

    /** Waits until the event queue has handled everything sent to it before. */
    public void flush() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it, so the latch opens once those have
        // been handled.
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("event queue did not drain");
        }
    }

    /** Polls the condition every 20 ms until it holds or the time is up; returns whether it held. */
    public static boolean waitUntil(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the clock, so a zero timeout still checks it once.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** A copy of the screen as last painted, or null before the first paint. */
    public BufferedImage screenshot() {
        MutableImage img = screen.getDisplayImage();
        if (img == null) {
            return null;
        }
        java.awt.Image awt = ((J2SEMutableImage) img).getImage();
        // TYPE_INT_RGB drops alpha; callers still mask getRGB with 0xffffff.
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(awt, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** Destroys the MIDlet and waits (up to 10 s) for its threads to end. */
    public void stop() throws Exception {
        MIDletAccess access = null;
        // A MIDlet already destroyed has no context, and destroyApp is skipped.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            access = MIDletBridge.getMIDletAccess(midlet);
        }
        if (access != null) {
            access.destroyApp(true);
        }
        Common.dispose();
        MIDletBridge.clear();
        // The wait's result is ignored: stop returns after 10 s even if threads still run.
        waitUntil(10000, () -> !MIDletThread.hasRunningThreads(null));
    }

    /** The value of a field, declared by the object's class or a superclass, private or not. */
    public static Object field(Object obj, String name) throws Exception {
        return find(obj.getClass(), name).get(obj);
    }

    public static int intField(Object obj, String name) throws Exception {
        // Goes through Number, so byte, short, int and long fields all read as int.
        return ((Number) field(obj, name)).intValue();
    }

    /** The value of a static field of a MIDlet class. */
    public Object staticField(String className, String name) throws Exception {
        return find(gameClass(className), name).get(null);
    }

    private static Field find(Class<?> c, String name) throws NoSuchFieldException {
        // Walks from the class upward, so a field shadowed in a subclass gives the subclass's one.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    private DisplayAccess display() {
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            throw new IllegalStateException("MIDlet is destroyed");
        }
        DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (da == null) {
            throw new IllegalStateException("MIDlet has no display");
        }
        return da;
    }

    private EmulatorContext context() {
        return new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Loaded through the current MIDlet's class, so its loader finds the game's
                // resources.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Requests to open a URL are turned down.
                return false;
            }
        };
    }
}
