package com.ibm.bss.json;

import java.util.function.Supplier;

/**
 * Stand-in for the platform's JSON library, which no registry serves: the error of
 * {@link JSONObject} and {@link JSONArray}, carrying org.json's.
 */
public class JSONException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /**
     * @return what the org.json call gives, its error turned into this one
     */
    static <T> T wrap(Supplier<T> call) throws JSONException {
        try {
            return call.get();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
