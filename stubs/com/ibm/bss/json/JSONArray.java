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
        try {
            return new JSONArray(new org.json.JSONArray(text));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return array.length();
    }

    public String getString(int index) throws JSONException {
        try {
            return array.getString(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(array.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        try {
            return new JSONArray(array.getJSONArray(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
