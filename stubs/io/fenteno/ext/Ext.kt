// Stand-in for the SDK core, the host program that loads this plug-in (not served here): the
// types that stores share.
package io.fenteno.ext

import android.util.Log
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseReceipt

enum class DistributionType { RENEWING_SUBSCRIPTION, NON_RENEWING_SUBSCRIPTION, NON_CONSUMABLE, CONSUMABLE, UNKNOWN }

enum class StoreType { HUAWEI_APP_GALLERY }

class PLYSubscriptionOffer

interface StoreProduct {
    var original: Any?
    fun priceCurrencyCode(): String?
    fun priceAmountMicros(offerId: String?): Long?
    fun introductoryPricePeriod(offerId: String?): String?
    fun introductoryPriceAmountMicros(offerId: String?): Long?
    fun introductoryPrice(offerId: String?): String?
    fun freeTrialPeriod(offerId: String?): String?
    fun introductoryPriceCycles(offerId: String?): Int?
    fun subscriptionPeriod(offerId: String?): String?
    fun price(): String?
    fun productId(): String
    fun type(): StoreType
}

sealed class State {
    data object Setup : State()
    data object Disconnected : State()
    data object AlreadyPurchased : State()
    data class Error(val code: Int) : State() {
        var error: PLYError? = null
    }
    data class ValidatePurchase(val receipt: PLYPurchaseReceipt) : State()
    data class RestorePurchases(val receipts: List<PLYPurchaseReceipt>, val isSilent: Boolean) : State()
    data class RestorationNoProducts(val isSilent: Boolean) : State()
}

sealed class PLYEvent {
    data class InAppPurchasing(val vendorId: String?, val offerId: String?) : PLYEvent()
    data class InAppPurchaseFailed(val error: PLYError, val vendorId: String?, val offerId: String?) : PLYEvent()
    data class InAppNotAvailable(val exception: Exception) : PLYEvent()
    data class InAppRestored(val vendorId: String?) : PLYEvent()
    data class RestoreSucceeded(val vendorId: String?) : PLYEvent()
    data class RestoreFailed(val error: PLYError?, val vendorId: String?) : PLYEvent()
}

object PLYLogger {
    private const val TAG = "PLYLogger"

    fun d(message: String) = Log.d(TAG, message)
    fun w(message: String, throwable: Throwable? = null) = Log.w(TAG, message, throwable)
    fun e(message: String, throwable: Throwable? = null) = Log.e(TAG, message, throwable)
    fun internalLog(message: String) = Log.v(TAG, message)
}
