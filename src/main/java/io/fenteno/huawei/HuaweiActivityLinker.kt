/*
 * Forwards activity-ready and purchase-state events to whichever HuaweiStore is assigned to the
 * shared manager field; while manager is null, each call does nothing.
 */
package io.fenteno.huawei

import com.huawei.hms.common.ResolvableApiException

object HuaweiActivityLinker {

    var manager: HuaweiStore? = null
    var resolvableApiException: ResolvableApiException? = null

    fun onActivityReady(activity: PLYHuaweiActivity, requestCode: Int) {
        this.manager?.onActivityReady(activity, requestCode)
    }

    /**
     * Notify the purchase state has changed
     */
    fun onPurchaseStateChanged(state: HuaweiStore.PurchaseState) {
        this.manager?.onPurchaseStateChanged(state)
    }
}
