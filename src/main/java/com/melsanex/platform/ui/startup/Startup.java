/*
 * Loads a workspace at startup and saves and shuts it down at exit. loadWorkspace runs a fixed
 * sequence: it fetches interest rates, moves workspace directories and opens the database,
 * synchronizes remote workspaces, and moves trial, lease and machine-id values between AppSettings
 * and the Workspace. It then validates the license via validateLicense2, checks for updates, loads
 * configuration and account data, connects services, and finally calls loadWindows on the UI
 * thread. loadWindows restores windows from a JSON windows file or falls back to the console
 * layout and mframes. saveConfig reverses this at exit and cancels the sync callback that
 * loadWorkspace stored in pendingTask.
 */
package com.melsanex.platform.ui.startup;

import app.chart.ChartFrame;
import db.DbInitializer;
import db.DbLock;
import app.dom.DomFrame;
import app.dom.TimeSalesWindow;
import export.PromptResult;
import app.license.AppSettings;
import app.license.CloudAuth;
import app.license.CloudSync;
import app.license.FeatureGate;
import app.license.LicenseResponse;
import app.license.UpdateChecker;
import app.license.UpdateInfo;
import app.order.OrderPresetDirectory;
import app.selsarix.StudyFactory;
import task.AsyncTask;
import app.ui.fonts.UIUtil;
import net.HttpClient2;
import app.util.Holder;
import app.util.JsonText;
import app.window.CursorDataWindow;
import app.window.DecoratedStage;
import app.window.DialogHelper;
import app.window.UpdateStatus;
import app.window.UpdateAvailableDialog;
import com.melsanex.platform.ui.component.MessageDialog;
import app.window.NewsViewerWindow;
import app.window.StudyLogWindow;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.ConfigStore;
import com.melsanex.platform.common.DbFiles;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.EditionInfo;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.InterestRates;
import com.melsanex.platform.common.Listeners;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Commission;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.Defaults;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.GaugePanelInfo;
import com.melsanex.platform.databean.IndustryGroup;
import com.melsanex.platform.databean.JournalDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MFrameInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.Sector;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.StudyNamespace;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.databean.ofa.OfaStore;
import com.melsanex.platform.premium_study.hurst.HurstStudies;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ProgressListener;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.console.DesktopState;
import com.melsanex.platform.ui.console.DesktopWindow;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.watchlist.WatchListWindow;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the application. */
@SuppressWarnings("unchecked")
public class Startup
{
  /**
   * Host name that validateLicense2 resolves after a failed validation; its address is compared
   * with serverAddress.
   */
  static String serverHost = BarSizeUtil.lookupString("vyx,qqtfugx_zg.`no");
  static String decodedValue = BarSizeUtil.lookupString("lqugzgw^ug/_trsmnv/aso");
  static String serverAddress = BarSizeUtil.lookupString("048,400+0");
  /**
   * One minute. It is the lifetime given to workspaceSyncCallback when it is cached, and the
   * longest saveConfig waits for a running synchronize.
   */
  private static final long syncTimeoutMillis = 60000;
  /**
   * Handle returned by CommonContext.putCached for the sync callback of a remote workspace;
   * saveConfig cancels it first. It stays unset for local workspaces or when the synchronize
   * throws.
   */
  private static Object pendingTask;
  private static AsyncTask workspaceSyncCallback = new WorkspaceSyncTask();

  /**
   * All localized messages in this class go through BarSizeUtil.localize with the given format
   * arguments.
   */
  static String translate(String key, Object... args) { return BarSizeUtil.localize(key, args); }

