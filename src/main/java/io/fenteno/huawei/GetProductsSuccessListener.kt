/*
 * Handles a successful product-details request. It logs the returned product info and resumes the
 * waiting coroutine with each entry converted to a HuaweiProduct, in the list's order.
 */
package io.fenteno.huawei

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.entity.ProductInfoResult
import io.fenteno.ext.PLYLogger
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GetProductsSuccessListener(private val continuation: CancellableContinuation<List<HuaweiProduct>>): OnSuccessListener<ProductInfoResult> {

    override fun onSuccess(result: ProductInfoResult) {
        PLYLogger.d("[HuaweiServices] Found products: ${result.productInfoList}")
        continuation.resume(result.productInfoList.map { HuaweiProduct.fromProduct(it) })
    }
}
