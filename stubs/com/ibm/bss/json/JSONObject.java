package com.ibm.bss.json;

/**
 * Stand-in for the platform's JSON library, which no registry serves: hands the work to org.json.
 */
public class JSONObject {
    private final org.json.JSONObject object;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    JSONObject(org.json.JSONObject object) {
        this.object = object;
    }

    public JSONObject parse(String text) throws JSONException {
        return JSONException.wrap(() -> new JSONObject(new org.json.JSONObject(text)));
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public String getString(String key) throws JSONException {
        return JSONException.wrap(() -> object.getString(key));
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return JSONException.wrap(() -> new JSONObject(object.getJSONObject(key)));
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return JSONException.wrap(() -> new JSONArray(object.getJSONArray(key)));
    }
}