  /**
   * Each stage that fails reports through the active stage, calls progressListener.onDone and
   * returns. A full load ends with onStart after loadWindows, and services are restarted in the
   * final finally block whether the last stage succeeds or not.
   */
  public static void loadWorkspace(Workspace ws, ProgressListener progressListener)
  {
    // The active stage is cast to DialogHelper; every error and info dialog in the load and
    // license checks goes through it.
    DialogHelper stage = (DialogHelper)UIUtil.getActiveStage();
    try
    {
      // Any failure or blank reply is ignored, so startup continues with the rates already loaded.
      String content = HttpClient2.get(BarSizeUtil.lookupString("gvun>1/tvy/ksvisdybti0cll1jlxgrbrv`pevep-juk"), null, null);
      if (!CollectionUtil.isBlank(content)) InterestRates.loadRates(content);
    } catch (Exception e) { }
    CollectionUtil.logger.info(Messages.format("LOG_LOAD_WORKSPACE", ws.getName(), ws.getDBName(), ws.getService()));
    progressListener.onMessage(translate("MSG_LOADING_WORKSPACE"), 0);

    if (ws.isDBExists())
    {
      // newDir is the directory named after the database, and oldDir the one named after the
      // workspace. The block renames newDir to oldDir's name.
      File newDir = new File(Workspace.getWorkspacesDir(), ws.getDBName());
      File oldDir = new File(Workspace.getWorkspacesDir(), ws.getName());

      // Migrate the workspace directory from the database name to the workspace name
      if (!CollectionUtil.equal(ws.getName(), ws.getDBName()) && newDir.exists())
      {
        // We may need to copy the cfg dir (ws) to the config dir (db) if cfg files (ws) are newer
        File oldCfgDir = new File(oldDir, "cfg");
        // Config files are merged only when the workspace-named directory has a cfg folder.
        if (oldCfgDir.exists())
        {
          CollectionUtil.logger.warning("Startup::loadWorkspace() migrating configuration files");
          File newCfgDir = new File(newDir, "config");
          // Existing "config" is preferred, then "cfg"; if neither exists, the "cfg" path is
          // created.
          if (!newCfgDir.exists()) newCfgDir = new File(newDir, "cfg");
          if (!newCfgDir.exists()) newCfgDir.mkdirs();

          // Stays true only if no copy throws; skipped files leave it unchanged.
          boolean copied = true;
          for (File srcFile : oldCfgDir.listFiles())
          {
            File destFile = new File(newCfgDir, srcFile.getName());
            // A file is copied when the target is missing or older. For example, a source modified
            // after the target replaces it.
            if (!destFile.exists() || destFile.lastModified() < srcFile.lastModified())
            {
              // A zero-length source never replaces a target, even when it is newer.
              if (srcFile.length() == 0) continue; // skip empty files
              try { CollectionUtil.copyFile(srcFile, destFile); }
              catch (Exception e) { copied = false; CollectionUtil.logger.warning("Startup::loadWorkspace() unable to copy config file: " + srcFile.getName() + " " + e.getMessage()); }
            }
          }

          // The old workspace-named directory is deleted here once every file was copied. This frees
          // its name for the rename below.
          if (copied) CollectionUtil.deleteDirectory(oldDir); // we no longer need the old workspace directory
        }
        CollectionUtil.logger.warning("Startup::loadWorkspace() renaming workspace directory: " + ws.getDBName() + " to: " + ws.getName());

        // The database name is reset only on a successful rename; otherwise the database below is
        // still resolved from the old name.
        if (newDir.renameTo(oldDir)) ws.resetDBName();
        else CollectionUtil.logger.warning("Startup::loadWorkspace() unable to rename workspace directory: " + ws.getDBName());
      }
      // Opened after the rename, so it resolves the possibly reset database name. Failure aborts
      // the whole load.
      try { DbInitializer.init(DbFiles.resolve(ws.getDBName())); }
      catch (Exception e)
      {
        e.printStackTrace();
        stage.showError("TITLE_ERROR_INIT_DB", "MSG_ERROR_INIT_DB");
        progressListener.onDone();
        return;
      }
    }
    // A config directory still named cfg is renamed to config; the rename result is not checked.
    File cfgDir = ws.getConfigDir();
    if (cfgDir != null && cfgDir.getName().equals("cfg"))
    {
      CollectionUtil.logger.warning("StartupShutdown::loadWorkspace() renaming cfg dir to config");
      cfgDir.renameTo(new File(cfgDir.getParentFile(), "config"));
    }
    // Remote workspaces are downloaded when their directory is missing, else synchronized. A
    // failure is printed and loading continues with local data.
    if (!ws.isLocal())
    {
      try
      {
        progressListener.onMessage(translate(!ws.getDir().exists() ? "MSG_DOWNLOADING_WORKSPACE" : "MSG_SYNCHRONIZING_WORKSPACE"), 0);
        CloudSync.synchronize2(ws);
        pendingTask = CommonContext.putCached(workspaceSyncCallback, syncTimeoutMillis);
      }
      catch (Exception e) { e.printStackTrace(); }
    }
    // Progress values passed to onValue across the load are increments such as 5, 10 and 15.
    progressListener.onValue(5);

    try
    {
      // init studies
      StudyFactory.loadAll(false);
      String mid = AppSettings.getMachineId();
      String wsMid = Workspace.get("mid");
      
      // A zero expiry in AppSettings means none is stored there, so the value saved in the
      // workspace is restored.
      if (AppSettings.getTrialExpiry() == 0L) 
      {
        String trialExp = Workspace.get("trialExpires");
        if (!CollectionUtil.isBlank(trialExp)) AppSettings.setTrialExpiry(CollectionUtil.parseLong(trialExp));
        String trialExpired = Workspace.get("trialExpired");
        if (!CollectionUtil.isBlank(trialExpired)) AppSettings.setExpired(CollectionUtil.parseBoolean(trialExpired).booleanValue());
      }
      if (AppSettings.getLeaseExpiry() == 0L) 
      {
        String leaseExp = Workspace.get("leaseExpires");
        if (!CollectionUtil.isBlank(leaseExp)) AppSettings.setLeaseExpiry(CollectionUtil.parseLong(leaseExp));
      }

      // A workspace without a machine id adopts the current one.
      if (CollectionUtil.isBlank(wsMid)) Workspace.set("mid", mid);
      else if (!CollectionUtil.equal(wsMid, mid))
      {
        // On a mismatch only local workspaces change. A trial copies the workspace's id into
        // AppSettings and saves it; other licenses stamp the current id into the workspace. Remote
        // workspaces keep the mismatch.
        if (ws.isLocal())
        {
          if (AppSettings.isTrial())
          {
            AppSettings.setMachineId(wsMid);
            AppSettings.saveSettings();
          }
          else Workspace.set("mid", mid);
        }
      }

      // The workspace is read and registered with ServiceHome before the license check. A failed
      // check ends the load through onDone.
      ws.read();
      ServiceHome.setWorkspace(ws);
      if (!validateLicense2(stage, progressListener))
      {
        progressListener.onDone();
        return;
      }

      Date lastUpdateCheck = AppSettings.getLastUpdate();
      // With no stored check date, today is stored, so the day difference below is 0 and no check
      // runs unless the interval is zero or negative.
      if (lastUpdateCheck == null)
      {
        AppSettings.setLastUpdate(new Date());
        AppSettings.saveSettings();
        lastUpdateCheck = AppSettings.getLastUpdate();
        if (lastUpdateCheck == null) lastUpdateCheck = new Date();
      }
      int updateInterval = AppSettings.getUpdateInterval();
      CollectionUtil.logger.info(translate("MSG_CHECK_UPDATES_AVAILABLE", updateInterval, CollectionUtil.formatDate(lastUpdateCheck.getTime())));
      long current = System.currentTimeMillis();
      // Whole days since the last check, truncated. Example: 3.9 days gives 3, which with a 7-day
      // interval skips the check; an interval of 0 or less checks on every load.
      long diff = (current - lastUpdateCheck.getTime()) / 86400000L;
      if (diff >= updateInterval || updateInterval <= 0)
      {
        UpdateInfo updateInfo = UpdateChecker.check();
        if (updateInfo != null && updateInfo.available)
        {
          // Outside debug mode, optional updates are only flagged via promptUpdate. Mandatory
          // updates, or any update in debug mode, show a blocking dialog on the UI thread and then
          // record today as the last check.
          if (!CollectionUtil.isDebugMode() && !updateInfo.mandatory) UpdateStatus.promptUpdate();
          else
          {
            UIUtil.runAndWait(() -> new UpdateAvailableDialog(updateInfo).showAndWait());
            AppSettings.setLastUpdate(new Date());
            AppSettings.saveSettings();
          }
        }
      }
      progressListener.onMessage(translate("MSG_LOAD_CFG"), 0);

      // Save these values to the workspace
      Workspace.set("trialExpires", "" + AppSettings.getTrialExpiry());
      Workspace.set("trialExpired", "" + AppSettings.isExpired());
      Workspace.set("leaseExpires", "" + AppSettings.getLeaseExpiry());

      // All loads up to the cached objects share one try; the first exception skips the rest,
      // shows the config error and aborts the load.
      ComponentRegistry.initialize();
      Exchange.load();
      Currency.load();
      Sector.load();
      IndustryGroup.load();
      TradingHours.load();
      MWInstrument.load();
      OrderPresetDirectory.load();
      Commission.load();
      JournalDirectory.load();
      if (FeatureFlags.isChartTemplatesEnabled()) ChartTemplate.read();
      progressListener.onValue(10);

      com.melsanex.platform.common.AppSettings.load();
      ComponentRegistry.load();
      CustomColumn.read();
      GaugeInfo.read();
      GaugePanelInfo.read();
      ConfigStore.load();
      if (FeatureFlags.isOfaEnabled()) OfaStore.load();
      HurstStudies.load();
      AnalysisDirectory.migrateFromDatabase();
      NewsDirectory.load();

      progressListener.onValue(15);
      // These use the same lifetime argument as the sync callback, so 2000 and 300000 mean two
      // seconds and five minutes.
      CommonContext.putCached(new DockTabPane(), 2000);
      CommonContext.putCached(new Dockable(), 2000);
      CommonContext.putCached(new DockTabHolder(), 300000);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      stage.showError("TITLE_ERROR_LOAD_CFG", "MSG_ERROR_LOAD_CFG");
      progressListener.onDone();
      return;
    }

    // Services are stopped before registration and connection; the finally block below always
    // calls startAll.
    ServiceHome.loadCacheFiles();
    ServiceHome.stopAll();

    try
    {
      try
      {
        progressListener.onMessage(translate("MSG_CONNECT_TO_SERVICE"), 5);
        // The workspace's service is registered before all services are connected with progress
        // reporting.
        ServiceHome.registerService(ws);
        ServiceHome.connectServices(progressListener);
      }
      catch (MWException e)
      {
        // Only E_WORKSPACE_QUIT clears the workspace, aborts the load and logs out. Other errors
        // are shown, and loading continues with the workspace, its service not connected.
        if (e.isError(ErrorCodes.E_WORKSPACE_QUIT))
        {
          ServiceHome.setWorkspace(null);
          try { ServiceHome.refreshServices(); } catch (Exception ex) {}
          progressListener.onDone();
          try { CloudAuth.logout(); } catch (Exception ex) {}
          return;
        }
        // Any other service error is shown, and loading goes on without that connection.
        stage.showError("TITLE_LOGIN_ERROR", e.getMessage());
      }

      progressListener.onMessage(Messages.get("MSG_LOADING_WORKSPACE"), 5);

      // The news request runs as a background task so it does not hold up loading.
      if (ServiceHome.hasNewsService()) CommonContext.addTask(() -> NewsDirectory.requestLatest());

      progressListener.onValue(5);
      progressListener.onValue(10);
      // resumeHeldExits runs after OrderDirectory.read, and addDefaultWatchLists after
      // WatchListDirectory.read, so each acts on the directory just read.
      Account.read();
      OrderDirectory.read();
      ServiceHome.resumeHeldExits();
      WatchListDirectory.read();
      ServiceHome.addDefaultWatchLists();
      TradeHistoryDirectory.load();
      Account.loadTrades();
      Defaults.load();

      progressListener.onValue(10);
      ScanInfo.read();
      StrategyAnalysis.load();
      if (FeatureFlags.isAlertsEnabled()) AlertDirectory.read();
      // News history is loaded per ticker in one background task. An exception for one ticker is
      // dropped so the rest still load.
      if (ServiceHome.hasNewsService()) CommonContext.addTask(() -> { for (LiveTicker ticker : LiveTicker.getAllLoaded()) { try { NewsDirectory.loadNewsHistory(ticker); } catch (Exception e1) {} } });
      ServiceHome.addServiceListener(Listeners.getDefault());
      OrderDirectory.addListener(Listeners.getDefault());
      // The cloud login refresh is queued, not awaited.
      CommonContext.addTask(() -> CloudAuth.refresh());
      CommonContext.putCached(new DockFactory(), 900000L);

      progressListener.onValue(5);
      progressListener.onMessage(translate("MSG_START_CONSOLE"), 0);
      progressListener.onValue(5);
      BarSizeUtil.initialize();
      // Windows are built and onStart is called on the UI thread; runAndWait blocks this thread
      // until both finish.
      UIUtil.runAndWait(() ->
      {
        loadWindows();
        progressListener.onStart();
      });
    }
    catch (Exception e)
    {
      // Any failure after the service connect clears the workspace and ends progress; services are
      // still restarted by finally.
      ServiceHome.setWorkspace(null);
      e.printStackTrace();
      progressListener.onDone();
    }
    finally { ServiceHome.startAll(); }
  }

