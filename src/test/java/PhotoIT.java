import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JmsServer;

public class PhotoIT {

    /**
     * These are the 0xRRGGBB colours that the default photo and stubs/camera.png show at the one
     * pixel Phone.backgroundPixel samples.
     */
    static final int DEFAULT_PHOTO = 0x1a2a5a, CAMERA_PICTURE = 0x2e6b3a;
    /**
     * This is the base URL of the local JmsServer. It ends in a slash, so a file name can be
     * appended directly.
     */
    static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        // small.png is the camera's own picture, so loading it gives CAMERA_PICTURE. big.png is
        // 40961 zero bytes, which the MIDlet flags as imageTooBig below. page.html is reachable
        // but is not an image.
        File folder = Files.createTempDirectory("www").toFile();
        Files.copy(new File("stubs/camera.png").toPath(), new File(folder, "small.png").toPath());
        Files.write(new File(folder, "big.png").toPath(), new byte[40961]);
        Files.write(new File(folder, "page.html").toPath(), "<html>not a photo</html>".getBytes());
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        server = "http://localhost:" + JmsServer.start(folder, 0).getAddress().getPort() + "/";
    }

    @Before
    public void onTheSnowScreen() throws Exception {
        Phone.waitForSnowScreen();
    }

    static void assertBackground(int color) throws Exception {
        int pixel = Phone.backgroundPixel();
        // Each 8-bit channel may differ by 3. For example, at shift 16 CAMERA_PICTURE gives 0x2e,
        // so a red byte of 0x30 still passes.
        for (int shift = 0; shift < 24; shift += 8) { // a JPEG may be off by a little
            assertEquals(color >> shift & 0xFF, pixel >> shift & 0xFF, 3);
        }
    }

    /** The camera's picture is the background, with that photo status, and again after a restart. */
    static void assertNewBackgroundIsKept(int photoStatus) throws Exception {
        // As passed by the tests, photoStatus is 1 after a capture and 2 after a load by URL.
        assertEquals(photoStatus, Phone.field("JMS_Snow", "photoStatus"));
        assertBackground(CAMERA_PICTURE);
        // The restart shows the photo was stored in the record stores and read back by the new
        // instance.
        Phone.restart();
        assertBackground(CAMERA_PICTURE);
    }

    @Test
    public void capturedPhotoBecomesTheBackgroundAndIsKept() throws Exception {
        // KEY_NUM5 is a digit key, so the viewfinder captures at once.
        Phone.capture(Canvas.KEY_NUM5);
        Phone.waitForSnowScreen();
        assertNewBackgroundIsKept(1);
    }

    @Test
    public void onlyFireOrADigitCapturesAndDefaultPhotoComesBack() throws Exception {
        // Star is neither fire nor a digit, so the viewfinder must stay open.
        Phone.capture(Canvas.KEY_STAR);
        assertEquals("CaptureScreen", Phone.current().getClass().getName());
        // getKeyCode turns the FIRE game action into this device's key code, so the test does not
        // hard-code one.
        Phone.display().keyPressed(((Canvas) Phone.current()).getKeyCode(Canvas.FIRE));
        Phone.waitForSnowScreen();
        assertBackground(CAMERA_PICTURE);
        Phone.press("Change Photo");
        Phone.choose(2); // Use Default Photo
        // Choosing the default photo changes the background at once and sets photoStatus back to
        // 0.
        assertBackground(DEFAULT_PHOTO);
        assertEquals(0, Phone.field("JMS_Snow", "photoStatus"));
        Phone.restart();
        assertBackground(DEFAULT_PHOTO);
    }

    @Test
    public void withoutACameraCaptureShowsTheAlert() throws Exception {
        System.clearProperty("camera.picture");
        Phone.press("Change Photo");
        Phone.choose(0);
        assertTrue(((Alert) Phone.current()).getString().startsWith("Sorry your phone does not support the camera capture"));
        // This puts the canvas back directly, so the next test's wait for SnowScreen can pass.
        Phone.display().setCurrent((Canvas) Phone.field("JMS_Snow", "canvas"));
    }

    /**
     * Entry 1 of Change Photo opens a form whose item 0 is the URL. Ok starts the load, then this
     * waits until state leaves 1, the value it holds while loading.
     */
    static void load(String url) throws Exception {
        Phone.press("Change Photo");
        Phone.choose(1);
        Phone.type(0, url);
        Phone.press("Ok");
        Phone.waitFor(() -> Phone.snow("state") != 1);
    }

    @Test
    public void loadedPhotoBecomesTheBackgroundAndIsKept() throws Exception {
        load(server + "small.png");
        assertEquals(0, Phone.snow("state"));
        assertNewBackgroundIsKept(2);
    }

    @Test
    public void tooBigUnreachableOrNotAPhotoGivesLoadError() throws Exception {
        // big.png gives state 2 with imageTooBig set. The state goes back to 0 on its own, and the
        // default background stays.
        load(server + "big.png");
        assertEquals(2, Phone.snow("state"));
        assertTrue((Boolean) Phone.field("SnowScreen", "imageTooBig"));
        Phone.waitFor(() -> Phone.snow("state") == 0);
        assertBackground(DEFAULT_PHOTO);
        Object background = Phone.field("SnowScreen", "background");
        Object photo = Phone.field("JMS_Snow", "photoData");
        // Nothing answers on localhost port 1, and page.html is not an image. Both give state 2
        // without imageTooBig, and assertSame shows the background and photoData objects are left
        // as they were.
        for (String url : new String[] {"http://localhost:1/small.png", server + "page.html"}) {
            load(url);
            assertEquals(2, Phone.snow("state"));
            assertFalse((Boolean) Phone.field("SnowScreen", "imageTooBig"));
            assertSame(background, Phone.field("SnowScreen", "background"));
            assertSame(photo, Phone.field("JMS_Snow", "photoData"));
            Phone.waitFor(() -> Phone.snow("state") == 0);
        }
    }

    @Test
    public void backKeysReturn() throws Exception {
        Phone.press("Change Photo");
        Phone.choose(1);
        // Back on the URL form returns to the Change Photo list, and entry 3 of that list returns
        // to the snow screen.
        Phone.press("Back");
        assertEquals("Change Photo", Phone.current().getTitle());
        Phone.choose(3);
        assertEquals("SnowScreen", Phone.current().getClass().getName());
    }
}
