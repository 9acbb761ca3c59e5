// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

import android.content.Context;
import android.content.Intent;

/** Opens the page that StartIapActivityReq asked for. */
public class StartIapActivityResult {
    private final Intent page;

    public StartIapActivityResult(Intent page) {
        this.page = page;
    }

    public void startActivity(Context context) {
        context.startActivity(page);
    }
}
