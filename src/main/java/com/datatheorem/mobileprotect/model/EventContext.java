/*
 * Carries an event's attributes map as given. SdkEvent sorts a copy of this map by key when it
 * writes the log line.
 */
package com.datatheorem.mobileprotect.model;

import java.util.Map;

/**
 * The attributes of one SDK event, such as sensitive_api_name and is_from_sdk.
 */
public class EventContext {

    private final Map<String, String> attributes;

    public EventContext(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
