package com.melsanex.platform.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * The brand and version this build was packaged as, read from edition.properties next to this
 * class (keys brand, version, darkDefault). Without the file the build is the standard brand.
 */
public class EditionInfo
{
  private static Properties props;

  private static synchronized Properties props()
  {
    if (props == null) {
      props = new Properties();
      try (InputStream in = EditionInfo.class.getResourceAsStream("edition.properties")) {
        if (in != null) props.load(in);
      }
      catch (Exception e) { e.printStackTrace(); }
    }
    return props;
  }

  /** The brand name, "standard" unless the build says otherwise. */
  public static String get() { return props().getProperty("brand", "standard"); }

  public static boolean isBrand(String brand) { return get().equalsIgnoreCase(brand); }

  public static boolean isDarkDefault() { return Boolean.parseBoolean(props().getProperty("darkDefault", "false")); }

  /** The version from edition.properties, else the jar's implementation version, else "1.0". */
  public static String getVersionString()
  {
    String v = props().getProperty("version");
    if (v == null) v = EditionInfo.class.getPackage() == null ? null : EditionInfo.class.getPackage().getImplementationVersion();
    return v == null ? "1.0" : v;
  }
}
