/*
 * Stand-in for a Firebase Realtime Database reference (the database is a hosted backend and
 * firebase-database is not served here). A path into FirebaseDatabase's in-memory tree.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {

    private static long lastPushStamp;

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** A child with a new key; keys are unique and sort in the order they were made. */
    public DatabaseReference push() {
        long stamp;
        synchronized (DatabaseReference.class) {
            stamp = Math.max(System.currentTimeMillis() * 1000, lastPushStamp + 1);
            lastPushStamp = stamp;
        }
        return child(String.format(Locale.ROOT, "-%019d", stamp));
    }

    public DatabaseReference child(String pathString) {
        String sub = normalize(pathString);
        if (sub.isEmpty()) {
            throw new IllegalArgumentException("Empty child path");
        }
        return new DatabaseReference(database, path.isEmpty() ? sub : path + "/" + sub);
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores the value here: plain values as they are, other objects as a map of their getters. */
    public Task<Void> setValue(Object value) {
        database.write(path, toPlain(value));
        return Tasks.forResult(null);
    }

    /** What is stored here: a value, a map of children in insertion order, or null. */
    public Object getValue() {
        return database.read(path);
    }

    static String normalize(String pathString) {
        StringBuilder normal = new StringBuilder();
        for (String key : (pathString == null ? "" : pathString).split("/")) {
            if (!key.isEmpty()) {
                normal.append(normal.length() == 0 ? "" : "/").append(key);
            }
        }
        return normal.toString();
    }

    /** Plain values as they are; any other object as a map of its public getters' values. */
    private static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            if (!name.startsWith("get") || name.equals("getClass") || method.getParameterTypes().length != 0
                    || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            try {
                Object property = toPlain(method.invoke(value));
                if (property != null) {
                    map.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), property);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not read " + name + " of " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }
}
