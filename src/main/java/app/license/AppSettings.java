package app.license;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.StudyNamespace;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * The settings of this machine, as opposed to a workspace's: the licence state the start keeps
 * between runs (edition, modules, trial and lease expiry, failed validations), the machine id,
 * the update check, the proxy and the font/icon size. They live in melsanex.properties in the
 * working dir and are read by main before the workspace is. The licence server and the cloud
 * store are reached at licenseServer, which points at this machine.
 */
public class AppSettings
{
  public enum FontIconSize { SMALL, DEFAULT, MEDIUM, MED_LARGE, LARGE, EXTRA_LARGE }

  /** The proxy the program's connections go through when enabled. */
  public static class ProxySettings
  {
    boolean enabled, auth;
    String type = "HTTP", url, login, password;
    int port;

    public boolean isEnabled() { return enabled; }
    public String getType() { return type; }
    public String getUrl() { return url; }
    public int getPort() { return port; }
    public String getLogin() { return login; }
    public boolean isAuth() { return auth; }
  }

  public static final String DEFAULT_LICENSE_SERVER = "http://localhost:8731/";

  private static Locale fallbackLocale = Locale.getDefault();
  private static boolean ready = false;
  private static Properties props = new Properties();
  private static ProxySettings proxy = new ProxySettings();

  public static File getFile() { return new File(Workspace.getWorkingDir(), "melsanex.properties"); }

  /** The platform locale as it was before main switched the default to US. */
  public static Locale getFallbackLocale() { return fallbackLocale; }
  public static void setFallbackLocale(Locale l) { fallbackLocale = l; }

  /** Set in development runs (a dev.txt in the working directory); cloud sync runs only then. */
  public static boolean isReady() { return ready; }
  public static void setReady(boolean b) { ready = b; }

  public static synchronized void loadSettings()
  {
    props = new Properties();
    File f = getFile();
    if (f.exists())
    {
      try (FileReader r = new FileReader(f)) { props.load(r); }
      catch (Exception e) { e.printStackTrace(); }
    }
    proxy = new ProxySettings();
    proxy.enabled = is("proxy.enabled");
    proxy.type = str("proxy.type", "HTTP");
    proxy.url = str("proxy.url", null);
    proxy.port = (int)num("proxy.port", 0);
    proxy.login = str("proxy.login", null);
    proxy.password = SettingsCipher.decode(str("proxy.password", null));
    proxy.auth = is("proxy.auth");
    CloudSync.setBaseUrl(getLicenseServer() + "workspace/");
  }

  public static synchronized void saveSettings()
  {
    try (FileWriter w = new FileWriter(getFile())) { props.store(w, null); }
    catch (Exception e) { e.printStackTrace(); }
  }

  /** Hands the enabled proxy to the JVM's connections (system properties and authenticator). */
  public static void configureProxy()
  {
    if (!proxy.enabled || CollectionUtil.isBlank(proxy.url)) return;
    String port = String.valueOf(proxy.port);
    if (CollectionUtil.equal(proxy.type, "SOCKS"))
    {
      System.setProperty("socksProxyHost", proxy.url);
      System.setProperty("socksProxyPort", port);
    }
    else
    {
      System.setProperty("http.proxyHost", proxy.url);
      System.setProperty("http.proxyPort", port);
      System.setProperty("https.proxyHost", proxy.url);
      System.setProperty("https.proxyPort", port);
    }
    if (proxy.auth && proxy.login != null)
    {
      final String login = proxy.login, password = proxy.password == null ? "" : proxy.password;
      Authenticator.setDefault(new Authenticator()
      {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() { return new PasswordAuthentication(login, password.toCharArray()); }
      });
    }
  }

  public static ProxySettings getProxySettings() { return proxy; }

  public static FontIconSize getFontIconSize()
  {
    FontIconSize s = find(FontIconSize.class, str("fontIconSize", null));
    return s == null ? FontIconSize.DEFAULT : s;
  }

  /** The licence server and cloud store; a setting that points at this machine. */
  public static String getLicenseServer()
  {
    String s = str("licenseServer", DEFAULT_LICENSE_SERVER);
    return s.endsWith("/") ? s : s + "/";
  }
  public static void setLicenseServer(String url) { set("licenseServer", url); CloudSync.setBaseUrl(getLicenseServer() + "workspace/"); }

  /** The time server a connector syncs its clock with (ntpServer); none when absent or empty, as no run leaves this machine. */
  public static String getNtpServer() { return str("ntpServer", "").trim(); }

  /** The server setting of a service type (server.TYPE): def when absent, empty when given empty. */
  public static String getServer(String type, String def) { return props.getProperty("server." + type, def).trim(); }

