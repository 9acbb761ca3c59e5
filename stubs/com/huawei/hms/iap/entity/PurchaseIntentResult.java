// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

import com.huawei.hms.common.Status;

public class PurchaseIntentResult {
    /**
     * A public field here. The SDK class gives this status through a getter.
     */
    public final Status status;

    public PurchaseIntentResult(Status status) {
        this.status = status;
    }
}
