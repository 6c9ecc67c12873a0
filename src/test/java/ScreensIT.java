/*
 * Checks the screens reached from the snow screen's commands: the parameter form, Info, Download
 * and Exit. It reads JMS_Snow and SnowScreen fields through Phone and restarts to show that edited
 * parameters are kept. Download's request to open a page is caught through MicroEmulator's Message
 * listeners.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class ScreensIT {

    @Before
    public void onTheSnowScreen() throws Exception {
        Phone.waitForSnowScreen();
    }

    @Test
    public void editedParametersApplyAtOnceAndComeBackAfterARestart() throws Exception {
        Phone.press("Edit Parameters");
        assertEquals("JMS Snow", ((TextField) ((Form) Phone.current()).get(0)).getString());
        Phone.type(0, "Winter");
        // Item 1 is the scrolling text, which is emptied here, so scrollText must come back as "".
        Phone.type(1, "");
        int[] picks = {2, 4, 2, 2, 2}; // speed 3, Green, Bottom, snow speed 3, 200 flakes
        // The five ChoiceGroups follow the two TextFields, at items 2 to 6.
        for (int i = 0; i < picks.length; i++) {
            ((ChoiceGroup) ((Form) Phone.current()).get(2 + i)).setSelectedIndex(picks[i], true);
        }
        Phone.press("Ok");
        // The checks run once right after Ok and once after a restart. The second restart only
        // leaves a fresh instance for the next test.
        for (int start = 0; start < 2; start++) {
            assertEquals("SnowScreen", Phone.current().getClass().getName());
            assertEquals("Winter", Phone.current().getTitle());
            assertEquals("", Phone.field("JMS_Snow", "scrollText"));
            // Speed 3, chosen above, is held as textSpeed 4.
            assertEquals(4, Phone.snow("textSpeed"));
            assertEquals(0x00FF00, Phone.snow("textColor"));
            // Bottom placement is checked only as textY lying below half the screen height.
            assertTrue(Phone.snow("textY") > Phone.snow("screenHeight") / 2);
            assertEquals(3, Phone.snow("snowSpeed"));
            assertEquals(200, Phone.snow("snowCount"));
            Phone.restart();
        }
    }

    @Test
    public void infoShowsItsTextsAndBackReturns() throws Exception {
        Phone.press("Info");
        assertEquals("Info", Phone.current().getTitle());
        assertTrue(Phone.text().startsWith("Powered by Frostline Media\nwww.frostline.example\n"));
        Phone.press("Back");
        assertEquals("SnowScreen", Phone.current().getClass().getName());
    }

    @Test
    public void downloadAsksThePhoneToOpenTheWapPage() throws Exception {
        final StringBuffer asked = new StringBuffer();
        // The listener collects every message text. The URL is polled for, not checked once, so it
        // may arrive after Ok returns.
        Message.addListener((level, title, text, throwable) -> asked.append(text));
        Phone.press("Download");
        assertEquals("Download", Phone.current().getTitle());
        Phone.press("Ok");
        Phone.waitFor(() -> asked.toString().endsWith("http://www.frostline-mobile.example/wap.php?id=jms04&ref=web"));
        Phone.press("Back");
        assertEquals("SnowScreen", Phone.current().getClass().getName());
    }

    @Test
    public void exitEndsTheMidletAndItsAnimation() throws Exception {
        // The thread is read while SnowScreen is current, because Phone.field takes a non-MIDlet
        // field from the current screen, and after Exit that is the launcher.
        Thread animation = (Thread) Phone.field("SnowScreen", "thread");
        assertTrue(animation.isAlive());
        Phone.press("Exit");
        assertEquals("Launcher", Phone.current().getTitle());
        // Joining for up to a second gives the thread time to see the exit.
        animation.join(1000);
        assertFalse(animation.isAlive());
        // Start launches a new instance, so the next test finds the snow screen.
        Phone.press("Start");
    }
}
