package io.fenteno.huawei;

public final class R {
  private R() {}
}
