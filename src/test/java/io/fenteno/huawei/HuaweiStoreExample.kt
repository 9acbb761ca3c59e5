/*
 * Prints, rather than asserts, one pass through HuaweiStore under Robolectric. It sets the shared
 * context and stored products, catalogs two subscription plans in IapService, then connects and
 * runs availability, products, purchase, restore, cancel and disconnect in turn. The purchase is
 * completed by hand: the activity the store started from the host is built, and its payment page
 * is answered with RESULT_CANCELED and no data.
 */
package io.fenteno.huawei

import android.app.Activity
import com.huawei.hms.iap.IapService
import com.huawei.hms.iap.entity.ProductInfo
import io.fenteno.ext.DistributionType
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The plug-in's start, run by README's example command: it does the host's part (context, stored
 * products, the catalog of the HMS stand-in, HuaweiStore, connect), then calls the jobs and prints
 * what each gave. Nothing is paid: the payment page's result comes back without a payment.
 */
@RunWith(RobolectricTestRunner::class)
class HuaweiStoreExample {

    @Test
    fun run() = runBlocking {
        PLYManager.context = RuntimeEnvironment.getApplication()
        val monthly = PLYPlan("monthly", "premium.monthly", DistributionType.RENEWING_SUBSCRIPTION)
        val yearly = PLYPlan("yearly", "premium.yearly", DistributionType.RENEWING_SUBSCRIPTION)
        val premium = PLYProduct("premium", listOf(monthly, yearly))
        PLYManager.storage.products = listOf(premium)
        // priceType 2 limits both products to subscription queries, since IapClient matches a
        // request's priceType before its product ids.
        IapService.catalog += ProductInfo().apply {
            productId = "premium.monthly"; priceType = 2; price = "€4.99"; microsPrice = 4_990_000; currency = "EUR"; subPeriod = "P1M"; productName = "Premium monthly"
        }
        IapService.catalog += ProductInfo().apply {
            productId = "premium.yearly"; priceType = 2; price = "€39.99"; microsPrice = 39_990_000; currency = "EUR"; subPeriod = "P1Y"; productName = "Premium yearly"
        }

        val store = HuaweiStore()
        store.connect { connected, error -> println("connect: $connected, error $error, state ${store.state}") }
        println("checkAvailability: ${store.checkAvailability()}, isReady ${store.isReady()}, sandbox ${store.isSandbox()}")
        store.getProducts(DistributionType.RENEWING_SUBSCRIPTION, premium.plans).forEach { println("getProducts: $it") }

        val app = Robolectric.buildActivity(Activity::class.java).setup().get()
        store.purchase(app, monthly, premium, null)
        // Building the activity the store started from the host runs its onCreate, which hands it
        // to the linker; the payment page is then started from it for result.
        val internal = Robolectric.buildActivity(PLYHuaweiActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val paymentPage = shadowOf(internal).nextStartedActivityForResult
        println("purchase: payment page ${paymentPage.intent} ${paymentPage.intent.extras} (request ${paymentPage.requestCode})")
        // No data parses as ORDER_STATE_CANCEL, so the state becomes an error holding
        // PLYError.PaymentCancelled and nothing is recorded as owned.
        shadowOf(internal).receiveResult(paymentPage.intent, Activity.RESULT_CANCELED, null)
        println("purchase: state ${store.state}, error ${(store.state as? State.Error)?.error}, events ${PLYEventManager.events}")

        // Nothing is owned in IapService, so this prints the no-products outcome.
        store.restorePurchases(null, false)
        println("restorePurchases: state ${store.state}, event ${PLYEventManager.events.last()}")

        // cancel opens the management page with a plain startActivity on the host, so it is read
        // back from the host's started activities.
        store.cancel(app, monthly)
        println("cancel: opened ${shadowOf(app).nextStartedActivity.let { "$it ${it.extras}" }}")
        store.disconnect()
    }
}
