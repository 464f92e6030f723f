/*
 * Parcelable description of a connected sensor, sent by SensorManager in the sensor-connected
 * broadcast: its track names, frequency, model, version, serial number and hardware type. All
 * fields are final. The track list is copied on the way in and again on every getTracks call, so
 * neither the caller's list nor a returned list can change the stored tracks.
 */
package com.alvatia.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for connected sensor detail information.
 */
public class SensorDetails implements Parcelable {

    private final List<String> tracks;

    public final float frequency;

    public final String model;

    public final String version;

    public final String serialNumber;

    public final String hardwareType;

    public SensorDetails(final List<String> tracks, final float frequency, final String model,
            final String version, final String serialNumber, final String hardwareType) {

        // Copying here means later changes to the caller's list do not reach this object; a null
        // list throws NullPointerException.
        this.tracks = new ArrayList<>(tracks);
        this.frequency = frequency;
        this.model = model;
        this.version = version;
        this.serialNumber = serialNumber;
        this.hardwareType = hardwareType;
    }

    /**
     * Get list of sensor's captured data tracks.
     *
     * @return list of tracks.
     */
    public List<String> getTracks() {
        return new ArrayList<String>(this.tracks);
    }

    @Override
    public String toString() {
        String tracksString = "";

        for (String track: this.tracks) {
            tracksString += track + " ";
        }

        // Only the version and tracks appear; frequency, model, serial number and hardware type
        // are left out.
        return String.format("<SensorDetails version=%s tracks=%s", this.version, tracksString);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(tracks);
        dest.writeFloat(frequency);
        dest.writeString(model);
        dest.writeString(version);
        dest.writeString(serialNumber);
        dest.writeString(hardwareType);
    }

    public static final Creator<SensorDetails> CREATOR = new Creator<SensorDetails>() {

        public SensorDetails createFromParcel(Parcel source) {
            return new SensorDetails(source);
        }

        public SensorDetails[] newArray(int size) {
            return new SensorDetails[size];
        }

    };

    /**
     * Reads the fields in the order writeToParcel writes them; changing one side without the other
     * shifts every later value.
     */
    public SensorDetails(Parcel source) {
        tracks = new ArrayList<String>();
        source.readStringList(tracks);
        frequency = source.readFloat();
        model = source.readString();
        version = source.readString();
        serialNumber = source.readString();
        hardwareType = source.readString();
    }
}
