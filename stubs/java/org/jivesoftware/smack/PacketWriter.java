/*
 * Replacement of Smack 3.2.1's org.jivesoftware.smack.PacketWriter (compiled ahead of the smack
 * jar), with the members its callers (XMPPConnection, PacketReader) use. 3.2.1's writer
 * thread can miss the wake-up of shutdown(): it looks for the end and an empty queue, and only then
 * takes the queue's lock to wait, so a shutdown() in between leaves it waiting for ever. The stream's
 * end is then never sent, the server never closes the stream, and XMPPConnection.disconnect() waits
 * for ever to close a reader that its reader thread holds. Here the writer looks and waits under
 * the queue's lock; the rest does what 3.2.1's does.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class PacketWriter {

    private Thread writerThread;
    private volatile Thread keepAliveThread;
    private Writer writer;
    private final XMPPConnection connection;
    private final BlockingQueue<Packet> queue = new ArrayBlockingQueue<Packet>(500, true);
    private volatile boolean done;
    private volatile long lastActive = System.currentTimeMillis();

    protected PacketWriter(XMPPConnection connection) {
        this.connection = connection;
        init();
    }

    /** Takes the connection's writer and makes a new writer thread (at each connect). */
    protected void init() {
        writer = connection.writer;
        done = false;
        writerThread = new Thread() {
            public void run() {
                writePackets(this);
            }
        };
        writerThread.setName("Smack Packet Writer (" + connection.connectionCounterValue + ")");
        writerThread.setDaemon(true);
    }

    /** Queues the packet for the writer thread, after the interceptors and before the sending listeners. */
    public void sendPacket(Packet packet) {
        if (done) {
            return;
        }
        connection.firePacketInterceptors(packet);
        try {
            queue.put(packet);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        synchronized (queue) {
            queue.notifyAll();
        }
        connection.firePacketSendingListeners(packet);
    }

    public void startup() {
        writerThread.start();
    }

    /** Sends a space when nothing was written for the keep-alive interval. */
    void startKeepAliveProcess() {
        final int delay = SmackConfiguration.getKeepAliveInterval();
        if (delay <= 0) {
            return;
        }
        keepAliveThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(15000);
                    while (!done && keepAliveThread == Thread.currentThread()) {
                        synchronized (writer) {
                            if (System.currentTimeMillis() - lastActive >= delay) {
                                try {
                                    writer.write(" ");
                                    writer.flush();
                                } catch (Exception e) {
                                    // the writer thread reports a broken connection
                                }
                            }
                        }
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    // ended
                }
            }
        });
        keepAliveThread.setDaemon(true);
        keepAliveThread.setName("Smack Keep Alive (" + connection.connectionCounterValue + ")");
        keepAliveThread.start();
    }

    void setWriter(Writer writer) {
        this.writer = writer;
    }

    /** Ends the writer thread, which writes what is queued and the stream's end. */
    public void shutdown() {
        synchronized (queue) {
            done = true;
            queue.notifyAll();
        }
    }

    void cleanup() {
        connection.interceptors.clear();
        connection.sendListeners.clear();
    }

    /** The next packet, or null once shut down. */
    private Packet nextPacket() {
        synchronized (queue) {
            Packet packet = null;
            while (!done && (packet = queue.poll()) == null) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    // look again
                }
            }
            return packet;
        }
    }

    private void writePackets(Thread thisThread) {
        try {
            openStream();
            while (!done && writerThread == thisThread) {
                Packet packet = nextPacket();
                if (packet != null) {
                    synchronized (writer) {
                        writer.write(packet.toXML());
                        writer.flush();
                        lastActive = System.currentTimeMillis();
                    }
                }
            }
            // what was queued before the end, then the stream's end
            try {
                synchronized (writer) {
                    while (!queue.isEmpty()) {
                        writer.write(queue.remove().toXML());
                    }
                    writer.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            queue.clear();
            try {
                writer.write("</stream:stream>");
                writer.flush();
            } catch (Exception e) {
                // closed already
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                    // closed already
                }
            }
        } catch (IOException e) {
            if (!done) {
                done = true;
                connection.packetReader.notifyConnectionError(e);
            }
        }
    }

    /** Opens the XML stream to the server. */
    void openStream() throws IOException {
        writer.write("<stream:stream to=\"" + connection.getServiceName() + "\" xmlns=\"jabber:client\""
                + " xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">");
        writer.flush();
    }
}
