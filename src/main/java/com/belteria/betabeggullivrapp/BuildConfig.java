package com.belteria.betabeggullivrapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mdv.DEFASCompanion";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 603078013;
  public static final String VERSION_NAME = "6.47.1";
}
