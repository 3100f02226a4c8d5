package app.license;

/** The licence stamp under the name the replay bar reads it by; the rest is AppSettings'. */
public class LicenseSettings extends AppSettings
{
  public static String getIdCopy47() { return getId(); }
}
