package com.netease.nimlib.push.net;

import com.netease.nimlib.log.NimLogger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One TCP link to the IM server. Each packet is a frame: the length of the rest (int), the
 * service id and command id (a byte each), the serial (int) and the result code (short), then
 * the body. Connecting and writing run in order on the link's own writer thread, reading on its
 * reader thread, which hands each packet to the callback. Any I/O error closes the link.
 */
public class LinkClient {
    private static final String TAG = "LinkClient";
    private static final int HEADER_LENGTH = 8;

    public interface Callback {
        /** On the reader thread, in the order the packets arrived. */
        void onPacket(LinkClient link, byte serviceId, byte commandId, int serial, short code, byte[] body);

        /** Once, whoever closed the link. */
        void onClosed(LinkClient link);
    }

    private final Callback callback;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;
    private DataOutputStream out;
    private boolean closed;

    /**
     * Connects to address ("host:port") on the writer thread.
     */
    public LinkClient(final String address, Callback callback) {
        this.callback = callback;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int colon = address.lastIndexOf(':');
                    Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
                    synchronized (LinkClient.this) {
                        if (closed) {
                            socket.close();
                            return;
                        }
                        LinkClient.this.socket = socket;
                    }
                    open(socket);
                } catch (Exception e) {
                    NimLogger.error(TAG, "connect " + address + " failed: " + e);
                    close();
                }
            }
        });
    }

    /**
     * A link over a socket that is connected already (the server's side of a link).
     */
    public LinkClient(Socket socket, Callback callback) throws IOException {
        this.callback = callback;
        this.socket = socket;
        open(socket);
    }

    private void open(Socket socket) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(in);
            }
        }, "nim-link-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void send(final byte serviceId, final byte commandId, final int serial, final short code, final byte[] body) {
        try {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        out.writeInt(HEADER_LENGTH + body.length);
                        out.writeByte(serviceId);
                        out.writeByte(commandId);
                        out.writeInt(serial);
                        out.writeShort(code);
                        out.write(body);
                        out.flush();
                    } catch (Exception e) {
                        NimLogger.error(TAG, "send failed: " + e);
                        close();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            NimLogger.warn(TAG, "send on a closed link dropped");
        }
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                byte[] body = new byte[in.readInt() - HEADER_LENGTH];
                byte serviceId = in.readByte();
                byte commandId = in.readByte();
                int serial = in.readInt();
                short code = in.readShort();
                in.readFully(body);
                callback.onPacket(this, serviceId, commandId, serial, code, body);
            }
        } catch (Exception e) {
            close();
        }
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        writer.shutdown();
        try {
            Socket socket;
            synchronized (this) {
                socket = this.socket;
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        callback.onClosed(this);
    }
}
