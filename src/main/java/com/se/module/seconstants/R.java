package com.se.module.seconstants;

public final class R {

  private R() {}

  public static final class raw {
    public static final int seconstants_module_info = 2131755008;

    private raw() {}
  }
}
