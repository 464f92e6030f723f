/*
 * Marks a string body part as application/json, which the session upload uses for its json_data
 * part.
 */
package com.alvatia.framework.cloud.cloudapi;

import retrofit.mime.TypedString;

public class JsonTypedString extends TypedString {

    public JsonTypedString(String string) {
        super(string);
    }

    @Override
    public String mimeType() {
        return "application/json";
    }
}
