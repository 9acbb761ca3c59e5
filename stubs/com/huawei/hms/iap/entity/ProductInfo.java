// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

/** A catalog entry; prices in micros are the price times one million. */
public class ProductInfo {
    /**
     * Public fields here. The SDK class gives each of these values through a getter.
     */
    public String productId;
    public int priceType;
    public String price;
    public long microsPrice;
    public String currency;
    public String productDesc;
    public String originalLocalPrice;
    public long originalMicroPrice;
    public String productName;
    public String subPeriod;
    public String subFreeTrialPeriod;
    public String subSpecialPrice;
    public long subSpecialPriceMicros;
    public String subSpecialPeriod;
    public int subSpecialPeriodCycles;
}
