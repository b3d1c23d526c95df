package com.bravolin.rcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bravolin.rcontrol";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.435";
  public static final int VERSION_CODE = 28;
  public static final long TIMESTAMP = 1599401641226L;
}
