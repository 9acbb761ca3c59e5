// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
