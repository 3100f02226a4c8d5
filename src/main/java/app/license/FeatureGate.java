package app.license;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.StudyNamespace;

import java.util.List;

/**
 * The licence as the start checks it: the key installed in the licence file, and what the licence
 * server grants it (edition, modules, study namespaces). Registering a gate makes its licence the
 * current one that FeatureFlags reads; until the server grants an edition it stays NONE.
 */
public class FeatureGate
{
  private static FeatureGate current;
  private final License license;

  public FeatureGate(License license) { this.license = license; }

  public License getLicense() { return license; }
  public String getKey() { return license.getKey(); }

  public void setEdition(Enums.Edition edition) { license.setEdition(edition); }
  public List getModules() { return license.getModules(); }
  public void addModule(Enums.Module module) { license.addModule(module); }
  public List getNamespaces() { return license.getNamespaces(); }
  public void addNamespace(StudyNamespace ns) { license.addNamespace(ns); }

  /** A licence key is installed (the start wizard installs the one the user enters). */
  public static boolean isActivated() { return License.load() != null; }

  /** A gate for the installed licence; null when there is none. */
  public static FeatureGate getCurrent()
  {
    License lic = License.load();
    return lic == null ? null : new FeatureGate(lic);
  }

  /** The registered gate, or null before the start has registered one. */
  public static FeatureGate current() { return current; }

  /** The installed licence, for when none is registered yet. */
  public static FeatureGate fallback() { return getCurrent(); }

  public static void register(FeatureGate gate)
  {
    current = gate;
    License.setCurrent(gate == null ? null : gate.license);
  }

  /** The current licence's edition; NONE when unlicensed. */
  public static Enums.Edition getEdition() { return License.getCurrentEdition(); }
}
