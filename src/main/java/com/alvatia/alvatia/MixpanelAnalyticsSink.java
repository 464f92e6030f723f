/*
 * Forwards analytics events to Mixpanel with an App Build property on every event, and links a
 * user id and email to the Mixpanel profile.
 */
package com.alvatia.alvatia;

import com.alvatia.framework.codec.LogFacade.Attribute;
import com.alvatia.framework.codec.LogFacade.LogSink;
import com.alvatia.framework.codec.Logger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalyticsSink implements LogSink {

    private final String appBuild;

    private MixpanelAPI mixpanel;

    public MixpanelAnalyticsSink(MixpanelAPI mixpanel, String appBuild) {
        this.appBuild = appBuild;
        this.mixpanel = mixpanel;
    }

    @Override
    public void logEvent(String event, Attribute... attributes) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("App Build", appBuild);
            // Attributes are put after App Build, so one with that key replaces the build value; a
            // null array sends the event with the build only.
            if (attributes != null) {
                for (Attribute attribute : attributes) {
                    properties.put(attribute.getKey(), attribute.getValue());
                }
            }
            mixpanel.track(event, properties);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    @Override
    public void logEvent(String distinctUserId, String email) {
        // The same id identifies both the tracked events and the people profile before its Email
        // is set.
        mixpanel.identify(distinctUserId);
        mixpanel.getPeople().identify(distinctUserId);
        mixpanel.getPeople().set("Email",email);
    }
}
