/*
 * Holds a serializable session token that is never null: it starts as an empty string, and
 * setToken stores an empty string when given null.
 */
package com.cytavan.powerup;

import java.io.Serializable;

public class Session implements Serializable {
    private static final long serialVersionUID = 3L;

    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Session.ser";

    private static final String TAG = "Session";

    private String _token = "";

    public String getToken() {
        return _token;
    }

    public void setToken(String value) {
        _token = value == null ? "" : value;
    }
}
