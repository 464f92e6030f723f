/*
 * Static front for structured event logging: every call goes to one shared LogSink, which starts
 * as a NoOpLogSink that drops everything until setSink installs another. An event carries either a
 * free-text message or a list of key/value Attribute pairs.
 */
package com.alvatia.framework.codec;

public class LogFacade {

    /**
     * Key/value pair attached to an event; the key may never be null, and the primitive
     * constructors box their value into the Object field.
     */
    public static class Attribute {

        private final String key;
        private final Object value;

        public Attribute(String key, String value) {
            if (key == null) throw new IllegalArgumentException("Key cannot be null");
            // Only the String form rejects a null value, since the primitive forms cannot receive
            // one.
            if (value == null) throw new IllegalArgumentException("Value cannot be null");
            this.key = key;
            this.value = value;
        }

        public Attribute(String key, long value) {
            if (key == null) throw new IllegalArgumentException("Key cannot be null");
            this.key = key;
            this.value = value;
        }

        public Attribute(String key, int value) {
            if (key == null) throw new IllegalArgumentException("Key cannot be null");
            this.key = key;
            this.value = value;
        }

        public Attribute(String key, float value) {
            if (key == null) throw new IllegalArgumentException("Key cannot be null");
            this.key = key;
            this.value = value;
        }

        public Attribute(String key, boolean value) {
            if (key == null) throw new IllegalArgumentException("Key cannot be null");
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }

    public interface LogSink {

        void logEvent(String event, LogFacade.Attribute... attributes);

        void logEvent(String event, String message);
    }

    private static LogSink sink = new NoOpLogSink();

    public static void setSink(LogSink newSink) {
        // Replaces the sink for every caller in the process; events logged before the switch are
        // not replayed to the new sink.
        sink = newSink;
    }

    public static void logEvent(String event, Attribute... attributes) {
        sink.logEvent(event, attributes);
    }

    public static void logEvent(String event, String message) {
        sink.logEvent(event, message);
    }
}
