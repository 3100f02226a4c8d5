package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.WSLocation;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A workspace: a folder under the workspaces dir holding the config dir (settings, instruments,
 * accounts, orders...) and the desktops. The working dir is the program's own folder in the user's
 * home (the system property melsanex.home overrides it). The current workspace's properties are
 * kept in workspace.properties in its folder.
 */
public class Workspace
{
  public Workspace(String name) { this.name = name; }

  //**************************************************************************
  // The program's folders
  //**************************************************************************

  public static File getWorkingDir()
  {
    File f = new File(System.getProperty("melsanex.home", new File(System.getProperty("user.home"), "MelsaNex").getPath()));
    f.mkdirs();
    return f;
  }

  /** Where the program is installed: the folder it was started from. */
  public static File getInstallDir() { return new File(System.getProperty("melsanex.install", System.getProperty("user.dir"))); }
  public static File getWorkspacesDir() { return mk(new File(getWorkingDir(), "workspaces")); }
  public static File getLogDir() { return mk(new File(getWorkingDir(), "output")); }
  public static File getDownloadDir() { return mk(new File(getWorkingDir(), "downloads")); }

  /** The folder of the current workspace. */
  public static File getWorkspaceDir() { return current().getDir(); }
  public static File getDesktopDir() { return mk(new File(getWorkspaceDir(), "desktops")); }

  /** The folder a file of the current workspace is kept in: its config dir. */
  public static File findDir(String fileName) { return current().getConfigDir(); }

  /** The JSON file of a name ("config", "windows"...) in the current workspace's config dir; null when there is none. */
  public static File findFile(String name)
  {
    File f = new File(findDir(name), name + ".json");
    return f.exists() ? f : null;
  }

  private static File mk(File f) { f.mkdirs(); return f; }

  //**************************************************************************
  // The current workspace
  //**************************************************************************

  /** The current workspace; "default" until one is loaded. */
  public static synchronized Workspace current()
  {
    if (current == null) current = new Workspace("default");
    return current;
  }

  public static synchronized void setCurrent(Workspace ws) { current = ws; props = null; }

  public static String get(String key) { return props().getProperty(key); }

  public static void set(String key, String value)
  {
    if (value == null) props().remove(key); else props().setProperty(key, value);
    saveAll();
  }

  private static synchronized Properties props()
  {
    if (props == null) {
      props = new Properties();
      File f = new File(current().dir(), "workspace.properties");
      if (f.exists()) {
        try (FileReader r = new FileReader(f)) { props.load(r); }
        catch (Exception e) { e.printStackTrace(); }
      }
    }
    return props;
  }

  /** Loads the current workspace's properties. */
  public static void load() { synchronized (Workspace.class) { props = null; } props(); current().read(); }

  /** Saves the current workspace's properties and settings. */
  public static void saveAll()
  {
    File f = new File(getWorkspaceDir(), "workspace.properties");
    try (FileWriter w = new FileWriter(f)) { props().store(w, null); }
    catch (Exception e) { e.printStackTrace(); }
    current().save();
  }

  /** The names of the workspaces in the workspaces dir. */
  public static List<String> getSupportedWorkspaces()
  {
    List<String> l = new ArrayList<>();
    File[] dirs = getWorkspacesDir().listFiles(File::isDirectory);
    if (dirs != null) for (File d : dirs) l.add(d.getName());
    l.sort(null);
    return l;
  }

  /** Workspaces kept on a server are not used here; the local list is written as it is. */
  public static void writeRemoteWorkspaces() { saveAll(); }

  //**************************************************************************
  // One workspace
  //**************************************************************************

  public String getName() { return name; }
  public File getDir() { return mk(dir()); }
  /** The folder, not made: reading a workspace that has none yet (main's, before the wizard) makes none. */
  private File dir() { return new File(getWorkspacesDir(), name); }
  public File getConfigDir() { return getConfigDir(true); }
  /** The config dir, made when it is missing and create is set. */
  public File getConfigDir(boolean create)
  {
    File f = new File(new File(getWorkspacesDir(), name), "config");
    if (create) f.mkdirs();
    return f;
  }
  public File getRepoDir() { return repoDir != null ? repoDir : mk(new File(getDir(), "repository")); }
  public void setRepoDir(File f) { repoDir = f; }
  public File getAnalysisDir() { return mk(new File(getDir(), "analysis")); }
  public boolean isLocal() { return location == WSLocation.LOCAL; }
  public boolean isRemote() { return !isLocal(); }
  public void setLocation(WSLocation l) { location = l; }
  public boolean supportsExternalSave() { return true; }
  /** The service the workspace connects to; null for none (stored bars and the replay account). */
  public ServiceType getService() { return service; }
  public void setService(ServiceType s) { service = s; }
  /** The user name last used to log in to the service. */
  public String getUserName() { return userName; }
  public void setUserName(String s) { userName = s; }
  public void setWsBucket(String s) { wsBucket = s; }

