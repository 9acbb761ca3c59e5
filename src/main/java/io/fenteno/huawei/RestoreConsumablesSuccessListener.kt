/*
 * Builds receipts for owned purchases that are not yet consumed and resumes the waiting coroutine
 * with them, in the result's order.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RestoreConsumablesSuccessListener(private val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>): OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(result: OwnedPurchasesResult) {
        val purchaseReceipts = mutableListOf<PLYPurchaseReceipt>()

        result.inAppPurchaseDataList
            .mapNotNull {
                // An entry that fails to parse is dropped, so one bad record does not fail the
                // whole restore.
                try {
                    InAppPurchaseData(it)
                } catch (e: Exception) {
                    null
                }
            }
            // Keep only purchases that have not been consumed yet
            .filter { it.consumptionState == 0 }
            .forEach {
                // Every kept purchase is marked consumable. Its token is what consumeOwnedPurchase
                // later sends when consuming it.
                purchaseReceipts.add(PLYPurchaseReceipt(productId = it.productId, purchaseToken = it.purchaseToken, isConsumable = true))
            }

        continuation.resume(purchaseReceipts)
    }
}
