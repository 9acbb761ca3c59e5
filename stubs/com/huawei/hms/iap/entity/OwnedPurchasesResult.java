// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    /**
     * A public field here. The SDK class uses a getter, and its result also carries signatures and
     * a continuation token.
     */
    public final List<String> inAppPurchaseDataList;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
    }
}
