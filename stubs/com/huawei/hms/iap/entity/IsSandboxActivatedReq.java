// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.iap.entity;

public class IsSandboxActivatedReq {
}
