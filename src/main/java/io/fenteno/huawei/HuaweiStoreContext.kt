/*
 * Returns the Android context held by PLYManager each time it is invoked.
 */
package io.fenteno.huawei

import android.content.Context
import io.fenteno.managers.PLYManager

object HuaweiStoreContext: () -> Context {
    override fun invoke(): Context {
        return PLYManager.context
    }
}
