/*
 * Holds the two Gson adapters the client registers, for TimeValueTrack.TimeValue and CalendarDate.
 * Each reader consumes a JSON null and returns null before looking further, and each writer emits
 * JSON null for a null input.
 */
package com.alvatia.framework.cloud.cloudapi;

import com.alvatia.framework.cloud.cloudapi.model.TimeValueTrack;
import com.alvatia.framework.codec.CalendarDate;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class TypeAdapters {

    // Reads and writes a time value as a two-element JSON array [time, value]
    public static class TimeValueAdapter extends TypeAdapter<TimeValueTrack.TimeValue> {

        @Override
        public TimeValueTrack.TimeValue read(JsonReader jsonReader) throws IOException {
            return readTimeValue(jsonReader);
        }

        @Override
        public void write(JsonWriter jsonWriter, TimeValueTrack.TimeValue timeValue) throws IOException {
            writeTimeValue(jsonWriter, timeValue);
        }

        public TimeValueTrack.TimeValue readTimeValue(JsonReader jsonReader) throws IOException {
            JsonToken jsonToken = jsonReader.peek();
            if (jsonToken == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            // For a token that is neither null nor an array, time and value both stay 0.
            double time = 0;
            Number value = 0;
            if (jsonToken.equals(JsonToken.BEGIN_ARRAY)) {
                jsonReader.beginArray();
                // Reads exactly two numbers: [12.5, 3] gives time 12.5 and value 3.0 as a Double,
                // and a third element makes endArray() throw.
                time = jsonReader.nextDouble();
                value = jsonReader.nextDouble();
                jsonReader.endArray();
            }
            return new TimeValueTrack.TimeValue(time, value);
        }

        public void writeTimeValue(JsonWriter jsonWriter, TimeValueTrack.TimeValue timeValue) throws IOException {
            if (timeValue == null) {
                jsonWriter.nullValue();
            } else {
                // Writes the pair in the order readTimeValue() expects, time first.
                jsonWriter.beginArray().value(timeValue.time).value(timeValue.value).endArray();
            }
        }
    }

    /**
     * Reads and writes a CalendarDate as a JSON string, using CalendarDate.parse() and toString().
     */
    public static class ValueStringAdapter extends TypeAdapter<CalendarDate> {

        @Override
        public CalendarDate read(JsonReader jsonReader) throws IOException {
            return readValue(jsonReader);
        }

        @Override
        public void write(JsonWriter jsonWriter, CalendarDate calendarDate) throws IOException {
            writeValue(jsonWriter, calendarDate);
        }

        public CalendarDate readValue(JsonReader jsonReader) throws IOException {
            JsonToken jsonToken = jsonReader.peek();
            if (jsonToken == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            CalendarDate calendarDate = null;
            // Any token other than a string or null gives a null result.
            if (jsonToken == JsonToken.STRING) {
                calendarDate = CalendarDate.parse(jsonReader.nextString());
            }
            return calendarDate;
        }

        public void writeValue(JsonWriter jsonWriter, CalendarDate calendarDate) throws IOException {
            // A null date, or a date whose toString() is null, is written as JSON null.
            String stringValue = calendarDate == null ? null : calendarDate.toString();
            if (stringValue == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.value(stringValue);
            }
        }
    }
}
