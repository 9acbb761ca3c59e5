/*
 * Turns an owned-purchases result into the plans it covers and resumes the waiting coroutine with
 * them.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import io.fenteno.managers.PLYProductsManager
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetHistorySuccessListener(private val continuation: CancellableContinuation<Collection<PLYPlan>>): OnSuccessListener<OwnedPurchasesResult> {
    override fun onSuccess(result: OwnedPurchasesResult) {
        // Purchases with no product id, or whose id matches no known plan, are skipped. distinct()
        // keeps one copy when two purchases map to the same plan.
        continuation.resume(
            result.inAppPurchaseDataList
                .mapNotNull {
                    // Each entry is a raw string, and any that fails to parse is dropped instead
                    // of failing the whole lookup.
                    try {
                        InAppPurchaseData(it)
                    } catch (e: Exception) {
                        null
                    }
                }
                .filter { it.productId != null }
                .mapNotNull { PLYProductsManager.getPlanFromStoreProductId(it.productId) }
                .distinct()
        )
    }
}
