/*
 * Implements the Store contract on top of the HMS in-app purchase client. It connects, checks
 * availability, fetches products and owned purchases, restores and synchronizes, buys, cancels and
 * consumes. Each HMS task is bridged to coroutines with suspendCancellableCoroutine, and most
 * failures resume with false or an empty list instead of throwing. Purchases and HMS resolution
 * need a foreground screen, so purchase() and checkAvailableSuspend() start PLYHuaweiActivity, and
 * onActivityReady receives that activity with its request code. currentPurchase carries the plan
 * from the start of a purchase to its result in onPurchaseStateChanged, and restore also writes
 * it.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsSandboxActivatedReq
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.StartIapActivityReq
import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Holds at most one live internal activity at a time, in the activity field, and reaches HMS
 * through context for every call that does not need a screen.
 */
class HuaweiStore: Store() {

    override var type = StoreType.HUAWEI_APP_GALLERY

    /**
     * No promo code page is offered for this store.
     */
    override val promoCodeUrl: String? = null
    /**
     * Resolved on first use from PLYManager, so PLYManager.context must be set before any HMS call
     * here runs.
     */
    internal val context: Context by lazy { PLYManager.context }

    override val versionCode = BuildConfig.HUAWEI_VERSION_CODE

    /**
     * Starts false and is set to true only inside checkAvailableSuspend, once isEnvReady succeeds;
     * isReady() returns it unchanged, and nothing in this class resets it.
     */
    override var isAvailable = false

    /**
     * The internal activity in front for a purchase or a resolution. onActivityReady sets it, and
     * onPurchaseStateChanged and disconnect finish and clear it.
     */
    var activity: PLYHuaweiActivity? = null

    /**
     * Thrown out of checkAvailableSuspend and mapped to PLYError.HuaweiAccountNotLogged in
     * checkAvailability.
     */
    class HuaweiAccountNotLogged: Throwable()

    /**
     * Registers this instance with HuaweiActivityLinker so the internal activity can reach it,
     * then reports success at once; no HMS call is made here, and readiness is only learned
     * through checkAvailability.
     */
    override fun connect(callback: ((Boolean, PLYError?) -> Unit)?) {
        HuaweiActivityLinker.manager = this
        updateState(State.Setup)
        callback?.invoke(true, null)
    }

    /**
     * Undoes connect: the state goes to Disconnected, any open internal activity is finished, and
     * the linker no longer points at this store.
     */
    override fun disconnect() {
        updateState(State.Disconnected)
        activity?.finish()
        activity = null
        HuaweiActivityLinker.manager = null
    }

    override fun isReady(): Boolean {
        return isAvailable
    }

