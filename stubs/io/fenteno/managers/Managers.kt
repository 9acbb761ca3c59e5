// Stand-in for the SDK core, the host program that loads this plug-in (not served here): its
// context, stored products and event log.
package io.fenteno.managers

import android.content.Context
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct

object PLYManager {
    class Storage {
        var products = listOf<PLYProduct>()
    }

    lateinit var context: Context
    val storage = Storage()
}

object PLYEventManager {
    val events = mutableListOf<PLYEvent>()

    fun newEvent(event: PLYEvent) {
        events.add(event)
    }
}

object PLYProductsManager {
    fun getPlanFromStoreProductId(storeProductId: String?): PLYPlan? =
        PLYManager.storage.products.flatMap { it.plans }.firstOrNull { it.store_product_id == storeProductId }
}