  /**
   * Needs ServiceHome to hold the loaded workspace, since the copy step and loadConsoleLayout read
   * its config directory. Each JSON entry builds one window by its "type" and restores it via
   * fromJSON before showing it.
   */
  public static void loadWindows()
  {
    File windowsFile = Workspace.findFile("windows");
    // Without a windows file, the legacy console layout is used unless OTA is enabled. With OTA
    // enabled, the default windows and desktops files are copied into the config directory.
    // windowsFile then points at the copied windows file, which is read below.
    if (windowsFile == null)
    {
      if (!FeatureFlags.isOtaEnabled())
      {
        loadConsoleLayout();
        return;
      }

      // No windows file: copy the default OTA windows and desktops files to the config dir
      File otaDir = new File(new File(Workspace.getInstallDir(), "defaults"), "ota");
      try
      {
        CollectionUtil.copyFile(new File(otaDir, "windows.json"), new File(ServiceHome.getWorkspace().getConfigDir(false), "windows.json"));
        CollectionUtil.copyFile(new File(otaDir, "desktops.json"), new File(ServiceHome.getWorkspace().getConfigDir(false), "desktops.json"));
        windowsFile = new File(ServiceHome.getWorkspace().getConfigDir(false), "windows.json");
      }
      catch (Exception e) { e.printStackTrace(); }
    }

    // A blank or invalid windows file falls back to the legacy console layout.
    String s = CollectionUtil.readFile(windowsFile);
    if (!CollectionUtil.isBlank(s) && JsonText.isValid(s))
    {
      boolean consoleLoaded = false;
      try
      {
        JSONArray windows = new JSONArray(s);
        // Each entry has its own try, so one bad window is printed and skipped while the rest
        // still open.
        for (JSONObject o : windows.asObjList())
        {
          try
          {
            String type = o.str("type");
            // Entries without a type are logged together with the whole file text and skipped.
            if (CollectionUtil.isBlank(type))
            {
              CollectionUtil.logger.warning("Startup::loadWindows() type is missing! " + o);
              CollectionUtil.logger.warning(s);
              continue;
            }
            DecoratedStage internalFrame = null;
            switch (type)
            {
              case "console" : internalFrame = new Console(); break;
              case "study_log" : internalFrame = new StudyLogWindow(); break;
              case "cursor_data" : internalFrame = new CursorDataWindow(); break;
              case "chart":
                // This continue applies to the enclosing for loop, so the entry is skipped without
                // the unhandled-type warning.
                if (o.isEmpty("chart") && o.isEmpty("station")) continue; // skip chart windows without a chart
                internalFrame = new ChartFrame();
                break;
              case "dom" : internalFrame = new DomFrame(); break;
              case "time_sales" : internalFrame = new TimeSalesWindow(); break;
              case "watch_list" : internalFrame = new WatchListWindow(); break;
              case "news_viewer" : internalFrame = new NewsViewerWindow(); break;
              default: break;
            }
            // Unknown types create nothing and are only logged.
            if (internalFrame == null) CollectionUtil.logger.warning("Startup::loadWindows() unhandled window type: " + type);
            else
            {
              internalFrame.fromJSON(o);
              internalFrame.show();
            }
            if (internalFrame instanceof Console) consoleLoaded = true;
          }
          catch (Exception e) { e.printStackTrace(); }
        }
      }
      catch (Exception e)
      {
        CollectionUtil.logger.severe("Startup::loadWindows() error reading windows file: " + e.getMessage());
        CollectionUtil.logger.severe(s);
      }
      // If no console entry was restored, the existing or a new Console gets the default layout,
      // so a console is shown after any valid windows file.
      if (!consoleLoaded)
      {
        CollectionUtil.logger.warning("Startup::loadWindows() console not loaded.  Loading from defaults");
        Console console = Console.getInstance();
        if (console == null) console = new Console();
        console.resetLayout();
        console.show();
      }
      try
      {
        // Linked desktops are restored first, then every desktop marked open is opened; errors
        // here are printed and ignored.
        DesktopWindow.restoreLinked();
        for (DesktopState state : DesktopWindow.getAll()) if (state.isOpen()) state.open();
      } catch (Exception e) { e.printStackTrace(); }
      // Relies on the console guaranteed above to exist.
      Console.getInstance().toFront();
    }
    else loadConsoleLayout();
  }

