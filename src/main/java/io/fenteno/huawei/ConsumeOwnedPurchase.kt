/*
 * Consumes an owned purchase through the IAP client and suspends the caller until the task reports
 * back. Success resumes with true; failure logs the error and rethrows it in the caller.
 */
package io.fenteno.huawei

import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun consumeOwnedPurchase(purchaseReceipt: PLYPurchaseReceipt, huaweiStore: HuaweiStore): Boolean = suspendCancellableCoroutine {
    // The receipt's token identifies which purchase the request consumes.
    val params = ConsumeOwnedPurchaseReq().apply {
        purchaseToken = purchaseReceipt.purchaseToken
    }
    Iap.getIapClient(huaweiStore.context).consumeOwnedPurchase(params)
        .addOnSuccessListener { result ->
            PLYLogger.internalLog("Consumed $result")
            it.resume(true)
        }.addOnFailureListener { e ->
            PLYLogger.e("Failure to consume purchase", e)
            it.resumeWithException(e)
        }
}
