/*
 * Runs InsteonHub against a Python stub hub and checks a relay server that shares the hub between
 * socket clients. It checks that a bad login fails and that an echo reaches both clients. It also
 * checks that a client which half-closes is disconnected, and that the hub's ring buffer wraps
 * correctly.
 */
package us.brilelio.insteon.test;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import us.brilelio.insteon.InsteonHub;

public class ServerTest {
    @Test(timeout = 20000)
    public void relaysBetweenHubAndClients() throws Exception {
        Process stub = new ProcessBuilder("python3", "stubs/hub.py", "25199").start();
        try {
            // Blocks until the stub prints something, so the hub is not contacted before the stub
            // is listening.
            stub.getInputStream().read();
            InsteonHub hub = new InsteonHub("localhost", 25199, 200);
            assertThrows(IOException.class, () -> hub.connect("user", "wrong"));
            hub.connect("user", "pass");
            new Server(3399, hub).start();
            Socket a = new Socket("localhost", 3399), b = new Socket("localhost", 3399);
            a.getOutputStream().write(new byte[] {2, 0x60});
            byte[] echo = {2, 0x60, 6};
            assertArrayEquals(echo, a.getInputStream().readNBytes(3));
            assertArrayEquals(echo, b.getInputStream().readNBytes(3));
            b.shutdownOutput();
            // After half-closing its output, client b is expected to be closed by the server.
            assertEquals(-1, b.getInputStream().read());
            // 12 echoes of 9 bytes wrap the hub's ring
            byte[] cmd = {2, 0x62, 0x1A, 0x2B, 0x3C, 0x0F, 0x11, (byte)0xFF};
            // 108 bytes is more than the 100 bytes that the 200 hex characters of the ring hold,
            // so poll's wrap branch must run.
            for(int i = 0; i < 12; i++) {
                a.getOutputStream().write(cmd);
                byte[] got = a.getInputStream().readNBytes(9);
                assertArrayEquals(cmd, Arrays.copyOf(got, 8));
                assertEquals(6, got[8]);
            }
        } finally {
            stub.destroy();
        }
    }
}
