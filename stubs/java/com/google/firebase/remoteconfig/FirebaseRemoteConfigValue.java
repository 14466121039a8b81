/*
 * Stand-in for Firebase Remote Config's value type (the config server is a hosted backend that is
 * not served here). One value as FirebaseRemoteConfig resolved it: its text and where it came from.
 */
package com.google.firebase.remoteconfig;

import java.util.Locale;

public class FirebaseRemoteConfigValue {

    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public String asString() {
        return value;
    }

    /** true/1/yes and false/0/no, any case; anything else is not a boolean. */
    public boolean asBoolean() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return false;
        }
        String text = value.trim().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("1") || text.equals("yes")) {
            return true;
        }
        if (text.equals("false") || text.equals("0") || text.equals("no")) {
            return false;
        }
        throw new IllegalArgumentException("[" + value + "] is not a boolean");
    }

    public double asDouble() {
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + value + "] is not a number", e);
        }
    }

    /** VALUE_SOURCE_REMOTE, VALUE_SOURCE_DEFAULT or VALUE_SOURCE_STATIC. */
    public int getSource() {
        return source;
    }
}
