package com.google.firebase.database;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small working replacement for Firebase Realtime Database, which no registry here serves: values
 * are kept in memory by path, and a value listener hears the current value when it is added and,
 * unless it asked for a single event, again after each change under its path.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> leaves = new HashMap<>();
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void setValue(String path, Object value) {
        leaves.keySet().removeIf(key -> isUnder(key, path));
        if (value != null) {
            leaves.put(path, value);
        }
        for (Map.Entry<ValueEventListener, String> entry : listeners.entrySet()) {
            if (isUnder(path, entry.getValue()) || isUnder(entry.getValue(), path)) {
                entry.getKey().onDataChange(new DataSnapshot(valueAt(entry.getValue())));
            }
        }
    }

    synchronized void addValueEventListener(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        listener.onDataChange(new DataSnapshot(valueAt(path)));
    }

    synchronized void addListenerForSingleValueEvent(String path, ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(valueAt(path)));
    }

    /** A leaf's value, or a map of the children under path, or null when nothing is there. */
    private Object valueAt(String path) {
        if (leaves.containsKey(path)) {
            return leaves.get(path);
        }
        Map<String, Object> children = new HashMap<>();
        for (String key : leaves.keySet()) {
            if (!key.equals(path) && isUnder(key, path)) {
                String rest = path.isEmpty() ? key : key.substring(path.length() + 1);
                String name = rest.split("/")[0];
                children.put(name, valueAt(path.isEmpty() ? name : path + "/" + name));
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static boolean isUnder(String path, String parent) {
        return parent.isEmpty() || path.equals(parent) || path.startsWith(parent + "/");
    }
}
