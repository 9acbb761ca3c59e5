// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    /**
     * A public field here. The SDK class gives this list through a getter.
     */
    public final List<ProductInfo> productInfoList;

    public ProductInfoResult(List<ProductInfo> productInfoList) {
        this.productInfoList = productInfoList;
    }
}