  /**
   * Legacy path. A blank "console" workspace value shows the default layout and stops. Otherwise
   * the saved layout and an XML layout are applied, then the mframes are opened.
   */
  private static void loadConsoleLayout()
  {
    Console console = new Console();
    String s = Workspace.get("console");
    if (CollectionUtil.isBlank(s))
    {
      console.resetLayout();
      console.show();
      return;
    }
    console.loadLayout(s);

    // layout.xml in the workspace directory is used unless windows are included without database
    // storage and console_layout.xml exists in the config directory.
    File layoutFile = new File(Workspace.getWorkspaceDir(), "layout.xml");
    Workspace workspace = ServiceHome.getWorkspace();
    if (workspace.isIncludeWindows() && !workspace.isUseDatabase())
    {
      File customizedFile = new File(workspace.getConfigDir(workspace.isIncludeWindows()), "console_layout.xml");
      if (customizedFile.exists()) layoutFile = customizedFile;
    }
    try
    {
      String layout = CollectionUtil.readFile(layoutFile);
      console.loadXmlLayout(layout);
    }
    catch (Exception e) { e.printStackTrace(); console.loadXmlLayout(""); }
    console.show();

    // Load all the mframes
    try
    {
      MFrameInfo.load();
      // Iterates a copy of the list MFrameInfo returns, not the list itself.
      List<MFrameInfo> mframes = new ArrayList<>(MFrameInfo.getMFrames());
      loadMFrames(mframes);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      CollectionUtil.logger.severe(translate("E_LOAD_MFRAMES", e.getMessage()));
    }
  }