    /**
     * Suspends until HMS reports whether IAP can be used. A readiness failure with a resolution
     * starts the internal activity with code 667 so the user can resolve it, and yields false.
     * Status 60050 becomes HuaweiAccountNotLogged, and any other failure yields false.
     */
    private suspend fun checkAvailableSuspend() = suspendCancellableCoroutine<Boolean> { continuation ->
        Iap.getIapClient(context).isEnvReady()
            .addOnSuccessListener {
                // Availability is marked as soon as the environment is ready. The sandbox query
                // that follows resolves to true whether it succeeds or fails, and its success sets
                // the sandbox flag.
                isAvailable = true
                PLYLogger.d("[HuaweiServices] is available")
                Iap.getIapClient(context).isSandboxActivated(IsSandboxActivatedReq())
                    .addOnSuccessListener(IsAvailableSuccessListener(this, continuation))
                    .addOnFailureListener(IsAvailableFailureListener(continuation))
            }
            .addOnFailureListener { e ->
                if (e is ResolvableApiException) {
                    // Resolution is started from the internal activity (request code 667)
                    HuaweiActivityLinker.resolvableApiException = e
                    context.startActivity(PLYHuaweiActivity.newIntent(context, 667).apply {
                        // Starting from a Context that is not an activity requires
                        // FLAG_ACTIVITY_NEW_TASK on Android, and EXCLUDE_FROM_RECENTS keeps the
                        // helper screen out of the recents list.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    })
                    // The caller gets false at once, without waiting for the user to finish the
                    // resolution.
                    continuation.resume(false)
                } else if (e is IapApiException) {
                    PLYLogger.w("[HuaweiServices] is not available", e)
                    when (e.status.statusCode) {
                        60050 -> {
                            // Huawei account not logged in
                            continuation.resumeWithException(HuaweiAccountNotLogged())
                        }
                        else -> {
                            continuation.resume(false)
                        }
                    }
                } else {
                    continuation.resume(false)
                }
            }
    }

    /**
     * Every failure of the check, including exceptions that do not come from HMS, ends as false.
     * The one exception is a not-logged-in account, which surfaces as
     * PLYError.HuaweiAccountNotLogged, and only when the package checked below has a launch intent
     * on the device.
     */
    @Throws(PLYError.HuaweiAccountNotLogged::class)
    override suspend fun checkAvailability(): Boolean {
        try {
            PLYLogger.d("Checking [HuaweiServices] availability")
            return checkAvailableSuspend()
        } catch (e: Throwable) {
            if (context.packageManager.getLaunchIntentForPackage("com.huawei.appmarket") != null) {
                when (e) {
                    is HuaweiAccountNotLogged -> throw PLYError.HuaweiAccountNotLogged
                    else -> return false
                }
            } else {
                return false
            }
        }
    }

    /**
     * Plans without a store_product_id are left out of the request. A failed query resumes with an
     * empty list instead of throwing, and raises InAppNotAvailable.
     */
    override suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct> = suspendCancellableCoroutine { continuation ->
        if (continuation.isActive) {
            // Example: plans with ids a, null and b give [a, b]. If every id is null, the request
            // is still sent with an empty list.
            val productIds = mutableListOf<String>()
            plans.forEach { plan ->
                plan.store_product_id?.let { productIds.add(it) }
            }
            PLYLogger.d("[HuaweiServices] Fetching store products: $productIds")

            val req = ProductInfoReq().apply {
                // The query takes a single price type, so every id in the request is looked up
                // under that one type, and UNKNOWN is looked up as a subscription.
                priceType = when (type) {
                    DistributionType.RENEWING_SUBSCRIPTION,
                    DistributionType.NON_RENEWING_SUBSCRIPTION,
                    DistributionType.UNKNOWN -> PRICE_TYPE_SUBSCRIPTION
                    DistributionType.NON_CONSUMABLE -> PRICE_TYPE_NON_CONSUMABLE
                    DistributionType.CONSUMABLE -> PRICE_TYPE_CONSUMABLE
                }
                this.productIds = productIds
            }

            Iap.getIapClient(context).obtainProductInfo(req)
                .addOnSuccessListener(GetProductsSuccessListener(continuation))
                .addOnFailureListener(GetProductsFailureListener(productIds, this, continuation))
        }
    }

    /**
     * Only subscription records are requested, whatever type is passed. Unparsable data, product
     * ids with no matching plan and repeated plans are dropped.
     */
    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan> = suspendCancellableCoroutine { continuation ->
        if (continuation.isActive) {

            val req = OwnedPurchasesReq().apply {
                priceType = PRICE_TYPE_SUBSCRIPTION
            }
            Iap.getIapClient(context).obtainOwnedPurchaseRecord(req)
                .addOnSuccessListener(GetHistorySuccessListener(continuation))
                .addOnFailureListener(GetHistoryFailureListener(continuation))
        }
    }

    /**
     * Both token lists are always empty; this store reports owned items through restore and
     * synchronize instead.
     */
    override suspend fun getSubscriptionsPurchasesToken() = emptyList<String>()
    override suspend fun getNonConsumablesPurchasesToken() = emptyList<String>()

    /**
     * Nothing is handled here; purchase results arrive through onPurchaseStateChanged.
     */
    override suspend fun handlePendingPurchases() = Unit

    /**
     * triedToPurchaseProductId marks the receipt whose event becomes InAppRestored instead of
     * RestoreSucceeded. onPurchaseStateChanged passes the current product id here when HMS reports
     * AlreadyOwned.
     */
    override fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean) {
        launch {
            val receipts = mutableListOf<PLYPurchaseReceipt>()

            // The three queries run one after another: subscriptions, then consumables, then
            // non-consumables. Each helper yields an empty list on failure, so a failed query only
            // drops its own kind.
            receipts.addAll(restoreSubscriptions())
            receipts.addAll(restoreConsumables())
            receipts.addAll(restoreNonConsumables())

            // The list is empty both when nothing is owned and when every query failed, and both
            // cases report RestoreFailed and RestorationNoProducts.
            if (receipts.isEmpty()) {
                newEvent(PLYEvent.RestoreFailed(null, null))
                updateState(State.RestorationNoProducts(isSilent))
                return@launch
            } else {
                receipts.forEach {
                    // vendorId is null when no plan matches the product id, and the event is still
                    // sent.
                    val vendorId = PLYProductsManager.getPlanFromStoreProductId(it.productId)?.vendorId
                    if (triedToPurchaseProductId == it.productId) {
                        newEvent(PLYEvent.InAppRestored(vendorId))
                    } else {
                        newEvent(PLYEvent.RestoreSucceeded(vendorId))
                    }
                }
                // The state carries all receipts and is published before any validation starts.
                updateState(State.RestorePurchases(receipts, false))
                PLYLogger.d("[HuaweiServices] Products purchased found: ${receipts.joinToString(",") { "[${it.productId}]" }}")
                // Receipts are validated one at a time, because each join waits for the previous
                // one. The last argument is true only for the final index of receipts.
                receipts.forEachIndexed { index, purchase ->
                    val product = PLYManager.storage.products.firstOrNull { product ->
                        product.plans.any { plan ->
                            plan.store_product_id == purchase.productId
                        }
                    }
                    // A receipt with no matching stored product or plan is skipped, with no event
                    // or state change.
                    product?.let { prod ->
                        val plan = product.plans.firstOrNull { it.store_product_id == purchase.productId }
                        plan?.let {
                            // currentPurchase is overwritten for each receipt that gets validated,
                            // so after restore it points at the last match.
                            currentPurchase = Store.Purchase(plan, prod)
                            // Example: with receipts [a, b, c], lastIndex is 2, so a and b pass
                            // false and only c passes true.
                            validator.validate(purchase, true, isSilent, index == receipts.lastIndex).join()
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers owned items the same way restorePurchases does, but emits no events or states. An
     * empty result just ends the coroutine, the callback runs only on an exception, and the auto
     * flag is not read.
     */
    override fun synchronizePurchases(auto: Boolean, callback: ((PLYError) -> Unit)?) {
        launch {
            val receipts = mutableListOf<PLYPurchaseReceipt>()

            receipts.addAll(restoreSubscriptions())
            receipts.addAll(restoreConsumables())
            receipts.addAll(restoreNonConsumables())

            if (receipts.isEmpty()) {
                return@launch
            }

            PLYLogger.d("[HuaweiServices] Products purchased found: ${receipts.joinToString(",") { "[${it.productId}]" }}")

            try {
                // Receipts whose product id matches no stored product are skipped. An exception
                // stops the remaining receipts, and it is logged and passed to the callback.
                receipts.forEach {
                    PLYManager.storage.products.firstOrNull { product ->
                        product.plans.any { plan ->
                            plan.store_product_id == it.productId
                        }
                    }?.also { product ->
                        validator.synchronize(it, product, false).join()
                    }
                }
            } catch (e: Exception) {
                PLYLogger.e("Unable to sync purchases", e)
                // The callback receives a PLYError.Unknown that carries the exception message.
                callback?.invoke(PLYError.Unknown().apply { message = e.message })
            }
        }
    }

    /**
     * Maps the JSON of each owned subscription into a receipt. A null inAppPurchaseDataList counts
     * as empty, and a failed query is logged and yields an empty list.
     */
    private suspend fun restoreSubscriptions(): List<PLYPurchaseReceipt> = suspendCancellableCoroutine { continuation ->
        if (continuation.isActive) {
            val req = OwnedPurchasesReq().apply {
                priceType = PRICE_TYPE_SUBSCRIPTION
            }
            Iap.getIapClient(context).obtainOwnedPurchases(req)
                .addOnSuccessListener { result ->
                    continuation.resume(result.inAppPurchaseDataList.orEmpty().map {
                        val data = InAppPurchaseData(it)
                        PLYPurchaseReceipt(
                            productId = data.productId,
                            purchaseToken = data.purchaseToken,
                            subscriptionId = data.subscriptionId
                        )
                    })
                }
                .addOnFailureListener { e ->
                    PLYLogger.e("[HuaweiServices] Unable to restore subscriptions", e)
                    continuation.resume(emptyList())
                }
        }
    }

    /**
     * Same query as restoreSubscriptions, with the consumable price type; the two listeners do the
     * mapping and resume the continuation.
     */
    private suspend fun restoreConsumables(): List<PLYPurchaseReceipt> = suspendCancellableCoroutine { continuation ->
        if (continuation.isActive) {
            val req = OwnedPurchasesReq().apply {
                priceType = PRICE_TYPE_CONSUMABLE
            }

            Iap.getIapClient(context).obtainOwnedPurchases(req)
                .addOnSuccessListener(RestoreConsumablesSuccessListener(continuation))
                .addOnFailureListener(RestoreConsumablesFailureListener(continuation))
        }
    }

    private suspend fun restoreNonConsumables(): List<PLYPurchaseReceipt> = suspendCancellableCoroutine { continuation ->
        if (continuation.isActive) {
            val req = OwnedPurchasesReq().apply {
                priceType = PRICE_TYPE_NON_CONSUMABLE
            }
            Iap.getIapClient(context).obtainOwnedPurchases(req)
                .addOnSuccessListener { result ->
                    continuation.resume(result.inAppPurchaseDataList.orEmpty().map {
                        val data = InAppPurchaseData(it)
                        // isConsumable follows isSandbox(), so the same non-consumable receipt is
                        // consumable in sandbox and not otherwise; onPurchaseStateChanged applies
                        // the same rule.
                        PLYPurchaseReceipt(
                            productId = data.productId,
                            purchaseToken = data.purchaseToken,
                            subscriptionId = data.subscriptionId,
                            isConsumable = isSandbox()
                        )
                    })
                }
                .addOnFailureListener { e ->
                    PLYLogger.e("[HuaweiServices] Unable to restore non consumables", e)
                    continuation.resume(emptyList())
                }
        }
    }

    /**
     * The plan is not stored in this method. startPurchaseRequest reads it later from
     * currentPurchase and returns without doing anything if it is null.
     */
    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        super.purchase(activity, plan, product, offer)

        PLYLogger.d("[HuaweiIAP] Purchasing ${plan.name}")
        PLYEventManager.newEvent(PLYEvent.InAppPurchasing(plan.vendorId, null))

        try {
            // Payment itself begins only after the activity reports ready through onActivityReady.
            activity.startActivity(PLYHuaweiActivity.newIntent(activity))
        } catch (e: Exception) {
            PLYLogger.e("Unable to start internal activity for Huawei purchase", e)
            updateState(
                State.Error(-1)
            )
        }
    }

    /**
     * Result of the purchase flow as given to onPurchaseStateChanged. Success carries the raw
     * purchase JSON and its signature, and this class does not read the signature.
     */
    sealed class PurchaseState {
        object Canceled: PurchaseState()
        object AlreadyOwned: PurchaseState()
        class Success(val data: String, val signature: String): PurchaseState()
        class Failed(val message: String?): PurchaseState()
    }

    /**
     * Every branch ends by finishing and clearing the internal activity. Cancel and Failed both
     * emit InAppPurchaseFailed and go to Error(-1), and Cancel also sets PaymentCancelled on that
     * state.
     */
    fun onPurchaseStateChanged(state: PurchaseState) {
        when (state) {
            PurchaseState.Canceled -> {
                PLYLogger.d("[HuaweiIAP] Payment Cancelled")
                newEvent(PLYEvent.InAppPurchaseFailed(PLYError.PaymentCancelled, currentPurchase?.plan?.vendorId, null))
                updateState(
                    State.Error(-1).apply { error = PLYError.PaymentCancelled }
                )
            }
            is PurchaseState.Failed -> {
                PLYLogger.w("[HuaweiIAP] Payment failed")
                newEvent(PLYEvent.InAppPurchaseFailed(PLYError.Unknown().apply { message = state.message }, currentPurchase?.plan?.vendorId, null))
                updateState(
                    State.Error(-1)
                )
            }
            PurchaseState.AlreadyOwned -> {
                PLYLogger.d("[HuaweiIAP] Product already bought")
                updateState(State.AlreadyPurchased)
                // AlreadyOwned becomes a full restore that is not silent and carries the current
                // product id, so that product's receipt yields InAppRestored and any others yield
                // RestoreSucceeded.
                restorePurchases(currentPurchase?.plan?.store_product_id, false)
            }
            is PurchaseState.Success -> {
                val purchaseData =
                    try {
                        InAppPurchaseData(state.data)
                    } catch (e: Exception) {
                        PLYLogger.e("[HuaweiIAP] Purchase data not parsable", e)
                        null
                    }

                // The base is told of the purchase through purchasedFromStore before validation
                // starts.
                purchaseData?.productId?.let { purchasedFromStore(it, purchaseData.purchaseToken) }

                if (purchaseData != null) {
                    // Cases for isConsumable: kind 0 is always consumable, kind 1 is consumable
                    // only in sandbox, and kind 2 never is.
                    val purchase = PLYPurchaseReceipt(
                        productId = purchaseData.productId,
                        purchaseToken = purchaseData.purchaseToken,
                        subscriptionId = purchaseData.subscriptionId,
                        isConsumable = purchaseData.kind == PRICE_TYPE_CONSUMABLE || (isSandbox() && purchaseData.kind == PRICE_TYPE_NON_CONSUMABLE)
                    )

                    updateState(State.ValidatePurchase(purchase))
                    // Same call shape as in restorePurchases, but with false where restore passes
                    // true, and true as the final flag since this is a single receipt. Here the
                    // returned job is not joined.
                    validator.validate(purchase, false, false, true)
                } else {
                    newEvent(PLYEvent.InAppPurchaseFailed(PLYError.Unknown().apply { message = "Purchase data not parsed" }, currentPurchase?.plan?.vendorId, null))
                    updateState(State.Error(-1))
                }
            }
        }
        activity?.finish()
        activity = null
    }

    /**
     * The activity is kept so it can be finished later and used for resolution. A request code
     * other than these two only stores it.
     */
    fun onActivityReady(activity: PLYHuaweiActivity, requestCode: Int) {
        this.activity = activity

        // 666: purchase request, 667: HMS update request
        if (requestCode == 666) {
            startPurchaseRequest()
        } else if (requestCode == 667) {
            startUpdateRequest()
        }
    }

    /**
     * Uses the exception saved by checkAvailableSuspend and does nothing if none is stored. A
     * SendIntentException is only logged, and the activity stays open.
     */
    private fun startUpdateRequest() {
        HuaweiActivityLinker.resolvableApiException
            ?.let {
                try {
                    it.startResolutionForResult(activity, 667)
                } catch (e: IntentSender.SendIntentException) {
                    PLYLogger.e("Unable to start update request for Huawei HMS", e)
                }
            }

    }

    /**
     * A null currentPurchase or plan returns with no state change and no event.
     */
    private fun startPurchaseRequest() {
        val plan = this.currentPurchase?.plan

        if (plan == null) return

        val req = PurchaseIntentReq().apply {
            productId = plan.store_product_id
            priceType = when(plan.type) {
                // Every other type, including UNKNOWN, is bought as a subscription.
                DistributionType.CONSUMABLE -> PRICE_TYPE_CONSUMABLE
                DistributionType.NON_CONSUMABLE -> PRICE_TYPE_NON_CONSUMABLE
                else -> PRICE_TYPE_SUBSCRIPTION
            }
        }

        // createPurchaseIntent does not show payment itself; the resolution on its status opens
        // the payment screen, with request code 666.
        Iap.getIapClient(activity)
            .createPurchaseIntent(req)
            .addOnSuccessListener { result ->
                if (result.status.hasResolution()) {
                    result.status.startResolutionForResult(activity, 666)
                } else {
                    // Without a resolution, only a log line is written; no state change or event
                    // follows.
                    PLYLogger.e("Error purchase huawei plan ${plan}, no resolution")
                }
            }
            .addOnFailureListener { e ->
                PLYLogger.e("Error purchase huawei plan ${plan}", e)
                // An ApiException status code is passed through as the error code, and any other
                // exception becomes -1.
                if (e is ApiException) {
                    updateState(
                        State.Error(e.statusCode)
                    )
                } else {
                    updateState(
                        State.Error(-1)
                    )
                }
            }
    }

    /**
     * Opens the HMS subscription screen for the plan's product id, or with a null id when plan is
     * null. Failure is only logged and changes no state.
     */
    override fun cancel(activity: Activity, plan: PLYPlan?) {
        val req = StartIapActivityReq().apply {
            type = 3
            subscribeProductId = plan?.store_product_id
        }

        Iap.getIapClient(activity).startIapActivity(req)
            .addOnSuccessListener { result ->
                result?.startActivity(activity)
            }
            .addOnFailureListener { e ->
                PLYLogger.e("Failure to open huawei cancellation page", e)
            }
    }

    /**
     * If HMS does not answer within 5000 ms, withTimeout cancels the suspension and throws a
     * timeout exception instead of returning false.
     */
    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        return withTimeout(5_000) {
            suspendCancellableCoroutine<Boolean> { continuation ->
                val req = ConsumeOwnedPurchaseReq().apply {
                    purchaseToken = purchaseReceipt.purchaseToken
                }
                Iap.getIapClient(context).consumeOwnedPurchase(req)
                    .addOnSuccessListener {
                        continuation.resume(true)
                    }
                    .addOnFailureListener { e ->
                        PLYLogger.e("[HuaweiIAP] Unable to consume purchase", e)
                        continuation.resume(false)
                    }
            }
        }
    }

    /**
     * No subscription offers and no store country are available from this store.
     */
    override fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer? = null

    override fun storeCountry(): Nothing? = null

    /**
     * Price type codes sent in HMS requests and compared with InAppPurchaseData.kind.
     */
    companion object {
        const val PRICE_TYPE_CONSUMABLE = 0
        const val PRICE_TYPE_NON_CONSUMABLE = 1
        const val PRICE_TYPE_SUBSCRIPTION = 2
    }
}
