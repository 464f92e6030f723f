/*
 * Each constant pairs the name that fromName matches with its width in bytes; read and write
 * convert one element, and the buffer advances by that width.
 */
package com.alvatia.framework.codec;

import java.nio.ByteBuffer;

/**
 * The element types that samples, tracks and encoded frames are stored in. Reads and writes use
 * the buffer's position and byte order.
 */
public enum DataTypes {
    UINT8("uint8", 1),
    UINT16("uint16", 2),
    FLOAT32("float32", 4),
    FLOAT64("float64", 8);

    private final String name;
    private final int size;

    DataTypes(String name, int size) {
        this.name = name;
        this.size = size;
    }

    public static DataTypes fromName(String name) {
        for (DataTypes type : values()) {
            // Exact, case-sensitive match; an unknown name throws.
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown data type: " + name);
    }

    public String getName() {
        return name;
    }

    /**
     * Bytes per element.
     */
    public int getSize() {
        return size;
    }

    public Number read(ByteBuffer buffer) {
        switch (this) {
            case UINT8:
                // The mask reads the byte as unsigned, so the byte 0xFF gives 255, not -1; UINT16
                // does the same with 0xFFFF.
                return buffer.get() & 0xff;
            case UINT16:
                return buffer.getShort() & 0xffff;
            case FLOAT32:
                return buffer.getFloat();
            default:
                return buffer.getDouble();
        }
    }

    public void write(Number value, ByteBuffer buffer) {
        switch (this) {
            case UINT8:
                // Writes narrow by dropping high bits: 300 as UINT8 stores 44, and 200 stores the
                // byte that reads back as 200.
                buffer.put(value.byteValue());
                break;
            case UINT16:
                buffer.putShort(value.shortValue());
                break;
            case FLOAT32:
                buffer.putFloat(value.floatValue());
                break;
            // FLOAT64 falls to the default here and in read.
            default:
                buffer.putDouble(value.doubleValue());
        }
    }
}
