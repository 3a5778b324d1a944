/*
 * Collects one ad event's fields and renders them as JSON text. The constructors fix name,
 * adNetwork and revenue, and callers fill the public adUnitId, networkName and errorMessage
 * afterwards. toJson serializes through the overridable toJsonObject, so subclasses can append
 * their own keys.
 */
package com.obvero.adprovider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad event as Unity reads it: one JSON object of the fields under their own names, a null
 * field left out.
 */
public class Message {
    private final String name;
    private final String adNetwork;
    /**
     * A boxed Float, so an event without revenue keeps null here and the revenue key is dropped.
     */
    private final Float revenue;
    public String adUnitId;
    public String networkName;
    public String errorMessage;

    public Message(String name) {
        this(name, null, null);
    }

    public Message(String name, String adNetwork, Float revenue) {
        this.name = name;
        this.adNetwork = adNetwork;
        this.revenue = revenue;
    }

    /**
     * Throws when the JSON can't be made, e.g. for a revenue that is NaN or infinite.
     */
    public String toJson() throws JSONException {
        return toJsonObject().toString();
    }

    protected JSONObject toJsonObject() throws JSONException {
        // Keys follow this insertion order, and AdProviderTest expects name, adUnitId, adNetwork,
        // revenue in exactly that sequence.
        return new JSONObject()
                .putOpt("name", name)
                .putOpt("adUnitId", adUnitId)
                .putOpt("networkName", networkName)
                .putOpt("adNetwork", adNetwork)
                .putOpt("revenue", revenue)
                .putOpt("errorMessage", errorMessage);
    }
}
