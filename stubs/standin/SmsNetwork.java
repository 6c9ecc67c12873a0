/*
 * Stand-in SMS network for MicroEmulator, whose "sms" connections open to null. Plugged in with
 * "--impl standin.SmsNetwork", it answers sms://<number>: a text message sent there is appended,
 * with its number, to the outbox file named by the system property sms.outbox, and printed.
 * Without that setting there is no network: send throws IOException.
 */
package standin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        if (!name.matches("sms://\\+?[0-9]+")) {
            throw new IllegalArgumentException("No phone number in " + name);
        }
        return new Outgoing(name);
    }

    static class Outgoing implements MessageConnection {

        private final String address;

        Outgoing(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        /**
         * type is ignored and a text message always comes back, whereas WMA gives a BinaryMessage
         * for the binary type.
         */
        public Message newMessage(String type, String address) {
            return new Text(address);
        }

        public void send(Message message) throws IOException {
            String outbox = System.getProperty("sms.outbox");
            if (outbox == null) {
                throw new IOException("No SMS network");
            }
            String line = message.getAddress() + "\t" + ((TextMessage) message).getPayloadText() + "\n";
            Writer writer = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
            try {
                writer.write(line);
            } finally {
                writer.close();
            }
            System.out.print("SMS sent: " + line);
        }

        /**
         * This is always 1 here, whereas WMA counts the segments the message actually needs.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("This stand-in only sends");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }

    static class Text implements TextMessage {

        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
