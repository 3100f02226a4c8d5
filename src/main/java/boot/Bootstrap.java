package boot;

import app.license.AppSettings;
import app.license.FeatureGate;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.StringResolver;
import com.melsanex.platform.databean.Workspace;

import java.util.Locale;

/**
 * Readies this machine before the workspace loads: the working dir with its workspaces and log
 * folders, the language chosen for the texts, and a log of where the licence stands (the licence server named in the settings
 * decides at the start what a licence grants).
 */
public class Bootstrap
{
  public static void initialize()
  {
    CollectionUtil.logger.info("Bootstrap::initialize() working dir: " + Workspace.getWorkingDir().getAbsolutePath());
    Workspace.getWorkspacesDir();
    Workspace.getLogDir();
    if (AppSettings.getLanguage() != null) StringResolver.setLocale(Locale.forLanguageTag(AppSettings.getLanguage()));
    CollectionUtil.logger.info("Bootstrap::initialize() licence key installed: " + FeatureGate.isActivated() + ", licence server: " + AppSettings.getLicenseServer());
  }
}