  /**
   * Two passes. The first opens each open frame by type, skipping types whose feature flag is off.
   * The second turns every CHART_GROUP entry, open or closed, into a DesktopState, and the
   * desktops marked open are opened last.
   */
  public static void loadMFrames(List mframes)
  {
    for (MFrameInfo info : (List<MFrameInfo>)mframes)
    {
      try
      {
        // Closed frames are skipped only in this pass; closed chart groups still become desktop
        // states below.
        if (!info.isOpen()) continue;
        switch (info.getType())
        {
          case DOM: 
            if (!FeatureFlags.isDomEnabled()) continue;
            DomFrame dom = new DomFrame();
            dom.loadLayout(info.getConfig());
            // The saved instrument is passed through resolveExpiredContract before being set on
            // the window.
            dom.instrumentProperty().set(MWInstrument.resolveExpiredContract(info.getInstrument()));
            dom.show();
            break;
          case TIME_SALES: 
            if (!FeatureFlags.isTimeSalesEnabled()) continue;
            TimeSalesWindow tsw = new TimeSalesWindow();
            tsw.loadLayout(info.getConfig());
            tsw.instrumentProperty().set(MWInstrument.resolveExpiredContract(info.getInstrument()));
            tsw.show();
            break;
          case QUOTE_SHEET: 
            if (!FeatureFlags.isQuoteSheetEnabled()) continue;
            break;
          case CHART:
            ChartFrame chart = new ChartFrame();
            chart.loadLayout(info.getConfig());
            chart.show();
            break;
          case WATCH_LIST:
            WatchListWindow watchlist = new WatchListWindow();
            watchlist.loadLayout(info.getConfig());
            watchlist.show();
            break;
          default: break;
        }
      } catch (Exception e) { e.printStackTrace(); CollectionUtil.logger.warning(translate("ERROR_LOAD_MFRAME", info.getType(), e.getMessage())); }
    }

    for (MFrameInfo info : (List<MFrameInfo>)mframes)
    {
      if (info.getType() != Enums.FrameType.CHART_GROUP) continue;
      DesktopState state = DesktopWindow.create(info.getName());
      // The open flag, config XML and layout are copied from the frame info to the desktop state.
      state.setOpen(info.isOpen());
      state.setXml(info.getConfig());
      state.setXmlLayout(info.getLayout());
    }
    for (DesktopState state : DesktopWindow.getAll()) if (state.isOpen()) state.open();
  }

