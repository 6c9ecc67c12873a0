/*
 * Stand-in for the maker's JMS server, which can't be had here: a small HTTP server on this
 * machine. GET serves the files of its folder with their Content-Length (photos to load by URL).
 * POST /jms/04/upload.php stores the multipart "picture" part as <jms>.jpg, and the query's
 * fields as <jms>.txt, in its folder. The emulator reaches it as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so the MIDlet keeps its URLs.
 * Usage: java -cp target/jms-snow-stubs.jar standin.JmsServer <folder> <port>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class JmsServer implements HttpHandler {

    private final File folder;

    public JmsServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("JMS server stand-in on port " + server.getAddress().getPort() + ", folder " + args[0]);
    }

    public static HttpServer start(File folder, int port) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new JmsServer(folder));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        File file = new File(folder, uri.getPath());
        byte[] answer;
        if (exchange.getRequestMethod().equals("POST") && uri.getPath().equals("/jms/04/upload.php")) {
            answer = upload(uri.getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    readAll(exchange.getRequestBody())).getBytes("UTF-8");
        } else if (file.isFile() && !uri.getPath().contains("..")) {
            answer = Files.readAllBytes(file.toPath());
        } else {
            answer = null;
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        if (answer != null) {
            out.write(answer);
        }
        out.close();
    }

    /** Stores the picture and the fields under the jms id, and answers with the id. */
    String upload(String query, String contentType, byte[] body) throws IOException {
        StringBuffer fields = new StringBuffer();
        String jms = null;
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int equals = pairs[i].indexOf('=');
            String name = pairs[i].substring(0, equals);
            String value = URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8");
            if (name.equals("jms")) {
                jms = value;
            }
            fields.append(name).append('=').append(value).append('\n');
        }
        if (jms == null || !jms.matches("[0-9]+")) {
            throw new IOException("No jms id in " + query);
        }
        // ISO-8859-1 maps each byte to one char, so the picture's bytes come back unchanged.
        String text = new String(body, "ISO-8859-1");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int part = text.indexOf("name=\"picture\"");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (part < 0 || start < 4 || end < 0) {
            throw new IOException("No picture part in the upload " + jms);
        }
        Files.write(new File(folder, jms + ".jpg").toPath(), text.substring(start, end).getBytes("ISO-8859-1"));
        Files.write(new File(folder, jms + ".txt").toPath(), fields.toString().getBytes("UTF-8"));
        System.out.println("JMS " + jms + " uploaded: " + (end - start) + " bytes");
        return jms;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1;) {
            all.write(chunk, 0, n);
        }
        return all.toByteArray();
    }
}
