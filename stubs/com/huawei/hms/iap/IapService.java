// Stand-in for Huawei's billing service, which the IAP SDK talks to. Its data lives here in memory,
// set by the tests and the example: it starts empty, ready, out of sandbox and unpaid, and only a
// test's own call to pay makes a payment.
package com.huawei.hms.iap;

import android.content.Intent;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.Status;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.ProductInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class IapService {
    public static final String ACTION_PAY = "io.fenteno.standin.PAYMENT_PAGE";
    public static final String ACTION_MANAGE = "io.fenteno.standin.MANAGEMENT_PAGE";
    static final String EXTRA_RETURN_CODE = "returnCode";
    static final String EXTRA_MESSAGE = "errMsg";
    static final String EXTRA_DATA = "inAppPurchaseData";

    /** The catalog: each product is answered for its own priceType. */
    public static final List<ProductInfo> catalog = new ArrayList<>();
    /** The owned purchases by price type, as InAppPurchaseData JSON. */
    public static final Map<Integer, List<String>> owned = new HashMap<>();
    /** The environment's answer: null when ready, else the failure that every call gives. */
    public static ApiException environment;
    public static boolean sandbox;

    private IapService() {}

    public static void reset() {
        catalog.clear();
        owned.clear();
        environment = null;
        sandbox = false;
    }

    public static List<String> owned(int priceType) {
        return owned.computeIfAbsent(priceType, type -> new ArrayList<>());
    }

    /**
     * The payment page's result once the user has paid: the purchase is recorded as owned, unless
     * an unconsumed purchase of that product is owned already.
     */
    public static Intent pay(Intent paymentPage) throws JSONException {
        String productId = paymentPage.getStringExtra("productId");
        int priceType = paymentPage.getIntExtra("priceType", -1);
        List<String> purchases = owned(priceType);
        for (String data : purchases) {
            JSONObject purchase = parse(data);
            if (purchase != null && productId.equals(purchase.optString("productId")) && purchase.optInt("consumptionState") == 0) {
                return result(OrderStatusCode.ORDER_PRODUCT_OWNED, "Product already owned");
            }
        }
        JSONObject purchase = new JSONObject()
                .put("productId", productId)
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("kind", priceType)
                .put("consumptionState", 0);
        if (priceType == 2) purchase.put("subscriptionId", UUID.randomUUID().toString());
        purchases.add(purchase.toString());
        return result(OrderStatusCode.ORDER_STATE_SUCCESS, null).putExtra(EXTRA_DATA, purchase.toString());
    }

    /** A payment page's result with this return code and message. */
    public static Intent result(int returnCode, String message) {
        return new Intent().putExtra(EXTRA_RETURN_CODE, returnCode).putExtra(EXTRA_MESSAGE, message);
    }

    static boolean isOwned(String data) {
        return owned.values().stream().anyMatch(purchases -> purchases.contains(data));
    }

    static Intent paymentPage(String productId, int priceType) throws ApiException {
        boolean catalogued = catalog.stream().anyMatch(product -> product.priceType == priceType && product.productId.equals(productId));
        if (!catalogued) throw new IapApiException(new Status(OrderStatusCode.ORDER_STATE_PARAM_ERROR, null));
        return new Intent(ACTION_PAY).putExtra("productId", productId).putExtra("priceType", priceType);
    }

    static String consume(String purchaseToken) throws ApiException, JSONException {
        for (List<String> purchases : owned.values()) {
            for (int i = 0; i < purchases.size(); i++) {
                JSONObject purchase = parse(purchases.get(i));
                if (purchase != null && purchase.optString("purchaseToken").equals(purchaseToken)) {
                    purchases.set(i, purchase.put("consumptionState", 1).toString());
                    return purchases.get(i);
                }
            }
        }
        throw new IapApiException(new Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, null));
    }

    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }
}
