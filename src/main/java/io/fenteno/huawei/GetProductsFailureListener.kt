/*
 * Handles a failed product-details request. It logs the error with the requested ids, emits an
 * in-app-not-available event on the store, and resumes the coroutine with an empty product list.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.iap.IapApiException
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetProductsFailureListener(
    private val productIds: List<String>,
    private val store: HuaweiStore,
    private val continuation: CancellableContinuation<List<HuaweiProduct>>,
) : OnFailureListener {

    override fun onFailure(e: Exception) {
        if (e is IapApiException) {
            PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
        }
        PLYLogger.e("[HuaweiServices] Error fetching store products: $productIds", e)
        // The event is sent before the caller resumes.
        store.newEvent(PLYEvent.InAppNotAvailable(e))
        continuation.resume(listOf())
    }
}
