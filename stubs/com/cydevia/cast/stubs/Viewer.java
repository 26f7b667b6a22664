/*
 * Connects to a broadcaster on the loopback address at PORT and reads JPEG frames from it: over
 * UDP it sends one byte first and takes each datagram as a frame; over HTTP it requires a 200
 * status, then reads a boundary line and headers before each frame and takes its size from
 * Content-Length; otherwise it reads a four-byte big-endian length before each frame.
 */
package com.cydevia.cast.stubs;

import com.cydevia.cast.CydeviaCastService;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the viewer, the HUD, a device of its own: it joins the native broadcaster on
 * 127.0.0.1 over TCP, HTTP or UDP and takes the JPEG frames that it sends.
 */
public class Viewer implements Closeable {
    /** CAST_PORT of src/main/cpp/cydevia_cast_native.c. */
    public static final int PORT = 8090;
    private static final int TIMEOUT_MS = 5000;

    private final int streamType;
    private Socket socket;
    private DataInputStream in;
    private DatagramSocket datagrams;

    public Viewer(int streamType) throws IOException {
        this.streamType = streamType;
        InetAddress broadcaster = InetAddress.getLoopbackAddress();
        if (streamType == CydeviaCastService.KIVICCAST_OVER_UDP) {
            datagrams = new DatagramSocket();
            datagrams.setSoTimeout(TIMEOUT_MS);
            datagrams.send(new DatagramPacket(new byte[]{1}, 1, broadcaster, PORT));
            return;
        }
        socket = new Socket(broadcaster, PORT);
        socket.setSoTimeout(TIMEOUT_MS);
        in = new DataInputStream(socket.getInputStream());
        if (streamType == CydeviaCastService.KIVICCAST_OVER_HTTP) {
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String status = readLine();
            if (status == null || !status.contains(" 200 ")) {
                throw new IOException("Refused: " + status);
            }
            skipHeaders();
        }
    }

    /** The next frame's JPEG bytes, or null once the broadcaster has ended the stream. */
    public byte[] nextJpeg() throws IOException {
        if (datagrams != null) {
            DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
            datagrams.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
        try {
            int length;
            if (streamType == CydeviaCastService.KIVICCAST_OVER_HTTP) {
                String boundary = readLine();
                if (boundary == null) {
                    return null;
                }
                length = skipHeaders();
            } else {
                length = in.readInt();
            }
            byte[] jpeg = new byte[length];
            in.readFully(jpeg);
            if (streamType == CydeviaCastService.KIVICCAST_OVER_HTTP) {
                readLine();
            }
            return jpeg;
        } catch (EOFException e) {
            return null;
        }
    }

    /** Reads header lines up to the blank one; answers the Content-Length among them, or -1. */
    private int skipHeaders() throws IOException {
        int contentLength = -1;
        for (String line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        return contentLength;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    @Override
    public void close() throws IOException {
        if (datagrams != null) {
            datagrams.close();
        } else {
            socket.close();
        }
    }
}
