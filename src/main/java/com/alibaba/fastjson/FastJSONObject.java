package com.alibaba.fastjson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON object of the voice chat's signaling messages, on Android's org.json. A text that is
 * not a JSON object, and a value JSON can't hold, end in FastJSONException.
 */
public class FastJSONObject {
    private final JSONObject mObject;

    public FastJSONObject() {
        this(new JSONObject());
    }

    private FastJSONObject(JSONObject object) {
        mObject = object;
    }

    public static FastJSONObject parseObject(String text) {
        try {
            return new FastJSONObject(new JSONObject(text));
        } catch (JSONException e) {
            throw new FastJSONException("not a JSON object: " + text, e);
        }
    }

    public FastJSONObject put(String key, Object value) {
        try {
            mObject.put(key, value instanceof FastJSONObject ? ((FastJSONObject) value).mObject : value);
        } catch (JSONException e) {
            throw new FastJSONException(e.getMessage(), e);
        }
        return this;
    }

    public String optString(String key) {
        return mObject.optString(key);
    }

    public int optInt(String key) {
        return mObject.optInt(key);
    }

    public FastJSONObject optJSONObject(String key) {
        JSONObject object = mObject.optJSONObject(key);
        return object == null ? null : new FastJSONObject(object);
    }

    @Override
    public String toString() {
        return mObject.toString();
    }
}