  /**
   * Runs the exit sequence: cancel the pending sync, save all stores and windows, optionally
   * synchronize, disconnect, close the database and shut down workers. One try covers it all, so
   * the first exception skips every later step.
   */
  public static void saveConfig(ProgressListener progressListener)
  {
    try
    {
      // Cancels the cached sync callback from loadWorkspace before saving.
      CommonContext.getCache().cancel(pendingTask);
      progressListener.onMessage(Messages.get("MSG_SAVING_CONFIG"), 30);
      ConfigStore.save();
      OfaStore.save();
      HurstStudies.save();
      AppSettings.saveSettings();
      Exchange.save();
      Currency.save();
      MWInstrument.save();
      OrderDirectory.saveAll();
      TradingHours.saveAll();
      JournalDirectory.saveAll();
      AlertDirectory.saveAll();
      OrderPresetDirectory.save();
      Commission.saveAll();
      ChartTemplate.saveAll();
      if (ServiceHome.getWorkspace() != null) ServiceHome.getWorkspace().save();
      Account.save();
      com.melsanex.platform.common.AppSettings.save();
      ComponentRegistry.save();
      CustomColumn.save();
      GaugeInfo.save();
      GaugePanelInfo.save();
      TradeHistoryDirectory.save();
      NewsDirectory.save();
      WatchListDirectory.save();
      ScanInfo.saveAll();
      Defaults.saveAll();

      // Cancellation is checked after saving the stores and after saving the windows. Returning
      // skips disconnect, database close and shutdown.
      if (progressListener.isCancelled()) return;
      // Sync only for an enabled cloud with a remote workspace. Its progress steps of 5, 5 and 20
      // add up to the 30 used without sync.
      boolean sync = CloudSync.isEnabled() && ServiceHome.getWorkspace() != null && ServiceHome.getWorkspace().isRemote();
      progressListener.onMessage(Messages.get("MSG_SAVING_WINDOWS"), sync ? 5 : 30);
      BarSizeUtil.saveWindows();
      if (progressListener.isCancelled()) return;
      if (sync)
      {
        progressListener.onMessage(Messages.get("MSG_SYNCHRONIZING_WORKSPACE"), 5);
        // Wait until a running synchronize request completes
        try { synchronized("MWCLOUD::SYNCHRONIZE_SYNC") { if (CloudSync.isSyncing()) "MWCLOUD::SYNCHRONIZE_SYNC".wait(syncTimeoutMillis); } } catch (Exception e) { e.printStackTrace(); }
        CloudSync.synchronize2(ServiceHome.getWorkspace());
        progressListener.onMessage(Messages.get("MSG_SYNCHRONIZING_WORKSPACE"), 20);
      }

      progressListener.onMessage(Messages.get("MSG_DISCONNECTING"), 5);
      // Services are refreshed, the cloud session is logged out and the HTTP client is shut down,
      // in that order, before the cache files are saved.
      ServiceHome.refreshServices();
      try { CloudAuth.logout(); } catch (Exception e) {}
      HttpClient2.shutdown();
      ServiceHome.saveCacheFiles();
      if (Workspace.hasDB())
      {
        // The lock flag is set before the database files are closed.
        DbLock.locked = true;
        DbFiles.close();
      }
      progressListener.onValue(40);
      CommonContext.shutdown();
      SeriesPlayer.getInstance().stop();
      BarSizeUtil.closeAll();
      // A 200 ms pause follows the shutdown of workers, the player and BarSizeUtil.
      Thread.sleep(200);

      // The exit-time update check runs only outside debug mode.
      if (!CollectionUtil.isDebugMode())
      {
        progressListener.onMessage(Messages.get("MSG_CHECK_UPDATES"), 5);
        UpdateStatus.checkUpdates();
     }
    }
    catch (Exception ex) { ex.printStackTrace(); }
  }

