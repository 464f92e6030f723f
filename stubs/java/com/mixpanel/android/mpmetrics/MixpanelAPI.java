package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics client: one instance per token, tracked events and people properties
 * kept in memory. Nothing is sent anywhere; flush only counts.
 */
public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    /** Tracked events in order, each with its name under "event" and its properties. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    public String distinctId;
    public int flushCount;

    private final People people = new People();

    /**
     * The context is ignored here, while Mixpanel keys instances by context and token.
     */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName, JSONObject properties) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName);
            event.put("properties", properties);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        events.add(event);
    }

    public void identify(String id) {
        distinctId = id;
    }

    public People getPeople() {
        return people;
    }

    /**
     * Only counts here, while Mixpanel sends queued events and updates to its servers.
     */
    public void flush() {
        flushCount++;
    }

    /** People profile of the identified user. */
    public static class People {

        public String distinctId;
        public final Map<String, Object> properties = new HashMap<String, Object>();

        public void identify(String id) {
            distinctId = id;
        }

        public void set(String property, Object value) {
            properties.put(property, value);
        }
    }
}