  /** A random id made the first time it is asked for; it names this machine to the licence server. */
  public static synchronized String getMachineId()
  {
    String id = str("machineId", null);
    if (CollectionUtil.isBlank(id))
    {
      id = UUID.randomUUID().toString();
      set("machineId", id);
      saveSettings();
    }
    return id;
  }
  public static void setMachineId(String id) { set("machineId", id); }

  /** The language of the program's texts (a language tag); null until one is chosen. */
  public static String getLanguage() { return str("language", null); }
  public static void setLanguage(String tag) { set("language", tag); }

  public static String getUserName() { return str("userName", System.getProperty("user.name")); }

  /**
   * TRIAL, LEASE, OWN... as the licence server last reported it; blank before any validation. Kept
   * with the licence data, not in this file's settings, so no line here makes a trial.
   */
  public static String getLicenseType() { String t = com.melsanex.platform.common.AppSettings.getLicenseType(); return t == null ? "" : t; }
  public static boolean isTrial() { return com.melsanex.platform.common.AppSettings.isTrial(); }
  /** The licence grants the CQG API (kept with the licence data, not in this file's settings). */
  public static boolean isCqgEnabled() { return com.melsanex.platform.common.AppSettings.isCqgEnabled(); }

  public static long getTrialExpiry() { return num("trialExpiry", 0); }
  public static void setTrialExpiry(long l) { set("trialExpiry", String.valueOf(l)); }
  public static boolean isExpired() { return is("expired"); }
  public static void setExpired(boolean b) { set("expired", String.valueOf(b)); }
  public static long getLeaseExpiry() { return num("leaseExpiry", 0); }
  public static void setLeaseExpiry(long l) { set("leaseExpiry", String.valueOf(l)); }

  /** Validations that failed in a row since the last that succeeded. */
  public static int getEntitlementCode() { return (int)num("entitlementCode", 0); }
  public static void setEntitlementCode(int n) { set("entitlementCode", String.valueOf(n)); }

  /** The edition of the last validation that succeeded; null before any. */
  public static Enums.Edition getEdition() { return find(Enums.Edition.class, str("edition", null)); }
  public static void setEdition(Enums.Edition e) { set("edition", e == null ? null : e.name()); }

  public static List<Enums.Module> getModules()
  {
    List<Enums.Module> list = new ArrayList<>();
    for (String s : split("modules"))
    {
      Enums.Module m = find(Enums.Module.class, s);
      if (m != null) list.add(m);
    }
    return list;
  }
  public static void setModules(List modules) { set("modules", join(modules, false)); }

  public static List<StudyNamespace> getNamespaces()
  {
    List<StudyNamespace> list = new ArrayList<>();
    for (String s : split("namespaces")) list.add(new StudyNamespace(s));
    return list;
  }
  public static void setNamespaces(List namespaces) { set("namespaces", join(namespaces, true)); }

  public static Date getLastUpdate() { long l = num("lastUpdate", 0); return l <= 0 ? null : new Date(l); }
  public static void setLastUpdate(Date d) { set("lastUpdate", d == null ? null : String.valueOf(d.getTime())); }
  /** Days between update checks; 0 or less checks on every start. */
  public static int getUpdateInterval() { return (int)num("updateInterval", 7); }

  /** The licence stamp the server hands out with a validation; the windows check it. */
  public static String getId() { return str("id", null); }
  public static String getIdCopy1() { return getId(); }
  public static String getIdCopy2() { return getId(); }
  public static String getIdCopy7() { return getId(); }
  public static String getCypher() { return str("cypher", null); }
  public static String getCypherCopy1() { return getCypher(); }

  private static <E extends Enum<E>> E find(Class<E> type, String name)
  {
    for (E e : type.getEnumConstants()) if (e.name().equals(name)) return e;
    return null;
  }
  private static String str(String key, String def) { String s = props.getProperty(key); return CollectionUtil.isBlank(s) ? def : s; }
  private static boolean is(String key) { return Boolean.parseBoolean(props.getProperty(key)); }
  private static long num(String key, long def)
  {
    try { return Long.parseLong(props.getProperty(key, "").trim()); }
    catch (NumberFormatException e) { return def; }
  }
  private static synchronized void set(String key, String value)
  {
    if (value == null) props.remove(key);
    else props.setProperty(key, value);
  }
  private static List<String> split(String key)
  {
    List<String> list = new ArrayList<>();
    for (String s : str(key, "").split(",")) if (!s.isBlank()) list.add(s.trim());
    return list;
  }
  private static String join(List items, boolean namespaces)
  {
    if (items == null) return null;
    List<String> names = new ArrayList<>();
    for (Object o : items)
    {
      if (o == null) continue;
      names.add(namespaces ? ((StudyNamespace)o).getName() : ((Enum)o).name());
    }
    return String.join(",", names);
  }
}
