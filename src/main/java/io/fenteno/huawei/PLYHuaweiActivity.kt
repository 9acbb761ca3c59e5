/*
 * Lets HuaweiActivityLinker run HMS screens from a real activity. onCreate hands the linker this
 * instance together with the request code that newIntent put in the intent. onActivityResult then
 * turns a 666 result into a HuaweiStore.PurchaseState for the linker, or simply closes the
 * activity on 667.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.OrderStatusCode

/**
 * The internal activity that HMS resolutions start from: the payment page (666) and the HMS update
 * (667) both return their results here.
 */
class PLYHuaweiActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the code falls back to 666, so an intent not made by newIntent is
        // passed on as a payment launch.
        HuaweiActivityLinker.onActivityReady(this, intent.getIntExtra(EXTRA_REQUEST_CODE, 666))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 666) {
            // resultCode is never read: success, cancel and already-owned are told apart only by
            // the parsed return code, and every other code becomes Failed with the SDK's message.
            val result = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data)
            HuaweiActivityLinker.onPurchaseStateChanged(
                when (result.returnCode) {
                    OrderStatusCode.ORDER_STATE_SUCCESS -> HuaweiStore.PurchaseState.Success(result.inAppPurchaseData, result.inAppDataSignature)
                    OrderStatusCode.ORDER_STATE_CANCEL -> HuaweiStore.PurchaseState.Canceled
                    OrderStatusCode.ORDER_PRODUCT_OWNED -> HuaweiStore.PurchaseState.AlreadyOwned
                    else -> HuaweiStore.PurchaseState.Failed(result.errMsg)
                }
            )
        } else if (requestCode == 667) {
            finish()
        }
    }

    companion object {
        private const val EXTRA_REQUEST_CODE = "io.fenteno.huawei.REQUEST_CODE"

        fun newIntent(context: Context, requestCode: Int = 666): Intent =
            Intent(context, PLYHuaweiActivity::class.java).putExtra(EXTRA_REQUEST_CODE, requestCode)
    }
}
