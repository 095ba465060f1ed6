package com.ibm.bss.json;

/**
 * Stand-in for the platform's JSON library, which no registry serves: the error of
 * {@link JSONObject} and {@link JSONArray}, carrying org.json's.
 */
public class JSONException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
