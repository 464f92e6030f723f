/*
 * Wraps one Bluetooth socket for a single connect, use and close cycle; subclasses only decide how
 * the socket is created. open connects and fetches the streams, and writes go straight to the
 * output stream. Each read runs on a one-thread executor so the caller can give up after 5000 ms.
 * close can be called more than once and is final: after it, after a failed open or after a read
 * timeout, the instance cannot be opened again, so a retry needs a new object.
 */
package com.alvatia.sensor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.alvatia.sensor.ProtocolException;
import com.alvatia.sensor.ReadTimeoutException;
import com.alvatia.sensor.SensorChainedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class BluetoothConnection {

    protected static final UUID serviceUuid =
        UUID.fromString(
            "00001101-0000-1000-8000-00805F9B34FB"); // Well-known SerialPortService profile
    protected final BluetoothDevice device;
    /**
     * Used for both commands and replies; String.getBytes replaces characters outside ASCII with
     * '?'.
     */
    private final Charset asciiCharset = Charset.forName("US-ASCII");
    private BluetoothSocket socket = null;
    private InputStream input = null;
    private OutputStream output = null;
    /**
     * One thread, so reads run one at a time in the order submitted; it is created only after open
     * succeeds.
     */
    private ExecutorService readExecutor = null;
    /**
     * One-way flag: once it is set, open refuses to run again.
     */
    private boolean closed = false;

    public BluetoothConnection(BluetoothDevice dev) {
        this.device = dev;
    }

    public String getAddress() {
        return this.device.getAddress();
    }

    public final void open() throws SensorChainedException {
        // A second open fails on the socket check, and an open after close fails on the flag.
        if (socket != null) {
            throw new IllegalStateException("Socket already opened");
        } else if (closed) {
            throw new IllegalStateException("Socket is already closed");
        }

        socket = createSocket(); // Override by subclasses to get the right type of connection

        try {
            socket.connect();
        } catch (IOException ex) {
            // Closing here sets the closed flag, so this object cannot retry; a fresh connection
            // is needed.
            close();

            throw new SensorChainedException("Failed to connect to socket", ex);
        }

        try {
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException ex) {
            close();

            throw new SensorChainedException("Failed to get socket I/O streams", ex);
        }

        readExecutor = Executors.newFixedThreadPool(1);
    }

    public final void close() {
        // Locking just the flag test is enough to make the teardown below run once, even when two
        // threads call close.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException ex) {
                /* Do nothing */
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException ex) {
                /* Do nothing */
            }
            output = null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                /* Do nothing */
            }
            socket = null;
        }

        if (readExecutor != null) {
            // shutdown does not stop a running read; closing the socket above is what can unblock
            // it.
            readExecutor.shutdown();
        }
    }

    public final void writeString(String text) throws IOException {
        writeBytes(text.getBytes(asciiCharset));
    }

    public final void writeBytes(final byte[] bytes) throws IOException {
        if (output == null) {
            throw new IllegalStateException("Socket has not been opened");
        }

        output.write(bytes);
        // Flushed so a command is on the wire before the caller waits for its reply.
        output.flush();
    }

    public final String readUntil(final char stop, int length)
        throws ProtocolException, ReadTimeoutException, IOException {
        final byte stopByte = (byte) stop;

        if (input == null) {
            throw new IllegalStateException("Socket has not been opened");
        }

        if (length < 0) {
            throw new IllegalArgumentException("Negative length given");
        }

        // The 5000 ms limit covers the whole line, not each byte.
        final byte[] bytes = readWithTimeout(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                return readUntilStop();
            }

            public byte[] readUntilStop() throws Exception {
                // The stop byte is consumed but not stored: reading O, K, newline with length 10
                // breaks at i = 2 and returns "OK".
                ByteBuffer buf = ByteBuffer.allocate(length);
                int i;
                for (i = 0; i < length; ++i) {
                    final int v = input.read();
                    if (v == -1) {
                        throw new ProtocolException("Stream ended unexpectedly");
                    } else if (v == stopByte) {
                        break;
                    } else {
                        buf.put((byte) v);
                    }
                }
                // i reaches length only when length bytes passed without the stop byte, so length
                // 0 always fails here, and a stop byte just past the limit is left unread.
                if (i >= length) {
                    throw new ProtocolException("Stop character not found");
                } else {
                    // position is the count of bytes stored, so the result is trimmed to them.
                    byte[] buffer = new byte[buf.position()];
                    buf.rewind();
                    buf.get(buffer);
                    return buffer;
                }
            }
        }, 5000);

        return new String(bytes, asciiCharset);
    }

    public final byte[] readBytes(final int length)
        throws ProtocolException, ReadTimeoutException, IOException {
        if (input == null) {
            throw new IllegalStateException("Socket has not been opened");
        }

        if (length < 0) {
            throw new IllegalArgumentException("Negative length given");
        }

        return readWithTimeout(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                return readFixed();
            }

            public byte[] readFixed() throws Exception {
                byte[] bytes = new byte[length];
                int i = 0;
                // read may return fewer bytes than asked, so the loop repeats until length bytes
                // have arrived; length 0 returns an empty array without reading.
                while (i < length) {
                    int result = input.read(bytes, i, length - i);
                    if (result == -1) {
                        throw new ProtocolException("Stream ended unexpectedly");
                    }
                    i += result;
                }
                return bytes;
            }
        }, 5000);
    }

    /**
     * IOException and ProtocolException from the task are rethrown unchanged. Anything else is
     * wrapped in IOException. A timeout or an interrupt closes the connection, because the
     * abandoned read still owns the stream and would swallow later bytes.
     */
    private byte[] readWithTimeout(Callable<byte[]> callable, int timeoutMillis)
        throws ProtocolException, ReadTimeoutException, IOException {
        final Future<byte[]> f = readExecutor.submit(callable);

        try {
            return f.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof IOException) {
                throw (IOException) ex.getCause();
            } else if (ex.getCause() instanceof ProtocolException) {
                throw (ProtocolException) ex.getCause();
            } else {
                throw new IOException("Unexpected exception in asyncRead", ex.getCause());
            }
        } catch (InterruptedException ex) {
            // The read task keeps running, so the connection is closed as on a timeout, and the
            // interrupt is kept for the caller.
            close();
            Thread.currentThread().interrupt();
            throw new IOException("Read was interrupted", ex);
        } catch (TimeoutException ex) {
            // After this close, input is null, so later reads fail with IllegalStateException
            // before reaching the executor.
            close();
            throw new ReadTimeoutException(ex);
        }
    }

    /**
     * Called once per open; the socket it returns is connected by open, not by the subclass.
     */
    protected abstract BluetoothSocket createSocket() throws SensorChainedException;
}
