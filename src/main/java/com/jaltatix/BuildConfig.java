package com.jaltatix;

public final class BuildConfig {
  public static final Integer ChildVersionType = 0;
  
  public static final boolean DEBUG = false;
  
  public static final Integer VersionType = 1;

  public static final String APPLICATION_ID = "com.jaltatix.release2";

  public static final String BUILD_TYPE = "release";
  
  public static final String FLAVOR = "REALPTT";
  
  public static final int VERSION_CODE = 100105;
  
  public static final String VERSION_NAME = "10.1.5";
  
  public static final Boolean IsCN = true;
  
  public static final Boolean SupportCar = false;
}
