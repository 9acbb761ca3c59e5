// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    private Iap() {}

    /**
     * The context is ignored here, unlike Huawei's Iap, which builds its client on the given
     * context.
     */
    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
