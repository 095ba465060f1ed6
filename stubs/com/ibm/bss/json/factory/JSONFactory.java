package com.ibm.bss.json.factory;

import com.ibm.bss.json.JSONArray;
import com.ibm.bss.json.JSONObject;

/**
 * Stand-in for the platform's JSON library, which no registry serves: an empty object or
 * array, whose <code>parse</code> reads one from text.
 */
public class JSONFactory {

    public static JSONObject createJSONObject() {
        return new JSONObject();
    }

    public static JSONArray createJSONArray() {
        return new JSONArray();
    }
}
