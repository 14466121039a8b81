/*
 * Stand-in for the Firebase Realtime Database. The database is a hosted backend and
 * firebase-database is not served here. This keeps the tree in memory, shared by every
 * getInstance() in the process: a node is a value, or a map of child key -> node in insertion order.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Object tree;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    /** Stores a plain value (null removes) at path; "" is the root. */
    synchronized void write(String path, Object value) {
        tree = put(tree, path.isEmpty() ? new String[0] : path.split("/"), 0, value);
    }

    /** A copy of what is stored at path, or null. */
    synchronized Object read(String path) {
        Object node = tree;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int index, Object value) {
        if (index == keys.length) {
            return value;
        }
        Map<String, Object> children = node instanceof Map
                ? (Map<String, Object>) node : new LinkedHashMap<String, Object>();
        Object child = put(children.get(keys[index]), keys, index + 1, value);
        if (child == null) {
            children.remove(keys[index]);
        } else {
            children.put(keys[index], child);
        }
        return children.isEmpty() ? null : children;
    }

    private static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        return node;
    }
}
