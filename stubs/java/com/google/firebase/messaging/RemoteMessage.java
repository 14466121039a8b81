/*
 * Stand-in for Firebase Cloud Messaging's message (the push server is a hosted backend that is not
 * served here). Built from the extras of the push Intent: "from" is the sender, "notification_body"
 * the notification's body, every other String extra is the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_NOTIFICATION_BODY = "notification_body";

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString(EXTRA_FROM);
        Map<String, String> payload = new LinkedHashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(EXTRA_FROM) && !key.equals(EXTRA_NOTIFICATION_BODY)) {
                payload.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(payload);
        notification = extras.containsKey(EXTRA_NOTIFICATION_BODY)
                ? new Notification(extras.getString(EXTRA_NOTIFICATION_BODY)) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
