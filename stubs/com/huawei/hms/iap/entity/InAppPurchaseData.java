// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, parsed from its JSON. */
public class InAppPurchaseData {
    public final String productId;
    public final String purchaseToken;
    public final String subscriptionId;
    public final int kind;
    public final int consumptionState;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        productId = data.optString("productId", null);
        purchaseToken = data.optString("purchaseToken", null);
        subscriptionId = data.optString("subscriptionId", null);
        kind = data.optInt("kind");
        consumptionState = data.optInt("consumptionState");
    }
}
