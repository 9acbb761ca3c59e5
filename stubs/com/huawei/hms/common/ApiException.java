// Stand-in for Huawei's IAP SDK (no registry here serves it).
package com.huawei.hms.common;

public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super("Status code " + status.statusCode);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.statusCode;
    }
}