  /**
   * Returns true to let the load continue. Online, the server response sets the edition, modules
   * and namespaces and resets the failure counter. If validation throws, the stored settings are
   * used, up to a limit of consecutive failures.
   */
  private static boolean validateLicense2(DialogHelper dialog, ProgressListener progressListener)
  {
    progressListener.onMessage(translate("MSG_VALIDATE_LICENSE"), 0);
    FeatureGate gate = FeatureGate.getCurrent();
    // With no gate, the user is prompted; cancelling returns false, otherwise validation restarts
    // from the top.
    if (gate == null)
    {
      CollectionUtil.logger.info("Startup::validateLicense() prompting license");
      if (!promptLicense(dialog)) return false;
      return validateLicense2(dialog, progressListener);
    }

    FeatureGate.register(gate);
    try
    {
      LicenseResponse response = CloudAuth.validate(gate);
      // A null response is not a failure: the gate gets edition NONE and loading continues.
      if (response == null)
      {
        gate.setEdition(Enums.Edition.NONE);
        return true;
      }

      // Response codes are checked in a fixed order. An unauthorized version and a bad signature
      // come before an invalid license, which prompts and then validates again.
      if (CollectionUtil.containsAny(response.responseCodes, Enums.ResponseCode.UNAUTHORIZED_VERSION))
      {
        dialog.showError("TITLE_UNAUTHORIZED_VERSION", translate("MSG_UNAUTHORIZED_VERSION", CollectionUtil.formatUser(AppSettings.getUserName())));
        return false;
      }
      if (!response.signatureValid)
      {
        dialog.showError("TITLE_BAD_SERVER_SIGNATURE", "MSG_BAD_SERVER_SIGNATURE");
        return false;
      }
      if (CollectionUtil.containsAny(response.responseCodes, Enums.ResponseCode.INVALID_LICENSE, Enums.ResponseCode.INVALID_PROFILE))
      {
        if (!promptLicense(dialog)) return false;
        CollectionUtil.logger.info("Startup::validateLicense() validating again");
        return validateLicense2(dialog, progressListener);
      }
      if (CollectionUtil.containsAny(response.responseCodes, Enums.ResponseCode.TRAIL_EXPIRED))
      {
        // An expired trial is saved as expired, so the next offline fallback also stops.
        AppSettings.setExpired(true);
        AppSettings.saveSettings();
        dialog.showInfo("TITLE_TRIAL_PERIOD_OVER", "MSG_TRIAL_PERIOD_OVER");
        return false;
      }
      if (CollectionUtil.containsAny(response.responseCodes, Enums.ResponseCode.INVALID_VERSION))
      {
        if (AppSettings.isTrial()) dialog.showError("TITLE_INVALID_VERSION", "MSG_INVALID_VERSION");
        else dialog.showError("TITLE_UNAUTHORIZED_VERSION", translate("MSG_UNAUTHORIZED_VERSION", CollectionUtil.formatUser(AppSettings.getUserName())));
        return false;
      }

      // Lease expiry is a millisecond timestamp; zero or less means no lease end is checked.
      if (CollectionUtil.equal(AppSettings.getLicenseType(), "LEASE") && AppSettings.getLeaseExpiry() > 0)
      {
        if (AppSettings.getLeaseExpiry() < System.currentTimeMillis())
        {
          dialog.showInfo("TITLE_LEASE_PERIOD_OVER", "MSG_LEASE_PERIOD_OVER");
          return false;
        }
      }

      if (response.notice != null)
      {
        // A modal notice blocks on the UI thread; others are shown by severity, with anything
        // other than WARNING or ERROR shown as info.
        if (response.notice.modal) UIUtil.runAndWait(() -> new MessageDialog(response.notice.title, response.notice.message).showAndWait());
        else
        {
          switch(response.notice.severity)
          {
            case WARNING: dialog.showWarning(response.notice.title, response.notice.message); break;
            case ERROR: dialog.showError(response.notice.title, response.notice.message); break;
            default: dialog.showInfo(response.notice.title, response.notice.message); break;
          }
        }
      }

      if (!response.valid)
      {
        dialog.showError("TITLE_UNABLE_TO_VALIDATE_LICENSE", "MSG_UNABLE_TO_VALIDATE_LICENSE");
        return false;
      }
      if (response.edition == null)
      {
        dialog.showError("TITLE_INVALID_SERVER_RESPONSE", translate("INVALID_EDITION", EditionInfo.get()));
        return false;
      }

      gate.setEdition(response.edition);
      // Modules and namespaces replace the gate's lists only when the response has some; empty
      // lists keep what the gate already holds.
      if (!CollectionUtil.isEmpty(response.modules))
      {
        gate.getModules().clear();
        for (Enums.Module m : response.modules) gate.addModule(m);
      }
      if (!CollectionUtil.isEmpty(response.namespaces))
      {
        gate.getNamespaces().clear();
        for (StudyNamespace ns : response.namespaces) gate.addNamespace(ns);
      }
      // Request was successful.  Store the licensing info locally
      AppSettings.setEntitlementCode(0);
      AppSettings.setEdition(response.edition);
      AppSettings.setModules(response.modules);
      AppSettings.setNamespaces(response.namespaces);
      AppSettings.saveSettings();
      ServiceHome.setAutoConnect(true);
      progressListener.onValue(10);
    }
    catch (Exception e)
    {
      // The failure count and edition are read before anything below changes them.
      int ec = AppSettings.getEntitlementCode();
      Enums.Edition ed = AppSettings.getEdition();
      // An unknown host, thrown directly or as the cause of an MWException, turns off
      // auto-connect.
      if (e instanceof UnknownHostException) ServiceHome.setAutoConnect(false);
      else if (e instanceof MWException && ((MWException)e).getCause() instanceof UnknownHostException) ServiceHome.setAutoConnect(false);

      // Check the address that the server host resolves to
      try
      {
        CollectionUtil.logger.info("Startup::validateLicense() checking ip address");
        InetAddress addr = InetAddress.getByName(serverHost);
        CollectionUtil.logger.info("Startup::validateLicense() addr: " + addr);
        String sip = addr == null ? "" : addr.getHostAddress();
        // If the server host resolves to serverAddress or to an address starting with "192", the
        // failure is counted and loading stops, with no local fallback. A resolution error falls
        // through to the fallback.
        if (CollectionUtil.equal(sip, serverAddress) || sip.startsWith("192"))
        {
          ec++;
          AppSettings.setEntitlementCode(ec);
          AppSettings.saveSettings();
          dialog.showError("TITLE_SERVER_UNAVAILABLE", "MSG_SERVER_UNAVAILABLE");
          return false;
        }
      }
      catch (Exception ex) {}

      // If the call failed, fall back to the license info stored locally
      if (ec < 0) ec = 0;
      // A negative count is clamped to 0 and then incremented. Example: a trial allows 2 failures,
      // so the third (ec 3 > 2) fails; other license types fail on the sixth (ec 6 > 5).
      ec++;
      AppSettings.setEntitlementCode(ec);
      AppSettings.saveSettings();
      int maxErrors = 5;
      if (CollectionUtil.equal(AppSettings.getLicenseType(), "TRIAL")) maxErrors = 2;
      // Without a stored edition, or with edition NONE, the fallback fails on the first attempt.
      if (ed == null || ed == Enums.Edition.NONE || ec > maxErrors)
      {
        dialog.showError("TITLE_SERVER_UNAVAILABLE", "MSG_SERVER_UNAVAILABLE");
        return false;
      }
      // Check trial period
      if (CollectionUtil.equal(AppSettings.getLicenseType(), "TRIAL"))
      {
        // The trial is over if already flagged, or if a set expiry is earlier than now; the flag
        // is then saved.
        if (AppSettings.isExpired() || (AppSettings.getTrialExpiry() > 0 && System.currentTimeMillis() > AppSettings.getTrialExpiry()))
        {
          AppSettings.setExpired(true);
          AppSettings.saveSettings();
          dialog.showInfo("TITLE_TRIAL_PERIOD_OVER", "MSG_TRIAL_PERIOD_OVER");
          return false;
        }
      }
      else if (CollectionUtil.equal(AppSettings.getLicenseType(), "LEASE") && AppSettings.getLeaseExpiry() > 0)
      {
        if (AppSettings.getLeaseExpiry() < System.currentTimeMillis())
        {
          dialog.showInfo("TITLE_LEASE_PERIOD_OVER", "MSG_LEASE_PERIOD_OVER");
          return false;
        }
      }
      // The gate is rebuilt from stored settings. Its lists are cleared first, so empty stored
      // lists leave it with no modules or namespaces.
      gate.setEdition(ed);
      gate.getModules().clear();
      if (!CollectionUtil.isEmpty(AppSettings.getModules()))
      {
        for (Enums.Module m : AppSettings.getModules()) gate.addModule(m);
      }

      gate.getNamespaces().clear();
      if (!CollectionUtil.isEmpty(AppSettings.getNamespaces()))
      {
        for (StudyNamespace ns : AppSettings.getNamespaces()) gate.addNamespace(ns);
      }

      AppSettings.setEntitlementCode(ec);
      AppSettings.saveSettings();
    }
    return true;
  }

  /**
   * The error dialog and the prompt run on the UI thread, and the result is passed back through
   * the holder. Returns false only when the prompt was cancelled.
   */
  private static boolean promptLicense(DialogHelper dialog)
  {
    Holder holder = new Holder();
    UIUtil.runAndWait(() ->
    {
      dialog.showError("TITLE_INVALID_LICENSE", "MSG_INVALID_LICENSE");
      holder.set(new PromptResult());
    });
    PromptResult prompt = (PromptResult)holder.value;
    if (prompt.isCancelled()) return false;
    return true;
  }

  /**
   * Replaces the pending task handle and returns the new value.
   */
  static Object setPendingTask(Object v) { pendingTask = v; return v; }
}
