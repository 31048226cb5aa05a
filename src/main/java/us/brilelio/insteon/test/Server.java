/*
 * Relays bytes between an Insteon hub connection and any number of TCP clients: everything read
 * from the hub's input stream is copied to every connected client, and everything a client sends
 * is written to the hub's output stream. start() opens the listening socket if needed and runs
 * run() on its own thread, which first starts the SocketHandler accept loop and then reads from
 * the hub. Each accepted client gets a ClientHandler with its own reader thread. The client set is
 * shared by these threads and guarded by locking on the set itself.
 */
package us.brilelio.insteon.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;

import us.brilelio.insteon.InsteonHub;

public class Server implements Runnable {
    private int                   m_port;
    private ServerSocket          m_socket;
    /**
     * Touched by the accept thread, the hub reader thread and every client thread, so each access
     * locks this set.
     */
    private HashSet<ClientHandler> m_clients = new HashSet<ClientHandler>();
    private InsteonHub            m_hub;
    private Thread                m_readThread;
    private Thread                m_serverThread;

    public Server(int port, InsteonHub hub) {
        m_hub = hub;
        m_port = port;
    }

    public void open() throws IOException {
        m_socket = new ServerSocket(m_port);
    }

    public void start() throws IOException {
        // Calling open() beforehand lets a caller see bind errors before any thread starts.
        if(m_socket == null) open();
        m_readThread = new Thread(this);
        m_readThread.start();
    }

    public class SocketHandler implements Runnable {
        public void run() {
            while(true) {
                try {
                    Socket client = m_socket.accept();
                    ClientHandler h = new ClientHandler(client);
                    synchronized(m_clients) {
                        m_clients.add(h);
                    }
                } catch (IOException e) {
                    // An accept failure is logged and the loop keeps accepting.
                    e.printStackTrace();
                }
            }
        }
    }

    public void run() {
        // spawn thread to handle client connection requests:
        m_serverThread = new Thread(new SocketHandler());
        m_serverThread.start();
        // handle readthread:
        try {
            InputStream is = m_hub.getInputStream();
            byte [] buffer = new byte[1024];
            int len;
            // Ends when read returns -1. Holding the lock means a client cannot be added or
            // removed partway through sending a chunk.
            while((len = is.read(buffer)) >= 0) {
                synchronized(m_clients) {
                    for(ClientHandler h: m_clients) {
                        try {
                            h.write(buffer, len);
                        } catch (IOException e) {
                            // A failed write to one client is logged and the remaining clients
                            // still get the chunk.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class ClientHandler implements Runnable {
        private Socket        m_socket;
        private OutputStream  m_out;
        private InputStream   m_in;
        private Thread        m_thread;

        public ClientHandler(Socket s) throws IOException {
            m_socket = s;
            m_out = m_socket.getOutputStream();
            m_in = m_socket.getInputStream();
            m_thread = new Thread(this);
            m_thread.start();
        }

        public void write(byte [] bytes, int len) throws IOException {
            m_out.write(bytes, 0, len);
            m_out.flush();
        }

        public void run() {
            // Try-with-resources closes the client socket once it reaches end of stream or fails.
            try(Socket s = m_socket) {
                byte [] buffer = new byte[1024];
                int len;
                while((len = m_in.read(buffer)) >= 0) {
                    // Locking the object the hub returns keeps chunks from different clients from
                    // interleaving.
                    synchronized(m_hub.getOutputStream()) {
                        OutputStream out = m_hub.getOutputStream();
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after the socket is closed, so the hub reader stops writing to this client.
            synchronized(m_clients) {
                m_clients.remove(this);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        InsteonHub hub = new InsteonHub(args.length > 0 ? args[0] : "host", 25105, 1000);
        hub.connect("user", "pass");
        Server s = new Server(3333, hub);
        s.start();
    }
}
