// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
    /**
     * Plain fields here. The SDK parses these values from the result intent and gives them through
     * getters.
     */
    public int returnCode;
    public String errMsg;
    public String inAppPurchaseData;
    public String inAppDataSignature = "";
}
