package app.license;

/** The licence settings as the windows and global actions use them; the rest is AppSettings'. */
public class LicenseManager extends AppSettings
{
  public static String getIdCopy41() { return getId(); }

  /** Where updates and licences are bought: the licence server's purchase page. */
  public static String getPurchaseUrl() { return getLicenseServer() + "purchase"; }
}
