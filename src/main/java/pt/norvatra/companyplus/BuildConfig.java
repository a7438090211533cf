package pt.norvatra.companyplus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pt.norvatra.companyplus";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.18";
  public static final int VERSION_CODE = 40;
  public static final boolean ENABLE_AREAS_PICKER = false;
}
