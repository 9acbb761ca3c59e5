/*
 * Maps a Huawei IAP ProductInfo into a flat, parcelable product record and exposes it through the
 * StoreProduct interface. fromProduct copies each price, period and text field and keeps the
 * source object in original. writeToParcel and CREATOR serialize the constructor fields in one
 * fixed order, so both must change together. The offerId arguments of the accessors are never
 * used, so every offer gets the same stored values.
 */
package io.fenteno.huawei

import android.os.Parcel
import android.os.Parcelable

import com.huawei.hms.iap.entity.ProductInfo

import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType

data class HuaweiProduct(
    val description: String? = null,
    val freeTrialPeriod: String? = null,
    val introductoryPrice: String? = null,
    val introductoryPriceAmountMicros: Long,
    val introductoryPriceCycles: Int,
    val introductoryPricePeriod: String? = null,
    val originalPrice: String? = null,
    val originalPriceAmountMicros: Long,
    val price: String? = null,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String? = null,
    val productId: String,
    val subscriptionPeriod: String? = null,
    val title: String? = null,
    val type: Int,
) : StoreProduct, Parcelable {

    // Store's native product; not part of equality or parcel content
    override var original: Any? = null

    override fun priceCurrencyCode(): String? = priceCurrencyCode

    /**
     * Returns the stored micros for any offerId, including null, and never returns null even
     * though the return type is nullable.
     */
    override fun priceAmountMicros(offerId: String?): Long? = priceAmountMicros

    override fun introductoryPricePeriod(offerId: String?): String? = introductoryPricePeriod

    override fun introductoryPriceAmountMicros(offerId: String?): Long? = introductoryPriceAmountMicros

    override fun introductoryPrice(offerId: String?): String? = introductoryPrice

    override fun freeTrialPeriod(offerId: String?): String? = freeTrialPeriod

    override fun introductoryPriceCycles(offerId: String?): Int = introductoryPriceCycles

    override fun subscriptionPeriod(offerId: String?): String?  = subscriptionPeriod

    override fun price(): String? = price

    override fun productId(): String = productId

    /**
     * Always reports Huawei AppGallery, whatever Huawei price type is stored in type.
     */
    override fun type(): StoreType = StoreType.HUAWEI_APP_GALLERY

    /**
     * Zero means the parcel content holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Writes fields in the exact sequence createFromParcel reads them. Reordering or adding a
     * field on one side only shifts every later read, for example reading a Long where a String
     * was written.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(description)
        writeString(freeTrialPeriod)
        writeString(introductoryPrice)
        writeLong(introductoryPriceAmountMicros)
        writeInt(introductoryPriceCycles)
        writeString(introductoryPricePeriod)
        writeString(originalPrice)
        writeLong(originalPriceAmountMicros)
        writeString(price)
        writeLong(priceAmountMicros)
        writeString(priceCurrencyCode)
        writeString(productId)
        writeString(subscriptionPeriod)
        writeString(title)
        writeInt(type)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable machinery looks
         * up by that name.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<HuaweiProduct> {
            override fun createFromParcel(parcel: Parcel): HuaweiProduct {
                return parcel.run {
                    // original is not restored here, so a product read back from a parcel has
                    // original set to null. The !! on productId holds because writeToParcel always
                    // writes the non-null productId at that position.
                    HuaweiProduct(
                        description = readString(),
                        freeTrialPeriod = readString(),
                        introductoryPrice = readString(),
                        introductoryPriceAmountMicros = readLong(),
                        introductoryPriceCycles = readInt(),
                        introductoryPricePeriod = readString(),
                        originalPrice = readString(),
                        originalPriceAmountMicros = readLong(),
                        price = readString(),
                        priceAmountMicros = readLong(),
                        priceCurrencyCode = readString(),
                        productId = readString()!!,
                        subscriptionPeriod = readString(),
                        title = readString(),
                        type = readInt()
                    )
                }
            }

            // The framework uses this when unparceling arrays, and every slot starts as null.
            override fun newArray(size: Int): Array<HuaweiProduct?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Maps Huawei's field names onto the shared ones. For example, subSpecialPrice becomes
         * introductoryPrice and priceType becomes type.
         */
        fun fromProduct(product: ProductInfo): HuaweiProduct {
            return HuaweiProduct(
                description = product.productDesc,
                freeTrialPeriod = product.subFreeTrialPeriod,
                introductoryPrice = product.subSpecialPrice,
                introductoryPriceAmountMicros = product.subSpecialPriceMicros,
                introductoryPriceCycles = product.subSpecialPeriodCycles,
                introductoryPricePeriod = product.subSpecialPeriod,
                originalPrice = product.originalLocalPrice,
                originalPriceAmountMicros = product.originalMicroPrice,
                price = product.price,
                priceAmountMicros = product.microsPrice,
                priceCurrencyCode = product.currency,
                productId = product.productId,
                subscriptionPeriod = product.subPeriod,
                title = product.productName,
                type = product.priceType
            ).apply {
                // Set after construction because original is a body property rather than a
                // constructor parameter, so it stays out of equals, hashCode and the parcel.
                original = product
            }
        }
    }
}
