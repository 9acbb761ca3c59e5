// Stand-in for the SDK core, the host program that loads this plug-in (not served here): the
// store base class. It keeps the last state and what the validator was given; it validates nothing.
package io.fenteno.billing

import android.app.Activity
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.ext.PLYEvent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

abstract class Store : CoroutineScope {

    data class Purchase(val plan: PLYPlan, val product: PLYProduct)

    /** Keeps each receipt it is handed, in order. */
    class Validator {
        val validated = mutableListOf<Validation>()
        val synchronized = mutableListOf<Pair<PLYPurchaseReceipt, PLYProduct>>()

        data class Validation(val receipt: PLYPurchaseReceipt, val isRestore: Boolean, val isSilent: Boolean, val isLast: Boolean)

        fun validate(receipt: PLYPurchaseReceipt, isRestore: Boolean, isSilent: Boolean, isLast: Boolean): Job =
            CompletableDeferred(validated.add(Validation(receipt, isRestore, isSilent, isLast)))

        fun synchronize(receipt: PLYPurchaseReceipt, product: PLYProduct, auto: Boolean): Job =
            CompletableDeferred(synchronized.add(receipt to product))
    }

    override val coroutineContext = SupervisorJob() + Dispatchers.Unconfined

    abstract var type: StoreType
    abstract val promoCodeUrl: String?
    abstract val versionCode: String
    abstract var isAvailable: Boolean

    var state: State? = null
    var currentPurchase: Purchase? = null
    var sandbox = false
    val validator = Validator()
    val purchasedFromStore = mutableListOf<Pair<String, String?>>()

    fun isSandbox() = sandbox

    fun updateState(state: State) {
        this.state = state
    }

    fun newEvent(event: PLYEvent) = PLYEventManager.newEvent(event)

    fun purchasedFromStore(productId: String, purchaseToken: String?) {
        purchasedFromStore.add(productId to purchaseToken)
    }

    open fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        currentPurchase = Purchase(plan, product)
    }

    abstract fun connect(callback: ((Boolean, PLYError?) -> Unit)?)
    abstract fun disconnect()
    abstract fun isReady(): Boolean
    abstract suspend fun checkAvailability(): Boolean
    abstract suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>
    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>
    abstract suspend fun getSubscriptionsPurchasesToken(): List<String>
    abstract suspend fun getNonConsumablesPurchasesToken(): List<String>
    abstract suspend fun handlePendingPurchases()
    abstract fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean)
    abstract fun synchronizePurchases(auto: Boolean, callback: ((PLYError) -> Unit)?)
    abstract fun cancel(activity: Activity, plan: PLYPlan?)
    abstract suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean
    abstract fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer?
    abstract fun storeCountry(): String?
}
