/*
 * Stand-in for a Firebase Realtime Database reference (the database is a hosted backend and
 * firebase-database is not served here). A path into FirebaseDatabase's in-memory tree.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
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
            if (key.isEmpty()) {
                continue;
            }
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new IllegalArgumentException("Invalid key in path: " + pathString);
            }
            normal.append(normal.length() == 0 ? "" : "/").append(key);
        }
        return normal.toString();
    }

    private static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putIfPresent(map, String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        TreeMap<String, Object> properties = new TreeMap<>();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            boolean getter = name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class;
            boolean is = name.startsWith("is") && name.length() > 2
                    && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class);
            if ((!getter && !is) || method.getParameterTypes().length != 0
                    || Modifier.isStatic(method.getModifiers()) || name.equals("getClass")) {
                continue;
            }
            String rest = name.substring(getter ? 3 : 2);
            String property = Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            try {
                method.setAccessible(true);
                properties.put(property, toPlain(method.invoke(value)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalArgumentException("Could not read " + name + " of " + value.getClass().getName(), e);
            }
        }
        if (properties.isEmpty()) {
            throw new IllegalArgumentException("No public getters to store on " + value.getClass().getName());
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            putIfPresent(map, entry.getKey(), entry.getValue());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
