package pl.vallalia.imomobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pl.vallalia.imomobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.82";
  public static final int VERSION_CODE = 82;
}
