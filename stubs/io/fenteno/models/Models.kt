// Stand-in for the SDK core, the host program that loads this plug-in (not served here): the
// models that it hands to stores.
package io.fenteno.models

import io.fenteno.ext.DistributionType

open class PLYError : Exception() {
    override var message: String? = null

    object PaymentCancelled : PLYError()
    object HuaweiAccountNotLogged : PLYError()
    class Unknown : PLYError()
}

data class PLYPlan(val vendorId: String?, val store_product_id: String?, val type: DistributionType, val name: String? = vendorId)

data class PLYProduct(val vendorId: String?, val plans: List<PLYPlan>)

class PLYPromoOffer

data class PLYPurchaseReceipt(
    val productId: String,
    val purchaseToken: String,
    val subscriptionId: String? = null,
    val isConsumable: Boolean = false,
)
