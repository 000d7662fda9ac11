/*
 * Parses the JSON once in the constructor, which throws JSONException on text that is not a JSON
 * object; the getters read their fields from that parse.
 */
package com.my.xiarilianqu.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: Play's JSON and its signature.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getDeveloperPayload() {
        // optString gives an empty string when the field is absent.
        return mJson.optString("developerPayload");
    }

    public String getToken() {
        return mJson.optString("purchaseToken");
    }
}
