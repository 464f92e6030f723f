/*
 * Identifies a Bluetooth sensor by address, name and whether it is low energy. It converts to a
 * pipe-separated string and back so it can travel as a broadcast extra. Equality and hash code use
 * the address alone, so two identifiers for the same address are equal even when their names or
 * flags differ.
 */
package com.alvatia.sensor;

import java.util.regex.Pattern;

public final class SensorIdentifier {

    public final String address;
    public final String name;
    final boolean lowEnergy;

    public SensorIdentifier(final String address, final String name, final boolean lowEnergy) {
        this.address = address;
        this.name = name;
        this.lowEnergy = lowEnergy;
    }

    @Override
    public String toString() {
        String description = String.format("%s - %s", name, address);
        if (lowEnergy) {
            description += " (LE)";
        }
        return description;
    }

    public static SensorIdentifier parse(final String data) throws SensorIdentifierParseException {
        if (data == null) {
            throw new SensorIdentifierParseException("Null given as data");
        }

        // Pattern.quote is needed because split takes a regex, and a bare pipe would match the
        // empty string. For example, address A, name N and flag true serialize to A|N|true, which
        // splits into three parts. A name containing a pipe gives more parts and is rejected
        // below.
        final String[] parts = data.split(Pattern.quote("|"));

        if (parts.length != 3) {
            throw new SensorIdentifierParseException("Given data does not represent a serialized Sensor object: \"" + data + "\"");
        }

        final String address = parts[0];
        final String name = parts[1];
        // Boolean.valueOf is true only for a case-insensitive "true", so any other third part
        // becomes false rather than an error.
        final boolean lowEnergy = Boolean.valueOf(parts[2]);

        return new SensorIdentifier(address, name, lowEnergy);
    }

    public String serialize() {
        return address + "|" + name + "|" + Boolean.toString(lowEnergy);
    }

    public static class SensorIdentifierParseException extends Exception {

        SensorIdentifierParseException(String message) {
            super(message);
        }
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if ((other == null) || !(other instanceof SensorIdentifier)) {
            return false;
        }
        final SensorIdentifier otherIdentifier = (SensorIdentifier) other;
        return this.address.equals(otherIdentifier.address);
    }

}
