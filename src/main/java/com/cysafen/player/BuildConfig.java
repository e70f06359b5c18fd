package com.cysafen.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cysafen.player.bjd0c20jh24";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.6.8";
  public static final boolean BILLING = true;
  public static final boolean OTHER_APP_NAMES = true;
  public static final boolean REMOTE_ANYTIME = true;
  public static final boolean SELF_UPDATE = true;
  public static final boolean VPN = true;
}
