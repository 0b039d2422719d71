/*
 * Stand-in for com.ubiqstudio.MJpegInputStream of an outside library that no registry serves:
 * reads the JPEG frames out of an MJPEG (multipart/x-mixed-replace) stream, one bitmap a call.
 */
package com.ubiqstudio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MJpegInputStream extends DataInputStream {

    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length\\s*:\\s*(\\d+)");

    public MJpegInputStream(InputStream in) {
        super(new BufferedInputStream(new Guarded(in)));
    }

    /**
     * Skips the part's boundary and headers up to the JPEG start marker (FF D8), then takes the
     * part's Content-Length bytes, or, without that header, every byte up to the end marker
     * (FF D9). Returns null when the frame does not decode; the end of the stream throws.
     */
    public Bitmap readMjpegFrame() throws IOException {
        final ByteArrayOutputStream header = new ByteArrayOutputStream();
        int previous = readUnsignedByte();
        int current = readUnsignedByte();

        while (previous != 0xFF || current != 0xD8) {
            header.write(previous);
            previous = current;
            current = readUnsignedByte();
        }

        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xFF);
        frame.write(0xD8);
        final Matcher length = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));

        if (length.find()) {
            final byte[] rest = new byte[Integer.parseInt(length.group(1)) - 2];
            readFully(rest);
            frame.write(rest);
        } else {
            while (previous != 0xFF || current != 0xD9) {
                previous = current;
                current = readUnsignedByte();
                frame.write(current);
            }
        }

        return BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
    }

    /**
     * The owner closes the stream on its own thread while MJpegView's thread reads it, and an HTTP
     * body must not be used by two threads at once: a close waits for the read in progress, and
     * reads after it fail as on any closed stream, which ends playback.
     */
    private static class Guarded extends FilterInputStream {

        private boolean closed;

        Guarded(InputStream in) {
            super(in);
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Stream closed");
            }

            return in.read(b, off, len);
        }

        @Override
        public synchronized void close() throws IOException {
            closed = true;
            in.close();
        }
    }
}
