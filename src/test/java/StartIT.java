/*
 * Checks the first start: the snow screen with the settings held in resources, pausing and
 * resuming the animation through MicroEmulator's MIDletAccess, and the message shown when no photo
 * has been taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartIT {

    @Test
    public void startsOnTheSnowScreenWithTheResourcesSettings() throws Exception {
        // Phone's first use starts the emulator, which may not have set a screen yet.
        Phone.waitFor(() -> Phone.current() != null);
        assertEquals("SnowScreen", Phone.current().getClass().getName());
        assertEquals("JMS Snow", Phone.current().getTitle());
        assertEquals("www.snowscene.example", Phone.field("JMS_Snow", "scrollText"));
        assertEquals(0xFFFF00, Phone.snow("textColor")); // /ps3 holds 3: yellow
        assertEquals(2, Phone.snow("textSpeed")); // /ps2 holds 1
        assertEquals(150, Phone.snow("snowCount"));
        assertEquals(0x1a2a5a, Phone.backgroundPixel()); // the default photo /b
    }

    @Test
    public void pauseStopsTheAnimationAndStartResumesIt() throws Exception {
        Phone.waitFor(() -> Phone.current() != null);
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess();
        access.pauseApp();
        // The 200 ms pause lets a frame already running finish, so two reads of textX taken 200 ms
        // apart must match.
        Thread.sleep(200);
        int x = Phone.snow("textX");
        Thread.sleep(200);
        assertEquals(x, Phone.snow("textX"));
        access.startApp();
        Thread.sleep(200);
        // Within 200 ms of startApp, textX must have moved, which shows the scrolling restarted.
        assertNotEquals(x, Phone.snow("textX"));
    }

    @Test
    public void sendJmsWithoutAPhotoAsksForOne() throws Exception {
        Phone.waitForSnowScreen();
        Phone.sendJms();
        // This test expects that no photo was captured or loaded earlier in this JVM.
        assertEquals("Please capture or load a photo before to send a JMS\n", Phone.text());
        Phone.press("Back");
    }
}
