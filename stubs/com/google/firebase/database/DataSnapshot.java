package com.google.firebase.database;

/**
 * The value at a path of the in-memory FirebaseDatabase replacement: a leaf value, a map of
 * children, or null.
 */
public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
