package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the MQTT broker of the message hub, tcp://broker.example:14000 (fixed in
 * companion.misc.MqttConnection; stubs/hosts resolves the name to 127.0.0.1). A small working MQTT
 * 3.1.1 broker on this machine: CONNECT with any user name and password, SUBSCRIBE and UNSUBSCRIBE
 * at QoS 0/1 (exact topic names, no wildcards), PUBLISH with PUBACK for QoS 1 and delivery to
 * every connected subscriber of the topic, PINGREQ/PINGRESP and DISCONNECT. A session's
 * subscriptions outlive its connection unless it connects with a clean session; a second
 * connection with the same client id takes the session over. Will messages and queueing for
 * offline sessions are left out. Tests start and stop it; it keeps the client ids it saw.
 */
public final class MqttBrokerStandIn {

    public static final int PORT = 14000;
    private static final long BIND_WAIT_MS = 120000;

    private final ServerSocket server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> clientIds = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    private MqttBrokerStandIn(ServerSocket server) {
        this.server = server;
        Thread acceptor = new Thread(this::acceptLoop, "mqtt-broker-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Listens on 127.0.0.1:14000, waiting for a port that another test JVM holds.
     */
    public static MqttBrokerStandIn start() throws IOException {
        InetSocketAddress address =
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), PORT);
        long deadline = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            try {
                socket.bind(address);
                return new MqttBrokerStandIn(socket);
            } catch (BindException e) {
                socket.close();
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    /**
     * Closes the port and every client connection (the clients see the connection lost).
     */
    public void stop() throws IOException {
        running = false;
        server.close();
        for (Session session : sessions.values()) {
            session.close();
        }
    }

    /**
     * Waits until a client with this id has connected.
     */
    public boolean awaitClient(String clientId, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!clientIds.contains(clientId)) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Waits until this many CONNECTs have come in, from any client.
     */
    public boolean awaitConnects(int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (clientIds.size() < count) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Waits until the session of this client id holds a subscription to topic; returns the QoS
     * granted, or -1 when none came in time.
     */
    public int awaitSubscription(String clientId, String topic, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Session session = sessions.get(clientId);
            Integer qos = session == null ? null : session.subscriptions.get(topic);
            if (qos != null) {
                return qos;
            }
            if (System.currentTimeMillis() > deadline) {
                return -1;
            }
            Thread.sleep(20);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "mqtt-broker-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int header = in.readUnsignedByte();
                byte[] body = new byte[readLength(in)];
                in.readFully(body);
                Packet p = new Packet(body);
                int type = header >> 4;
                if (session == null && type != 1) {
                    break;
                }
                switch (type) {
                    case 1:
                        session = connect(socket, p);
                        break;
                    case 3:
                        publish(session, header, p);
                        break;
                    case 8: {
                        int id = p.u16();
                        ByteArrayOutputStream granted = new ByteArrayOutputStream();
                        while (p.remaining() > 0) {
                            String topic = p.string();
                            int qos = Math.min(p.u8() & 3, 1);
                            session.subscriptions.put(topic, qos);
                            granted.write(qos);
                        }
                        session.send(0x90, cat(new byte[]{(byte) (id >> 8), (byte) id}, granted.toByteArray()));
                        break;
                    }
                    case 10: {
                        int id = p.u16();
                        while (p.remaining() > 0) {
                            session.subscriptions.remove(p.string());
                        }
                        session.send(0xb0, new byte[]{(byte) (id >> 8), (byte) id});
                        break;
                    }
                    case 12:
                        session.send(0xd0, new byte[0]);
                        break;
                    case 14:
                        socket.close();
                        break;
                    default:
                        // PUBACK of a delivery: nothing is kept to retry
                        break;
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (session != null && session.socket == socket) {
                session.close();
                if (session.clean) {
                    sessions.remove(session.clientId, session);
                }
            }
        }
    }

    private Session connect(Socket socket, Packet p) throws IOException {
        p.string();           // protocol name
        p.u8();               // level
        int flags = p.u8();
        p.u16();              // keep-alive
        String clientId = p.string();
        if ((flags & 0x04) != 0) {
            p.string();       // will topic
            p.string();       // will message
        }
        boolean clean = (flags & 0x02) != 0;
        Session session;
        boolean present;
        synchronized (sessions) {
            Session old = sessions.get(clientId);
            present = old != null && !clean;
            session = present ? old : new Session(clientId);
            if (old != null) {
                old.close();
            }
            session.socket = socket;
            session.out = socket.getOutputStream();
            session.clean = clean;
            sessions.put(clientId, session);
        }
        clientIds.add(clientId);
        session.send(0x20, new byte[]{(byte) (present ? 1 : 0), 0});
        return session;
    }

    private void publish(Session from, int header, Packet p) throws IOException {
        int qos = (header >> 1) & 3;
        String topic = p.string();
        if (qos > 0) {
            int id = p.u16();
            from.send(0x40, new byte[]{(byte) (id >> 8), (byte) id});
        }
        byte[] payload = p.rest();
        for (Session session : sessions.values()) {
            Integer granted = session.subscriptions.get(topic);
            if (granted != null && session.socket != null) {
                try {
                    session.deliver(topic, Math.min(qos, granted), payload);
                } catch (IOException e) {
                    // that subscriber's connection is gone
                }
            }
        }
    }

    private static int readLength(InputStream in) throws IOException {
        int length = 0;
        int shift = 0;
        int b;
        do {
            b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            length |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return length;
    }

    private static byte[] utf8(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        return cat(new byte[]{(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static final class Packet {
        private final byte[] body;
        private int pos;

        Packet(byte[] body) {
            this.body = body;
        }

        int remaining() {
            return body.length - pos;
        }

        int u8() {
            return body[pos++] & 0xff;
        }

        int u16() {
            return (u8() << 8) | u8();
        }

        String string() {
            int length = u16();
            String s = new String(body, pos, length, StandardCharsets.UTF_8);
            pos += length;
            return s;
        }

        byte[] rest() {
            byte[] out = new byte[remaining()];
            System.arraycopy(body, pos, out, 0, out.length);
            pos = body.length;
            return out;
        }
    }

    private static final class Session {
        final String clientId;
        final Map<String, Integer> subscriptions = new ConcurrentHashMap<>();
        volatile Socket socket;
        OutputStream out;
        boolean clean;
        private int nextId = 1;

        Session(String clientId) {
            this.clientId = clientId;
        }

        synchronized void deliver(String topic, int qos, byte[] payload) throws IOException {
            byte[] head = utf8(topic);
            if (qos > 0) {
                int id = nextId;
                nextId = nextId % 65535 + 1;
                head = cat(head, new byte[]{(byte) (id >> 8), (byte) id});
            }
            send(0x30 | (qos << 1), cat(head, payload));
        }

        synchronized void send(int header, byte[] body) throws IOException {
            if (out == null) {
                return;
            }
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(header);
            int length = body.length;
            do {
                int digit = length % 128;
                length /= 128;
                packet.write(length > 0 ? digit | 0x80 : digit);
            } while (length > 0);
            packet.write(body);
            try {
                out.write(packet.toByteArray());
                out.flush();
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        synchronized void close() {
            Socket s = socket;
            socket = null;
            out = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
