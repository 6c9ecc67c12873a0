import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.JmsServer;

public class SendIT {

    @Before
    public void withACapturedPhoto() throws Exception {
        Phone.waitForSnowScreen();
        Phone.capture(Canvas.KEY_NUM5);
        Phone.waitForSnowScreen();
    }

    @Test
    public void sendJmsUploadsThePhotoAndSendSmsTextsItsLink() throws Exception {
        File folder = Files.createTempDirectory("www").toFile();
        File outbox = new File(folder, "outbox.txt");
        // SmsNetwork reads this property when it sends, so the outbox file is where the message
        // appears.
        System.setProperty("sms.outbox", outbox.getPath());
        // The proxy properties send the MIDlet's HTTP to the local JmsServer, so its URLs stay
        // unchanged.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + JmsServer.start(folder, 0).getAddress().getPort());
        Phone.press("Edit Parameters");
        // The '#', '=', space and ü in the name check that it is URL-encoded on upload and decoded
        // as UTF-8 into the fields file.
        Phone.type(0, "Snow #1 = \u00fc");
        Phone.press("Ok");
        Phone.sendJms();
        assertTrue(Phone.text().startsWith("Upload ... \nOK\r\n\n"));
        // jmsId names the .jpg and .txt files the server stored, so the sent bytes can be compared
        // with photoData.
        String jms = (String) Phone.field("JMS_Snow", "jmsId");
        assertArrayEquals((byte[]) Phone.field("JMS_Snow", "photoData"),
                Files.readAllBytes(new File(folder, jms + ".jpg").toPath()));
        String fields = new String(Files.readAllBytes(new File(folder, jms + ".txt").toPath()), "UTF-8");
        // Only the fields' start and end are checked. The phone field begins with MicroEmulator,
        // and the rest of it is not checked.
        assertTrue(fields, fields.startsWith("jms=" + jms + "\nref=web\nti=1\nphone=MicroEmulator")
                && fields.endsWith("\nname=Snow #1 = \u00fc\nps1=www.snowscene.example\nps2=1\nps3=3\nps4=0\np1=1\np2=1\n"));

        // Sending before a number is keyed must report the phone-number problem.
        Phone.press("Send SMS");
        assertTrue(Phone.text().contains("EXCEPTION: There was a problem with the phone number."));
        // keyIn goes through PhoneDevice's input method, which lets digits into the PHONENUMBER
        // field.
        Phone.keyIn("5551234");
        Phone.press("Send SMS");
        assertTrue(Phone.text().endsWith("Sent text message!\n\n"));
        // The outbox line holds the address, a tab, the text and a newline.
        assertEquals("sms://5551234\tDownload this JMS (java message): "
                + "http://www.frostline-mobile.example/jms/04/jms" + jms + ".html\n",
                new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        Phone.press("Back");
    }

    @Test
    public void sendJmsKeepsTheScreenWhileTheServerAnswersAndSaysErrorWhenItRejects() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler waits up to 5 seconds on the latch before answering 500, so the upload stays
        // pending meanwhile.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        Phone.press("Send JMS");
        // The upload is still waiting on the server, yet the snow screen stays current, so the
        // display is not blocked.
        assertEquals("SnowScreen", Phone.current().getClass().getName());
        // Releasing the latch lets the server answer 500, after which the result form shows ERROR.
        answer.countDown();
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals("Upload ... \nERROR\r\n\n", Phone.text());
        Phone.press("Back");
    }
}
