package org.norberix.root_checker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.norberix.root_checker_pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "latestPaid";
  public static final int VERSION_CODE = 2330;
  public static final String VERSION_NAME = "3.1.9";
  // Fields from product flavor: paid
  public static final String FLAVOR_Type = "paid";
  // Fields from product flavor: latest
  public static final String FLAVOR_Version = "latest";
}
