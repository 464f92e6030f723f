/*
 * Unit tests of DataCodec, which collects each channel's raw bytes as they arrive and cuts them
 * into frames only when every channel holds enough whole values. "normal" is named as the
 * reference channel. Tracing the first test shows that one frame takes 10 uint16 values of normal
 * and 2 float32 values of noise. The helpers write ascending numbers in native byte order, so the
 * returned arrays show exactly which values went into a frame.
 */
package com.alvatia.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DataCodecTest {

    private final ItemDescriptor normal = new ItemDescriptor("normal", "2.1", "uint16", 10);
    private final ItemDescriptor noise = new ItemDescriptor("noise", "1.0", "float32", 2);
    private final DataCodec codec = new DataCodec(Arrays.asList(normal, noise), 0.2f, "normal", 500);

    @Test
    public void framesAreCutWhereEveryChannelHoldsWholeOnes() throws Exception {
        // With no noise yet, and with one float32 against 15 shorts, no whole frame exists and
        // decode returns null.
        assertNull(codec.decode(shorts(0, 15), "normal", 1));
        assertNull(codec.decode(floats(0, 1), "noise", 1));

        // With 4 floats and 15 shorts, one frame is cut: shorts 0 to 9 and floats 0 and 1. That
        // leaves 5 shorts and 2 floats waiting. The first frame's count is 0.
        EncodedData first = codec.decode(floats(1, 3), "noise", 2);
        assertEquals(0, first.getFrameCount());
        assertEquals(1, first.getSamplesPerFrame());
        assertArrayEquals(shorts(0, 10), first.getItemData("normal"));
        assertArrayEquals(floats(0, 2), first.getItemData("noise"));

        // 25 new shorts bring normal to 30 waiting values, but noise has only 2 left, so one frame
        // with shorts 10 to 19 is cut.
        EncodedData second = codec.decode(shorts(15, 25), "normal", 3);
        assertEquals(1, second.getFrameCount());
        assertEquals(1, second.getSamplesPerFrame());
        assertArrayEquals(shorts(10, 10), second.getItemData("normal"));

        // Three bytes do not make a whole four-byte float32, so decode throws.
        assertThrows(EncodingException.class, () -> codec.decode(new byte[3], "noise", 4));
    }

    @Test
    public void otherTracksKeepPaceWithADriftingReference() throws Exception {
        int frames = 0;
        for (int second = 0; second < 400; second++) {
            // from 200 s on, the sensor's clock runs 2 % fast
            EncodedData data = codec.decode(shorts(0, second < 200 ? 50 : 51), "normal", second);
            frames += data == null ? 0 : data.getSamplesPerFrame();
            // Noise arrives half a second after the reference each time, so the two channels come
            // in interleaved.
            data = codec.decode(floats(0, 10), "noise", second + 0.5);
            frames += data == null ? 0 : data.getSamplesPerFrame();
        }
        // 2000 frames of noise were given and 2020 of the sensor
        assertTrue(frames > 2000);
        assertTrue(frames <= 2020);
    }

    private static byte[] shorts(int from, int count) {
        ByteBuffer buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            buffer.putShort((short) (from + i));
        }
        return buffer.array();
    }

    private static byte[] floats(int from, int count) {
        ByteBuffer buffer = ByteBuffer.allocate(count * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            buffer.putFloat(from + i);
        }
        return buffer.array();
    }
}
