/*
 * Handles a failed owned-purchases lookup. It logs the error and resumes the waiting coroutine
 * with an empty plan list, so the caller sees no history instead of an exception.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetHistoryFailureListener(private val continuation: CancellableContinuation<Collection<PLYPlan>>): OnFailureListener {
    override fun onFailure(e: Exception) {
        // Only IAP API errors carry a status code to log.
        if (e is IapApiException) {
            PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
        }
        PLYLogger.e("[HuaweiServices] Error fetching bought products")
        continuation.resume(listOf())
    }
}
