/*
 * Bridges a byte-stream Insteon modem interface onto an HTTP hub. Bytes written to the output
 * stream build up until flush, which sends them hex-encoded in one GET request. connect must be
 * called first: it sets the Basic credentials that every request carries and starts a poller
 * thread. The poller reads the hub's hex ring buffer and feeds new bytes into the piped input
 * stream.
 */
package us.brilelio.insteon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HexFormat;

public class InsteonHub {
    private String           m_host;
    private int              m_port;
    private int              m_timeout;
    private String           m_auth;
    private PipedInputStream m_in = new PipedInputStream();
    private OutputStream     m_out = new ByteArrayOutputStream() {
        // A flush with nothing written still sends a request, with an empty hex part.
        public void flush() throws IOException {
            get("/3?" + HexFormat.of().withUpperCase().formatHex(toByteArray()) + "=I=3");
            reset();
        }
    };

    public InsteonHub(String host, int port, int timeout) {
        m_host = host;
        m_port = port;
        m_timeout = timeout;
    }

    public void connect(String user, String pass) throws IOException {
        m_auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
        get("/1?XB=M=1");
        PipedOutputStream out = new PipedOutputStream(m_in);
        new Thread(() -> poll(out)).start();
    }

    public InputStream getInputStream() {
        return m_in;
    }

    public OutputStream getOutputStream() {
        return m_out;
    }

    private String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL("http", m_host, m_port, path).openConnection();
        c.setConnectTimeout(m_timeout);
        c.setReadTimeout(m_timeout);
        c.setRequestProperty("Authorization", m_auth);
        try(InputStream is = c.getInputStream()) {
            return new String(is.readAllBytes());
        }
    }

    // hands on what the hub writes into its ring buffer, from the index last read to its new one
    private void poll(PipedOutputStream out) {
        // Closing the pipe when polling stops, including on any exception, lets readers of
        // getInputStream see end of stream instead of blocking.
        try(out) {
            int last = 0;
            while(true) {
                Thread.sleep(m_timeout);
                String bs = get("/buffstatus.xml");
                bs = bs.substring(bs.indexOf("<BS>") + 4);
                // The two hex characters after the 200-character ring give the hub's write
                // position, counted in hex characters and not bytes.
                int next = Integer.parseInt(bs.substring(200, 202), 16);
                // When the position wraps, the tail and head are joined: last=190 and next=10 give
                // characters 190–200 plus 0–10, which is 20 characters or 10 bytes.
                String hex = next >= last ? bs.substring(last, next) : bs.substring(last, 200) + bs.substring(0, next);
                out.write(HexFormat.of().parseHex(hex));
                out.flush();
                last = next;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
