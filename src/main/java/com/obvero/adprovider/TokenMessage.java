/*
 * Extends the event JSON with one key, token, put after all base keys so it comes last, and
 * dropped while token is null.
 */
package com.obvero.adprovider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token event: name, adUnitId, and the token or the errorMessage.
 */
public class TokenMessage extends Message {
    public String token;

    public TokenMessage(String name) {
        super(name);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return super.toJsonObject().putOpt("token", token);
    }
}
