/*
 * Robolectric tests that drive HuaweiStore against the in-memory IapService, where every IAP call
 * is answered at once through an already completed task. setUp clears the shared static state,
 * catalogs one plan per price type and connects a fresh store, which links it to
 * HuaweiActivityLinker. Purchases take the full route: the store starts PLYHuaweiActivity from the
 * host, the built activity starts the payment page for result, and pay feeds back a result intent
 * that the activity parses. Outcomes are read from store.state, PLYEventManager.events and what
 * store.validator recorded.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcel
import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.common.Status
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapService
import com.huawei.hms.iap.entity.ProductInfo
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HuaweiStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sub = PLYPlan("monthly", "sub", DistributionType.RENEWING_SUBSCRIPTION)
    private val lifetime = PLYPlan("lifetime", "life", DistributionType.NON_CONSUMABLE)
    private val coins = PLYPlan("coins", "coins", DistributionType.CONSUMABLE)
    private val product = PLYProduct("premium", listOf(sub, lifetime, coins))
    /**
     * JUnit creates a new instance for each test, so every test gets its own host activity.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private lateinit var store: HuaweiStore

    @Before
    fun setUp() {
        // IapService, PLYEventManager.events and PLYManager are static, so they are cleared or set
        // again before each test.
        IapService.reset()
        PLYEventManager.events.clear()
        PLYManager.context = app
        PLYManager.storage.products = listOf(product)
        // Each plan is catalogued at its own price type (sub 2, lifetime 1, coins 0), because
        // IapClient answers a product only for a request with that priceType.
        listOf(sub to 2, lifetime to 1, coins to 0).forEach { (plan, kind) ->
            IapService.catalog += ProductInfo().apply { productId = plan.store_product_id; priceType = kind }
        }
        store = HuaweiStore()
        // connect links the store to HuaweiActivityLinker, and the purchase and update flows below
        // go through that link.
        store.connect(null)
    }

    private fun own(kind: Int, productId: String, token: String, consumed: Int = 0) {
        // Uses the keys that IapService.pay writes and InAppPurchaseData reads. consumed = 1 marks
        // a consumed purchase, which pay and restore no longer count as owned.
        IapService.owned(kind) += """{"productId":"$productId","purchaseToken":"$token","kind":$kind,"consumptionState":$consumed}"""
    }

    /** Buys the plan through the host and returns the internal activity, on the payment page. */
    private fun buy(plan: PLYPlan): PLYHuaweiActivity {
        store.purchase(host, plan, product, null)
        // The host's last started intent targets PLYHuaweiActivity. Building it runs onCreate,
        // which hands it to the linker, and the store's payment page is then started from it for
        // result.
        return Robolectric.buildActivity(PLYHuaweiActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun PLYHuaweiActivity.pay(result: (Intent) -> Intent?) {
        // The result code is always RESULT_OK because PLYHuaweiActivity never reads it; only the
        // data intent built from the page decides the outcome, and null data parses as cancelled.
        val page = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(page.intent, Activity.RESULT_OK, result(page.intent))
    }

    /** Runs the availability check and fails if it is left suspended. */
    private fun HuaweiStore.checkAvailabilityAtOnce(): Boolean {
        // Dispatchers.Unconfined runs the body on this thread up to its first suspension, and the
        // tasks call their listeners at once. A check that returns is therefore already complete
        // here, while one left waiting fails the assert instead of hanging runBlocking.
        val check = CoroutineScope(Dispatchers.Unconfined).async { checkAvailability() }
        assertTrue("checkAvailability never returned", check.isCompleted)
        return runBlocking { check.await() }
    }

    /**
     * Registers a launcher activity for com.huawei.appmarket so that package queries see
     * AppGallery installed. This turns status 60050 from a false answer into a thrown
     * HuaweiAccountNotLogged.
     */
    private fun installAppGallery() {
        val main = ComponentName("com.huawei.appmarket", "com.huawei.appmarket.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun connectLinksAndDisconnectUnlinks() {
        var connected: Pair<Boolean, PLYError?>? = null
        store.connect { ok, error -> connected = ok to error }
        assertEquals(true to null, connected)
        assertSame(store, HuaweiActivityLinker.manager)
        assertSame(State.Setup, store.state)

        // Code 667 makes this an update screen that only its result would finish; here disconnect
        // alone must finish it.
        val activity = Robolectric.buildActivity(PLYHuaweiActivity::class.java, PLYHuaweiActivity.newIntent(app, 667)).setup().get()
        store.disconnect()
        assertSame(State.Disconnected, store.state)
        assertTrue(activity.isFinishing)
        assertNull(HuaweiActivityLinker.manager)
    }

    @Test
    fun checkAvailabilityBranches() = runBlocking {
        IapService.sandbox = true
        assertTrue(store.checkAvailability())
        assertTrue(store.isReady())
        assertTrue(store.isSandbox())

        // From here on, every IapClient call fails with this exception.
        IapService.environment = IapApiException(Status(60050, null))
        assertFalse(HuaweiStore().checkAvailability())
        installAppGallery()
        // This is the same failure, but with AppGallery present it throws instead of returning
        // false; === checks for the exact HuaweiAccountNotLogged instance.
        assertTrue(runCatching { HuaweiStore().checkAvailability() }.exceptionOrNull() === PLYError.HuaweiAccountNotLogged)
        // Status 60054 gives false and leaves isReady false too.
        IapService.environment = IapApiException(Status(60054, null))
        val other = HuaweiStore()
        assertFalse(other.checkAvailability())
        assertFalse(other.isReady())
        IapService.environment = ApiException(Status(1, null))
        // A plain ApiException, neither IapApiException nor resolvable, must still answer false
        // without staying suspended.
        assertFalse(HuaweiStore().checkAvailabilityAtOnce())
    }

    @Test
    fun resolvableFailureStartsTheHmsUpdateAndClosesOnItsResult() {
        val update = Intent("hms.update")
        // The failure carries an update intent, so the store starts PLYHuaweiActivity through the
        // application.
        IapService.environment = ResolvableApiException(Status(1, update))
        assertFalse(store.checkAvailabilityAtOnce())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PLYHuaweiActivity::class.java.name, started.component?.className)

        val activity = Robolectric.buildActivity(PLYHuaweiActivity::class.java, started).setup().get()
        // The activity launches the update intent itself for result under 667, and it closes when
        // that result arrives.
        val resolution = shadowOf(activity).nextStartedActivityForResult
        assertSame(update, resolution.intent)
        assertEquals(667, resolution.requestCode)
        shadowOf(activity).receiveResult(update, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun getProductsAsksForThePriceTypeOfEachDistributionType() = runBlocking {
        val expected = mapOf(
            DistributionType.RENEWING_SUBSCRIPTION to 2, DistributionType.NON_RENEWING_SUBSCRIPTION to 2,
            DistributionType.UNKNOWN to 2, DistributionType.NON_CONSUMABLE to 1, DistributionType.CONSUMABLE to 0,
        )
        // "any" is catalogued at all three price types, so the type of the single product returned
        // shows which price type was asked for. The plan with a null store id adds nothing.
        listOf(0, 1, 2).forEach { kind -> IapService.catalog += ProductInfo().apply { productId = "any"; priceType = kind } }
        expected.forEach { (type, kind) ->
            val products = store.getProducts(type, listOf(PLYPlan("any", "any", type), PLYPlan("none", null, type)))
            assertEquals(listOf(kind), products.map { (it as HuaweiProduct).type })
        }
        assertTrue(PLYEventManager.events.isEmpty())

        // With the environment failing, the list is empty and exactly one InAppNotAvailable event
        // is sent.
        IapService.environment = IapApiException(Status(60050, null))
        assertTrue(store.getProducts(DistributionType.CONSUMABLE, listOf(coins)).isEmpty())
        assertTrue(PLYEventManager.events.single() is PLYEvent.InAppNotAvailable)
    }

    @Test
    fun huaweiProductAnswersAndSurvivesAParcel() {
        val info = ProductInfo().apply {
            productId = "sub"; priceType = 2; price = "€4.99"; microsPrice = 4_990_000; currency = "EUR"
            productDesc = "Monthly"; originalLocalPrice = "€5.99"; originalMicroPrice = 5_990_000; productName = "Premium monthly"
            subPeriod = "P1M"; subFreeTrialPeriod = "P7D"; subSpecialPrice = "€0.99"; subSpecialPriceMicros = 990_000
            subSpecialPeriod = "P1W"; subSpecialPeriodCycles = 2
        }
        val product = HuaweiProduct.fromProduct(info)
        assertSame(info, product.original)
        // Every getter that takes an argument is called with null.
        assertEquals(listOf("sub", "€4.99", 4_990_000L, "EUR", "P1M", "P7D", "€0.99", 990_000L, "P1W", 2, StoreType.HUAWEI_APP_GALLERY),
            listOf(product.productId(), product.price(), product.priceAmountMicros(null), product.priceCurrencyCode(),
                product.subscriptionPeriod(null), product.freeTrialPeriod(null), product.introductoryPrice(null),
                product.introductoryPriceAmountMicros(null), product.introductoryPricePeriod(null),
                product.introductoryPriceCycles(null), product.type()))
        assertEquals(listOf("Monthly", "€5.99", 5_990_000L, "Premium monthly"),
            listOf(product.description, product.originalPrice, product.originalPriceAmountMicros, product.title))

        val parcel = Parcel.obtain()
        product.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // A product written to a parcel and read back through CREATOR must be equal to the
        // original.
        assertEquals(product, HuaweiProduct.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun getHistoryDropsUnparsableUnknownAndRepeatedData() = runBlocking {
        own(2, "sub", "a")
        own(2, "sub", "b")
        own(2, "gone", "c")
        IapService.owned(2) += "{not json"
        own(1, "life", "d")
        // Of the five records only sub comes back, and only once. b repeats sub, gone matches no
        // stored plan, the bad JSON does not parse, and life, owned at price type 1, is absent
        // although NON_CONSUMABLE is asked for.
        assertEquals(listOf(sub), store.getHistory(DistributionType.NON_CONSUMABLE))

        IapService.environment = IapApiException(Status(60050, null))
        assertTrue(store.getHistory(DistributionType.RENEWING_SUBSCRIPTION).isEmpty())
    }

    @Test
    fun paidPurchaseIsValidated() {
        val activity = buy(sub)
        // IapService.pay records the purchase as owned and returns its data, so the parse keeps
        // ORDER_STATE_SUCCESS and the store moves to ValidatePurchase.
        activity.pay { IapService.pay(it) }
        val receipt = (store.state as State.ValidatePurchase).receipt
        assertEquals("sub", receipt.productId)
        assertFalse(receipt.isConsumable)
        assertEquals(listOf("sub" to receipt.purchaseToken), store.purchasedFromStore)
        assertEquals(receipt, store.validator.validated.single().receipt)
        // The receipt reaches the validator once, as a purchase rather than a restore, and as the
        // last item.
        assertEquals(false to true, store.validator.validated.single().let { it.isRestore to it.isLast })
        assertEquals(PLYEvent.InAppPurchasing("monthly", null), PLYEventManager.events.single())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun purchaseStatesOtherThanPaid() {
        // No data parses as ORDER_STATE_CANCEL, which gives PaymentCancelled both in the event and
        // in the state.
        buy(sub).pay { null }
        assertEquals(PLYEvent.InAppPurchaseFailed(PLYError.PaymentCancelled, "monthly", null), PLYEventManager.events.last())
        assertEquals(PLYError.PaymentCancelled, (store.state as State.Error).error)

        // Return code 60003 matches none of the activity's cases, so it becomes Failed with the
        // page's message. That is reported as PLYError.Unknown, while the state holds a null
        // error.
        buy(sub).pay { IapService.result(60003, "Declined") }
        val failed = PLYEventManager.events.last() as PLYEvent.InAppPurchaseFailed
        assertEquals("Declined" to "monthly", failed.error.message to failed.vendorId)
        assertTrue(failed.error is PLYError.Unknown)
        assertNull((store.state as State.Error).error)

        // Success data that is not JSON is reported as "Purchase data not parsed", and the state
        // becomes Error(-1).
        HuaweiActivityLinker.onPurchaseStateChanged(HuaweiStore.PurchaseState.Success("{not json", ""))
        assertEquals("Purchase data not parsed", (PLYEventManager.events.last() as PLYEvent.InAppPurchaseFailed).error.message)
        assertEquals(State.Error(-1), store.state)

        // With every IAP call failing with 60055, the purchase ends in State.Error(60055) and
        // nothing reaches the validator.
        IapService.environment = IapApiException(Status(60055, null))
        buy(sub)
        assertEquals(State.Error(60055), store.state)
        assertTrue(store.validator.validated.isEmpty())
    }

    @Test
    fun alreadyOwnedRestoresAndReportsOnlyTheTriedProduct() {
        own(2, "sub", "a")
        own(1, "life", "b")
        // The unconsumed purchase a makes pay return ORDER_PRODUCT_OWNED, and the store then
        // restores every owned purchase. After the first event, the tried plan gets InAppRestored
        // and the other gets RestoreSucceeded, and only b is flagged isLast.
        buy(sub).pay { IapService.pay(it) }
        assertEquals(listOf(PLYEvent.InAppRestored("monthly"), PLYEvent.RestoreSucceeded("lifetime")), PLYEventManager.events.drop(1))
        assertEquals(listOf("a", "b"), (store.state as State.RestorePurchases).receipts.map { it.purchaseToken })
        assertEquals(listOf(false, true), store.validator.validated.map { it.isLast })
    }

    @Test
    fun restoreFindsEveryUnconsumedPurchase() {
        own(2, "sub", "a")
        own(0, "coins", "b")
        // coins c is consumed, so restore returns only the other three purchases.
        own(0, "coins", "c", consumed = 1)
        own(1, "life", "d")
        store.restorePurchases(null, true)
        val expected = listOf(
            PLYPurchaseReceipt("sub", "a"),
            PLYPurchaseReceipt("coins", "b", isConsumable = true),
            PLYPurchaseReceipt("life", "d"),
        )
        // Receipts come in the order sub, coins, life: all are restores, all silent as asked, and
        // only the last is isLast.
        assertEquals(State.RestorePurchases(expected, false), store.state)
        assertEquals(listOf("monthly", "coins", "lifetime").map { PLYEvent.RestoreSucceeded(it) }, PLYEventManager.events)
        assertEquals(expected, store.validator.validated.map { it.receipt })
        assertEquals(listOf(true to false, true to false, true to true), store.validator.validated.map { it.isSilent to it.isLast })
        assertTrue(store.validator.validated.all { it.isRestore })

        // With nothing owned, restore ends in RestorationNoProducts and a RestoreFailed event
        // carrying no error and no plan.
        IapService.reset()
        store.restorePurchases(null, true)
        assertEquals(State.RestorationNoProducts(true), store.state)
        assertEquals(PLYEvent.RestoreFailed(null, null), PLYEventManager.events.last())
    }

    @Test
    fun synchronizeHandsOnOwnedReceiptsOfStoredProducts() {
        // With nothing owned, synchronizing changes no state and sends no event.
        store.synchronizePurchases(false, null)
        assertSame(State.Setup, store.state)
        assertTrue(PLYEventManager.events.isEmpty())

        own(2, "sub", "a")
        own(2, "gone", "b")
        store.synchronizePurchases(false, null)
        // gone has no stored plan, so only sub is handed on, paired with its stored product.
        assertEquals(listOf(PLYPurchaseReceipt("sub", "a") to product), store.validator.synchronized)
    }

    @Test
    fun cancelOpensTheSubscriptionManagementPage() {
        // The page is opened with startActivity on the host, asking for type 3 and the plan's
        // store product id.
        store.cancel(host, sub)
        val page = shadowOf(host).nextStartedActivity
        assertEquals(IapService.ACTION_MANAGE, page.action)
        assertEquals(3 to "sub", page.getIntExtra("type", 0) to page.getStringExtra("productId"))
    }

    @Test
    fun consumeByPurchaseToken() = runBlocking {
        own(0, "coins", "a")
        // Consuming sets consumptionState 1 on a. An unknown token makes IapService throw, and
        // consume answers that with false.
        assertTrue(store.consume(PLYPurchaseReceipt("coins", "a", isConsumable = true)))
        assertFalse(store.consume(PLYPurchaseReceipt("coins", "unknown", isConsumable = true)))
        // The consumed a no longer counts, so restore finds nothing.
        store.restorePurchases(null, true)
        assertEquals(State.RestorationNoProducts(true), store.state)
    }

    @Test
    fun sandboxFlagsNonConsumablesConsumable() = runBlocking {
        // Sandbox is read during checkAvailability, after which even the non-consumable life is
        // restored as consumable.
        IapService.sandbox = true
        store.checkAvailability()
        own(1, "life", "a")
        store.restorePurchases(null, true)
        assertTrue(store.validator.validated.single().receipt.isConsumable)

        // reset turns sandbox off and clears the catalog, so life is catalogued again for the
        // payment page to accept it. The purchase is still consumable, which shows the store keeps
        // the sandbox answer it got from checkAvailability.
        IapService.reset()
        IapService.catalog += ProductInfo().apply { productId = "life"; priceType = 1 }
        buy(lifetime).pay { IapService.pay(it) }
        assertTrue((store.state as State.ValidatePurchase).receipt.isConsumable)
    }
}
