/*
 * Test helper: runs the packaged MIDlet, target/jms-snow.jar, in MicroEmulator without a window
 * (one per test JVM), presses its soft keys and keys as the emulator does, and reads its state.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

class Phone {

    static {
        Headless.main(new String[] {"--device", "standin.PhoneDevice", "--impl", "standin.SmsNetwork", "target/jms-snow.jar"});
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses the soft key of the current screen's command with that label. */
    static void press(String label) throws InterruptedException {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            CommandUI command = (CommandUI) commands.elementAt(i);
            if (command.getCommand().getLabel().equals(label)) {
                display().commandAction(command.getCommand(), current());
                settle();
                return;
            }
        }
        fail("no command " + label + " on " + current());
    }

    /** Send JMS uploads on a thread of its own; this waits until its form is shown. */
    static void sendJms() throws Exception {
        press("Send JMS");
        waitFor(() -> current() instanceof Form);
    }

    /** Exit, then Start in the emulator's launcher: a new instance on the same record stores. */
    static void restart() throws Exception {
        press("Exit");
        press("Start");
        waitForSnowScreen();
    }

    static void waitForSnowScreen() throws Exception {
        waitFor(() -> current() != null && current().getClass().getName().equals("SnowScreen"));
    }

    /** Change Photo, Capture Photo, then that key on the viewfinder; the camera sees stubs/camera.png. */
    static void capture(int keyCode) throws Exception {
        System.setProperty("camera.picture", "stubs/camera.png");
        press("Change Photo");
        choose(0);
        display().keyPressed(keyCode);
        settle();
    }

    /** Picks an entry of the current List, as the fire key does. */
    static void choose(int index) throws InterruptedException {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** Keys those digits on the phone's keypad, as the emulator's window does. */
    static void keyIn(String digits) throws Exception {
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int i = 0; i < digits.length(); i++) {
            for (Object button : DeviceFactory.getDevice().getButtons()) {
                if (((J2SEButton) button).getKeyCode() == digits.charAt(i)) {
                    keypad.buttonPressed((J2SEButton) button, '\0');
                    keypad.buttonReleased((J2SEButton) button, '\0');
                }
            }
        }
        settle();
    }

    /** Waits until the display has handled what is queued, such as a change of screen. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    static void type(int item, String text) {
        ((TextField) ((Form) current()).get(item)).setString(text);
    }

    /** The texts of the current Form, one per line. */
    static String text() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            text.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel()).append('\n');
        }
        return text.toString();
    }

    /** A field of the MIDlet or of its current screen, or a static field of one of its classes. */
    static Object field(String className, String name) throws Exception {
        Class type = midlet().getClass().getClassLoader().loadClass(className);
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(type.isInstance(midlet()) ? midlet() : current());
    }

    static int snow(String name) throws Exception {
        return ((Integer) field("SnowScreen", name)).intValue();
    }

    static int backgroundPixel() throws Exception {
        int[] pixel = new int[1];
        ((Image) field("SnowScreen", "background")).getRGB(pixel, 0, 1, 10, 10, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call().booleanValue();) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
