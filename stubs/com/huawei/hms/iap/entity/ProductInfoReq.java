// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {
    /**
     * Set directly here, where the SDK class uses setters.
     */
    public int priceType;
    public List<String> productIds;
}
