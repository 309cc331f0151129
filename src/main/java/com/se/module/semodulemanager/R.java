package com.se.module.semodulemanager;

public final class R {

  private R() {}

  public static final class raw {
    public static final int semodulemanager_module_info = 2131755010;

    private raw() {}
  }
}
