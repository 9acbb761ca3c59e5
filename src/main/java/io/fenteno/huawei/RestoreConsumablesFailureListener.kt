/*
 * Handles a failed consumables restore. It logs the error, adding the status code for IAP API
 * errors, and resumes the coroutine with an empty receipt list, so the restore yields nothing
 * instead of throwing.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RestoreConsumablesFailureListener(private val continuation: CancellableContinuation<List<PLYPurchaseReceipt>>): OnFailureListener {
    override fun onFailure(e: Exception) {
        if (e is IapApiException) {
            PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        continuation.resume(listOf())
    }
}
