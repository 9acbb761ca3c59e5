// Stand-in for Huawei's IAP SDK (no registry here serves it): the client answers from IapService.
package com.huawei.hms.iap;

import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.Status;
import com.huawei.hms.iap.entity.*;
import java.util.ArrayList;
import java.util.stream.Collectors;

public final class IapClient {
    private interface Call<T> {
        T run() throws Exception;
    }

    IapClient() {}

    public Task<Void> isEnvReady() {
        return answer(() -> null);
    }

    public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
        return answer(() -> new IsSandboxActivatedResult(IapService.sandbox));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return answer(() -> new ProductInfoResult(IapService.catalog.stream()
                .filter(product -> product.priceType == req.priceType && req.productIds.contains(product.productId))
                .collect(Collectors.toList())));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return answer(() -> new OwnedPurchasesResult(new ArrayList<>(IapService.owned(req.priceType))));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchaseRecord(OwnedPurchasesReq req) {
        // This returns the same owned list as obtainOwnedPurchases, whereas Huawei's record call
        // returns purchase history, consumed and expired purchases included.
        return obtainOwnedPurchases(req);
    }

    public Task<String> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return answer(() -> IapService.consume(req.purchaseToken));
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return answer(() -> new PurchaseIntentResult(new Status(0, IapService.paymentPage(req.productId, req.priceType))));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return answer(() -> new StartIapActivityResult(new Intent(IapService.ACTION_MANAGE)
                .putExtra("type", req.type)
                .putExtra("productId", req.subscribeProductId)));
    }

    /** Anything but a payment that IapService recorded, or no result at all, parses as cancelled. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.returnCode = OrderStatusCode.ORDER_STATE_CANCEL;
        if (data == null) return info;
        info.returnCode = data.getIntExtra(IapService.EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_CANCEL);
        info.errMsg = data.getStringExtra(IapService.EXTRA_MESSAGE);
        // No signature is read, so inAppDataSignature stays unset here, while Huawei's parser also
        // returns the data's signature.
        info.inAppPurchaseData = data.getStringExtra(IapService.EXTRA_DATA);
        if (info.returnCode == OrderStatusCode.ORDER_STATE_SUCCESS && !IapService.isOwned(info.inAppPurchaseData)) {
            info.returnCode = OrderStatusCode.ORDER_STATE_CANCEL;
        }
        return info;
    }

    private static <T> Task<T> answer(Call<T> call) {
        if (IapService.environment != null) return Task.failed(IapService.environment);
        try {
            return Task.succeeded(call.run());
        } catch (Exception e) {
            return Task.failed(e);
        }
    }
}
