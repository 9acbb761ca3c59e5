// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
