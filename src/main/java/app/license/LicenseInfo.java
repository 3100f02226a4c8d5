package app.license;

/** The licence stamp under the names the console and charts read it by; the rest is AppSettings'. */
public class LicenseInfo extends AppSettings
{
  public static String getLicenseString() { return getId(); }
  public static String getStamp() { return getId(); }
}
