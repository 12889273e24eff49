// Device stand-in glue: one direction of a stand-in's Bluetooth link, a byte queue that any thread
// may write and any thread may read (unlike java.io's pipes, which break when a thread ends).
package com.valravex.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bytes sit in buf from head to tail: writes append, moving them to a larger array when the end is
 * reached, and wake readers; reads wait for bytes or close. After close, reads drain what remains,
 * then give -1, and writes throw.
 */
public class ByteQueue {
    private byte[] buf = new byte[4096];
    private int head, tail;
    private boolean closed;

    public final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (ByteQueue.this) {
                while (head == tail && !closed) {
                    try {
                        ByteQueue.this.wait(100);
                    } catch (InterruptedException e) {
                        throw new IOException("interrupted");
                    }
                }
                if (head == tail) {
                    return -1;
                }
                int n = Math.min(len, tail - head);
                System.arraycopy(buf, head, b, off, n);
                head += n;
                return n;
            }
        }

        @Override
        public int available() throws IOException {
            synchronized (ByteQueue.this) {
                if (closed && head == tail) {
                    throw new IOException("link closed");
                }
                return tail - head;
            }
        }

        @Override
        public void close() {
            ByteQueue.this.close();
        }
    };

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (ByteQueue.this) {
                if (closed) {
                    throw new IOException("link closed");
                }
                if (tail + len > buf.length) {
                    byte[] bigger = new byte[Math.max(buf.length * 2, tail - head + len)];
                    System.arraycopy(buf, head, bigger, 0, tail - head);
                    tail -= head;
                    head = 0;
                    buf = bigger;
                }
                System.arraycopy(b, off, buf, tail, len);
                tail += len;
                ByteQueue.this.notifyAll();
            }
        }

        @Override
        public void close() {
            ByteQueue.this.close();
        }
    };

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
