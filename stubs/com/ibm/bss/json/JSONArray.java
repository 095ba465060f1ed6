package com.ibm.bss.json;

/**
 * Stand-in for the platform's JSON library, which no registry serves: hands the work to org.json.
 */
public class JSONArray {
    private final org.json.JSONArray array;

    public JSONArray() {
        this(new org.json.JSONArray());
    }

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public JSONArray parse(String text) throws JSONException {
        return JSONException.wrap(() -> new JSONArray(new org.json.JSONArray(text)));
    }

    public int length() {
        return array.length();
    }

    public String getString(int index) throws JSONException {
        return JSONException.wrap(() -> array.getString(index));
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        return JSONException.wrap(() -> new JSONObject(array.getJSONObject(index)));
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        return JSONException.wrap(() -> new JSONArray(array.getJSONArray(index)));
    }
}
