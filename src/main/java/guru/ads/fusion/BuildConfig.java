package guru.ads.fusion;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "guru.ads.fusion";
  public static final String BUILD_TYPE = "release";
  public static final String FusionAdsSdkVersion = "v1.5.1";
  public static final String buildTs = "20260330-171031";
}
