/*
 * Holds one typed key/value pair for a check-in event, so that entries can be collected, sorted by
 * key and later written into a CheckinEvent. Each subclass keeps its value boxed and unboxes it
 * only in setValue, where it picks the matching CheckinEvent.setValue overload; toString shows
 * key=value for logs.
 */
package com.motorola.camera.analytics;

/**
 * One key/value pair of a check-in event. Entries sort by key.
 */
public abstract class CheckInEntry implements Comparable<CheckInEntry> {
    protected final String mKey;

    protected CheckInEntry(String key) {
        mKey = key;
    }

    /**
     * Writes this entry into the event.
     */
    public abstract void setValue(CheckinEvent event);

    protected abstract Object getValue();

    @Override
    public int compareTo(CheckInEntry another) {
        // Orders by key alone with String.compareTo, so two entries with the same key compare
        // equal whatever their values, and a null key throws NullPointerException.
        return mKey.compareTo(another.mKey);
    }

    @Override
    public String toString() {
        return mKey + "=" + getValue();
    }

    /**
     * The value goes to the event as text, unchanged. A null value is passed on to CheckinEvent,
     * whose StringBuilder appends it as "null".
     */
    public static class CheckInStringEntry extends CheckInEntry {
        private final String mValue;

        public CheckInStringEntry(String key, String value) {
            super(key);
            mValue = value;
        }

        @Override
        public void setValue(CheckinEvent event) {
            event.setValue(mKey, mValue);
        }

        @Override
        protected Object getValue() {
            return mValue;
        }
    }

    public static class CheckInBoolEntry extends CheckInEntry {
        private final Boolean mValue;

        public CheckInBoolEntry(String key, Boolean value) {
            super(key);
            mValue = value;
        }

        @Override
        public void setValue(CheckinEvent event) {
            // Unboxing here throws NullPointerException when the entry was built with a null
            // Boolean, so null must not reach this entry.
            event.setValue(mKey, mValue.booleanValue());
        }

        @Override
        protected Object getValue() {
            return mValue;
        }
    }

    public static class CheckInIntEntry extends CheckInEntry {
        private final Integer mValue;

        public CheckInIntEntry(String key, Integer value) {
            super(key);
            mValue = value;
        }

        @Override
        public void setValue(CheckinEvent event) {
            // Unboxes to call the int overload. As with the other boxed entries, a null value
            // fails here rather than at construction.
            event.setValue(mKey, mValue.intValue());
        }

        @Override
        protected Object getValue() {
            return mValue;
        }
    }

    public static class CheckInDoubleEntry extends CheckInEntry {
        private final Double mValue;

        public CheckInDoubleEntry(String key, Double value) {
            super(key);
            mValue = value;
        }

        @Override
        public void setValue(CheckinEvent event) {
            event.setValue(mKey, mValue.doubleValue());
        }

        @Override
        protected Object getValue() {
            return mValue;
        }
    }

    public static class CheckInLongEntry extends CheckInEntry {
        private final Long mValue;

        public CheckInLongEntry(String key, Long value) {
            super(key);
            mValue = value;
        }

        @Override
        public void setValue(CheckinEvent event) {
            event.setValue(mKey, mValue.longValue());
        }

        @Override
        protected Object getValue() {
            return mValue;
        }
    }
}
