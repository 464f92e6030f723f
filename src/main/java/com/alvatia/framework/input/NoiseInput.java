/*
 * Turns microphone audio into a stream of loudness values. open() creates a 44100 Hz mono 16-bit
 * AudioRecord, and start() launches a thread that fills a 4410-sample buffer and computes its RMS
 * power. Each value goes out as four native-order float bytes on the "noise" channel. Every
 * listener callback is posted to a Handler on the thread that built the object, and closing after
 * the reader thread ends is posted there too.
 */
package com.alvatia.framework.input;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides average audio amplitudes as noise input. This class implementation uses the android
 * {@link AudioRecord} class to provide input data.
 */
public class NoiseInput implements InputSource {
    private AudioRecord recorder = null;
    private RecordingThread thread = null;

    private InputSource.StateListener stateListener = null;
    private InputSource.DataListener dataListener = null;
    private Handler handler;

    /**
     * Requires a Looper on the calling thread, because its Handler carries every listener callback
     * back to this thread.
     */
    public NoiseInput() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException(
                    "NoiseInput created on thread without looper available");
        }
        handler = new Handler(looper);
    }

    @Override
    public void open() {
        if (isOpen()) {
            throw new IllegalStateException("Already opened");
        }

        // A recorder that fails to initialize is reported through onFinished rather than thrown,
        // and recorder stays null so the input still counts as not open.
        try {
            recorder = createRecorder();
        } catch (InputException e) {
            notifyError(e);
            return;
        }

        // Posted, so onOpened arrives only after open returns. The state listener must be set
        // before then, because the runnable calls it unconditionally.
        notifyOpened();
    }

    @Override
    public void start() {
        if (!isOpen()) {
            throw new IllegalStateException("The input has not yet been opened");
        }
        // Only closeInput clears thread, so starting again needs a stop and a new open.
        if (thread != null) {
            throw new IllegalStateException("Streaming already started");
        }

        // Recording begins before the thread exists, so its first read meets a started recorder.
        recorder.startRecording();
        thread = new RecordingThread();
        thread.start();
    }

    @Override
    public void stop() {
        if (isOpen()) {
            // With a reader running, stop only clears its flag, and the thread posts closeInput
            // after its current read. With no thread, the input closes right away and
            // onFinished(null) is posted.
            if (thread != null) {
                thread.stopRecording();
            } else {
                closeInput(null);
            }
        }
    }

    private boolean isOpen() {
        return recorder != null;
    }

    private void closeInput(InputException e) {
        // Throws if already closed, since recorder is nulled below.
        if (!isOpen()) {
            throw new IllegalStateException("The input has not been opened");
        }
        stopAndRelease(recorder);
        recorder = null;
        thread = null;
        // A null e reports a normal stop, and a non-null one carries the reader thread's failure.
        notifyError(e);
    }

    private void closeLater(final InputException e) {
        // Posting moves the release onto the handler thread, after the reader has left its loop
        // and stopped reading from recorder.
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeInput(e);
            }
        });
    }

    @Override
    public List<String> getChannelNames() {
        List<String> names = new ArrayList<String>();
        names.add("noise");
        return names;
    }

    /**
     * 5 / 0.5f is 10 values per second, matching 4410 samples per buffer at 44100 Hz.
     */
    @Override
    public float getSampleRate() {
        // one power value per full read buffer (0.1 s of audio)
        return 5 / 0.5f;
    }

    @Override
    public String getFormat() {
        // Matches toBytes, which packs each power value as one 4-byte float.
        return "float32";
    }

    @Override
    public String getDeviceVersion() {
        return "1.0";
    }

    @Override
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /**
     * Root-mean-square amplitude divided by 32768, the size of the most negative 16-bit sample, so
     * results run from 0 to 1. For example, every sample at 16384 gives 16384 / 32768 = 0.5, and
     * all zeros give 0.
     */
    public static float computePower(short[] data) {
        if (data.length == 0) {
            throw new IllegalArgumentException("audio power cannot be computed for empty input data");
        }

        float power = 0;
        for (int i = 0; i < data.length; i++) {
            // Each square is an int of at most 32768 * 32768 = 2^30, and the sum accumulates in a
            // float.
            power += data[i] * data[i];
        }
        power = (float) (Math.sqrt(power / data.length) / 32768.0);
        return power;
    }

    private void notifyOpened() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onOpened(NoiseInput.this);
            }
        });
    }

    /**
     * Also used for normal completion, where a null e tells the listener the input finished
     * cleanly.
     */
    private void notifyError(final InputException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onFinished(NoiseInput.this, e);
            }
        });
    }

    /**
     * Conversion happens on the handler thread, and dataListener must be set before the first
     * value is posted, since it is called unconditionally.
     */
    private void emitPower(final float power) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] data = toBytes(power);
                dataListener.onData(NoiseInput.this, data, "noise");
            }
        });
    }

    private byte[] toBytes(float value) {
        // Float.SIZE / Byte.SIZE is 32 / 8 = 4 bytes, written in native order.
        ByteBuffer buffer = ByteBuffer.allocate(Float.SIZE / Byte.SIZE);
        buffer.order(ByteOrder.nativeOrder());
        buffer.putFloat(value);
        return buffer.array();
    }

    /**
     * Reads PCM until buffer holds 4410 samples, then turns that batch into one power value.
     * running is volatile so a stopRecording call from another thread is seen at the next loop
     * check.
     */
    private class RecordingThread extends Thread {
        private volatile boolean running = true;
        /**
         * bufferSize() is 8820 bytes, so the buffer holds 8820 / 2 = 4410 shorts, a tenth of a
         * second at 44100 Hz.
         */
        private final short[] buffer = new short[bufferSize() / 2];
        private int filled = 0;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            InputException error = null;

            try {
                // A read may return fewer samples than asked, so the buffer fills over several
                // passes and power is emitted only when it is full.
                while (running) {
                    readSamples();

                    if (isBufferFull()) {
                        float power = readPower();

                        emitPower(power);
                    }
                }
            } catch (InputException e) {
                error = e;
            } catch (Throwable t) {
                // Any other failure, runtime errors included, is wrapped so the listener receives
                // an InputException.
                error = new InputException(t);
            }

            // Reached on every exit from the loop, normal or failed, so the recorder is released
            // once the thread ends. error is null after stopRecording.
            closeLater(error);
        }

        public void stopRecording() {
            running = false;
        }

        private void readSamples() throws ReadException {
            // Requests only the free space, so a partial read resumes at offset filled on the next
            // pass.
            int unfilled = buffer.length - filled;
            int offset = filled;
            int count = recorder.read(buffer, offset, unfilled);
            // A negative count is an AudioRecord error code. It ends the stream with a
            // ReadException whose message includes the code.
            if (count >= 0) {
                filled += count;
            } else {
                throw new ReadException("Audio recorder read failed with error: " + count);
            }

            if (filled > buffer.length) {
                throw new IllegalStateException("More samples read than buffer can contain");
            }
        }

        private boolean isBufferFull() {
            return filled == buffer.length;
        }

        private float readPower() {
            if (!isBufferFull()) {
                throw new IllegalStateException("Not enough data");
            }

            // Resetting filled first does no harm, because computePower reads the whole array,
            // whose contents stay until the next read overwrites them.
            filled = 0;
            return computePower(buffer);
        }
    }

    private static AudioRecord createRecorder() throws InputException {
        int sampleRate = 44100;
        // Captures from the voice recognition source at 44100 Hz, mono, 16-bit PCM.
        int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The recorder buffer is never smaller than one 8820-byte read batch or the platform's
        // reported minimum for this setup.
        int bufferSize = Math.max(bufferSize(),
                AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat));

        @SuppressWarnings("deprecation")
        AudioRecord recorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat,
                bufferSize);

        // An uninitialized recorder is released here because the caller never receives it to
        // release.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new InputException("failed to initialize audio recorder");
        }

        return recorder;
    }

    /**
     * Stops capture, then frees the recorder; the reference must not be used afterwards.
     */
    private static void stopAndRelease(AudioRecord recorder) {
        recorder.stop();
        recorder.release();
    }

    private static int bufferSize() {
        // 5 * 441 * 2 = 4410 samples, at Short.SIZE / Byte.SIZE = 2 bytes each, gives 8820 bytes.
        return 5 * 441 * 2 * Short.SIZE / Byte.SIZE;
    }
}
