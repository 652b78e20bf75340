// Stand-in for the station's stream server, which can't be had here. Serves
// /listen/station/live128.aac, live96.aac and live64.aac over HTTPS on loopback as an endless ADTS
// AAC byte stream paced at the path's bitrate; a client that asks for Icy-MetaData gets icy-metaint
// and a StreamTitle block after every METAINT audio bytes, with the titles it was started with in
// turn. Any other path is 404. Its TLS key is the build's, named by javax.net.ssl.keyStore.
package stream;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StreamServer implements Closeable {
    public static final int METAINT = 4096;
    /** Blocks that carry one title before the next one follows. */
    private static final int BLOCKS_PER_TITLE = 4;
    private static final Pattern STREAM = Pattern.compile("/listen/station/live(128|96|64)\\.aac");
    /** One ADTS frame: AAC LC, 44.1 kHz, stereo, 371 bytes, silent payload. */
    private static final byte[] FRAME = new byte[371];

    static {
        byte[] header = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80,
                (byte) (FRAME.length >> 3), (byte) ((FRAME.length & 7) << 5 | 0x1F), (byte) 0xFC};
        System.arraycopy(header, 0, FRAME, 0, header.length);
    }

    private final ServerSocket socket;
    private final String[] titles;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /** Each request as "path Icy-MetaData: value", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public StreamServer(int port, String... titles) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        this.socket = tls.getServerSocketFactory().createServerSocket(port, 16, InetAddress.getLoopbackAddress());
        this.titles = titles;
        Thread acceptor = new Thread(this::accept, "stream-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "stream-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            String icy = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("icy-metadata:")) {
                    icy = line.substring("icy-metadata:".length()).trim();
                }
            }
            requests.add(path + " Icy-MetaData: " + icy);
            OutputStream out = c.getOutputStream();
            Matcher stream = STREAM.matcher(path);
            if (!stream.matches()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(ISO_8859_1));
                return;
            }
            boolean metadata = "1".equals(icy);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/aac\r\n"
                    + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(ISO_8859_1));
            long pauseMillis = METAINT * 1000L / (Integer.parseInt(stream.group(1)) * 125);
            byte[] audio = new byte[METAINT];
            for (long block = 0, position = 0; ; block++) {
                for (int i = 0; i < METAINT; i++, position++) {
                    audio[i] = FRAME[(int) (position % FRAME.length)];
                }
                out.write(audio);
                if (metadata) {
                    out.write(metadataBlock(titles[(int) (block / BLOCKS_PER_TITLE % titles.length)]));
                }
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away or the server was closed
        } finally {
            clients.remove(client);
        }
    }

    /** A length byte in 16-byte units, then StreamTitle='...'; padded with zeros. */
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    @Override
    public void close() throws IOException {
        socket.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
