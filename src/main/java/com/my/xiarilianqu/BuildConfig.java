package com.my.xiarilianqu;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