  public String getDBName() { return dbName != null ? dbName : name; }
  public void resetDBName() { dbName = null; }
  public boolean isUseDatabase() { return useDatabase; }
  public void setUseDatabase(boolean b) { useDatabase = b; }
  public boolean isDBExists() { return useDatabase && new File(getDir(), getDBName() + ".db").exists(); }
  public static boolean hasDB() { return current().isDBExists(); }

  public ObservableList<AnalysisSource> getAnalysisSources() { return analysisSources; }
  public void setAnalysisSources(ObservableList<AnalysisSource> l) { analysisSources = l; }

  public boolean isIncludeWindows() { return includeWindows; }
  public void setIncludeWindows(boolean b) { includeWindows = b; }
  public boolean isIncludeAlerts() { return includeAlerts; }
  public void setIncludeAlerts(boolean b) { includeAlerts = b; }
  public boolean isIncludePreferences() { return includePreferences; }
  public void setIncludePreferences(boolean b) { includePreferences = b; }
  public boolean isIncludeScans() { return includeScans; }
  public void setIncludeScans(boolean b) { includeScans = b; }
  public boolean isIncludeTemplates() { return includeTemplates; }
  public void setIncludeTemplates(boolean b) { includeTemplates = b; }
  public boolean isIncludeWatchLists() { return includeWatchLists; }
  public void setIncludeWatchLists(boolean b) { includeWatchLists = b; }
  public boolean isOverrideRepository() { return overrideRepository; }
  public void setOverrideRepository(boolean b) { overrideRepository = b; }

  private static final String[] FLAGS = { "useDatabase", "includeWindows", "includeAlerts", "includePreferences",
      "includeScans", "includeTemplates", "includeWatchLists", "overrideRepository" };

  private boolean[] flags()
  {
    return new boolean[] { useDatabase, includeWindows, includeAlerts, includePreferences, includeScans, includeTemplates,
        includeWatchLists, overrideRepository };
  }

  /** Reads this workspace's settings (workspace.xml-like key/value file settings.properties). */
  public void read()
  {
    settingsUnreadable = false;
    File f = new File(dir(), "settings.properties");
    if (!f.exists()) return;
    Properties p = new Properties();
    try (FileReader r = new FileReader(f)) { p.load(r); }
    catch (Exception e) { e.printStackTrace(); settingsUnreadable = true; return; }
    boolean[] v = flags();
    for (int i = 0; i < FLAGS.length; i++) v[i] = Boolean.parseBoolean(p.getProperty(FLAGS[i], String.valueOf(v[i])));
    useDatabase = v[0]; includeWindows = v[1]; includeAlerts = v[2]; includePreferences = v[3]; includeScans = v[4];
    includeTemplates = v[5]; includeWatchLists = v[6]; overrideRepository = v[7];
    dbName = p.getProperty("dbName");
    String s = p.getProperty("service");
    service = s == null ? null : ServiceType.read(s);
    userName = p.getProperty("userName");
    String repo = p.getProperty("repoDir");
    repoDir = repo == null ? null : new File(repo);
    String src = p.getProperty("analysisSources");
    analysisSources.clear();
    if (src != null && !src.isEmpty()) for (String a : src.split(";")) analysisSources.add(AnalysisSource.parse(a));
  }

  public void save()
  {
    if (settingsUnreadable) return;
    Properties p = new Properties();
    boolean[] v = flags();
    for (int i = 0; i < FLAGS.length; i++) p.setProperty(FLAGS[i], String.valueOf(v[i]));
    if (dbName != null) p.setProperty("dbName", dbName);
    if (service != null) p.setProperty("service", service.name());
    if (userName != null) p.setProperty("userName", userName);
    if (repoDir != null) p.setProperty("repoDir", repoDir.getPath());
    if (!analysisSources.isEmpty()) {
      List<String> l = new ArrayList<>();
      for (AnalysisSource a : analysisSources) l.add(a.format());
      p.setProperty("analysisSources", String.join(";", l));
    }
    try (FileWriter w = new FileWriter(new File(getDir(), "settings.properties"))) { p.store(w, null); }
    catch (Exception e) { e.printStackTrace(); }
  }

  @Override
  public String toString() { return name; }

  private static Workspace current;
  private static Properties props;

  private final String name;
  private String dbName, wsBucket, userName;
  private ServiceType service;
  private File repoDir;
  private boolean settingsUnreadable;
  private WSLocation location = WSLocation.LOCAL;
  private ObservableList<AnalysisSource> analysisSources = FXCollections.observableArrayList();
  private boolean useDatabase, includeWindows = true, includeAlerts = true, includePreferences = true, includeScans = true;
  private boolean includeTemplates = true, includeWatchLists = true, overrideRepository;
}
