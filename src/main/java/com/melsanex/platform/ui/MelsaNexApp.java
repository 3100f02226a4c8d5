/*
 * Starts the JavaFX desktop application. main prepares the process, calls launch, and JavaFX then
 * calls init and start. main redirects output, fixes the locale, sets system properties and the
 * default TLS factory, loads settings, configures the proxy, loads the workspace and logs system
 * details. init sets the user-agent stylesheet. start builds the macOS application menu, picks a
 * default font, shows the startup wizard when needed and opens the start window. Failures inside
 * the bootstrap block are printed and startup continues; any other failure in main is rethrown
 * unchecked.
 */
package com.melsanex.platform.ui;

import app.window.DialogHelper;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.EditionInfo;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.startup.StartupWizard;
import com.melsanex.platform.ui.startup.StartWindow;

import app.license.FeatureGate;
import app.license.AppSettings;

import app.ui.fonts.ResourceLoader;
import app.ui.fonts.UIUtil;

import boot.Bootstrap;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MelsaNexApp extends Application implements DialogHelper
{
  public static void main(String[] args)
  {
    // The machine's own locale is handed to AppSettings before the JVM default is forced to US, so
    // it is still known after default-locale formatting switches to US rules.
    AppSettings.setFallbackLocale(Locale.getDefault());
    Locale.setDefault(Locale.US);

    try
    {
      // Without a dev.txt in the working directory, stdout and stderr go to a timestamped file in
      // the log directory. With it, output stays on the console and AppSettings is marked ready
      // instead.
      if(!new File("./dev.txt").exists())
      {
        // The cast relies on the default-locale date instance being a SimpleDateFormat. The
        // pattern yields abbreviated month, day, then hours, minutes and seconds without colons,
        // giving a name like "output (<month>-<day> <hhmmss>).txt".
        SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateInstance();
        format.applyPattern("MMM-dd HHmmss");
        File logFile = new File(Workspace.getLogDir(), "output ("+format.format(System.currentTimeMillis())+").txt");
        FileOutputStream out = new FileOutputStream(logFile);
        // Autoflush is on, so each println reaches the log file without an explicit flush.
        PrintStream stream = new PrintStream(out, true);
        System.setOut(stream);
        System.setErr(stream);
      }
      else
        AppSettings.setReady(true);
      
      System.setProperty("java.net.preferIPv4Stack", "true");
      System.setProperty("derby.database.forceDatabaseLock", "false");
      
      try
      {
        SSLContext sc = SSLContext.getInstance("TLS");
        // Null key and trust managers make the context use the JDK defaults; the context then
        // becomes the default socket factory for every later HttpsURLConnection.
        sc.init(null, null, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      }
      catch(Exception e) {}
  
      CollectionUtil.setup();
  
      AppSettings.loadSettings();
      
      int resolution = Toolkit.getDefaultToolkit().getScreenResolution(); 
      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
      CollectionUtil.logger.info(Messages.getMessage("LOG_FONT_ICON_SIZE", dim.width, dim.height, resolution, AppSettings.getFontIconSize()));
  
      if (CollectionUtil.isMac()) 
      {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.macos.smallTabs", "true");
        System.setProperty("com.apple.mrj.application.live-resize", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "ChartDesk");
        try 
        {
          // Reached by reflection, so the code runs even where the com.apple.eawt class is absent.
          // Throwable is caught, so a missing class or linkage error is only printed and startup
          // continues.
          Class<?> app = Class.forName("com.apple.eawt.Application");
          CollectionUtil.invokeMethod(CollectionUtil.findMethod(app, "getApplication"), "dockIconImage", ResourceLoader.load("images/mwave_icon_very_large.png"));
        }
        catch (Throwable ex) { ex.printStackTrace(); }
      }
      System.setProperty("java.net.useSystemProxies", "true");
  
      String vmArgs = CollectionUtil.joinArgs((ManagementFactory.getRuntimeMXBean().getInputArguments()));
      CollectionUtil.logger.info(Messages.getMessage("LOG_VM_ARGS", vmArgs));
      CollectionUtil.logger.info(Messages.getMessage("LOG_STARTUP_DIR", new File(".").getAbsolutePath()));
      TimeZone tz = TimeZone.getDefault();
      // A null default time zone logs an empty ID instead of failing.
      CollectionUtil.logger.info(Messages.getMessage("LOG_SYSTEM_TIME", CollectionUtil.formatTimestamp(System.currentTimeMillis())+" ("+(tz==null?"":tz.getID())+")"));
      CollectionUtil.logger.info(Messages.getMessage("LOG_OS_NAME", System.getProperty("os.name")+" "+System.getProperty("os.version")));
      CollectionUtil.logger.info(Messages.getMessage("LOG_MODE", System.getProperty("sun.arch.data.model")));
      // maxMemory is in bytes; dividing by 1024*1024 gives mebibytes, e.g. 4294967296 becomes
      // 4096.
      CollectionUtil.logger.info(Messages.getMessage("LOG_MAX_MEMORY", Runtime.getRuntime().maxMemory()/(1024*1024)));
      CollectionUtil.logger.info(Messages.getMessage("LOG_VERSION", EditionInfo.getVersionString(), CollectionUtil.getBuildNumber()));
      
      try
      {
        // Bootstrap runs before configureProxy, and the proxy is configured before its settings
        // are logged. Any failure here is printed, and launch still runs.
        Bootstrap.initialize();
        AppSettings.configureProxy();

        CollectionUtil.logger.info(Messages.getMessage("LOG_PROXY_ENABLED", AppSettings.getProxySettings().isEnabled()));
        if(AppSettings.getProxySettings().isEnabled())
        {
          CollectionUtil.logger.info(Messages.getMessage("LOG_PROXY_TYPE", AppSettings.getProxySettings().getType()));
          CollectionUtil.logger.info(Messages.getMessage("LOG_PROXY_URL", AppSettings.getProxySettings().getUrl()));
          CollectionUtil.logger.info(Messages.getMessage("LOG_PROXY_PORT", AppSettings.getProxySettings().getPort()));
          CollectionUtil.logger.info(Messages.getMessage("LOG_PROXY_LOGIN", AppSettings.getProxySettings().getLogin()));
          CollectionUtil.logger.info(Messages.getMessage("LOG_PROXY_AUTH", AppSettings.getProxySettings().isAuth()));
        }
        
        Workspace.load();
      }
      catch(Throwable ex) { ex.printStackTrace(); }
    
      // launch blocks until the JavaFX application exits, calling init and then start on the
      // JavaFX side.
      launch(args);
    }
    catch(Throwable ex)
    {
      // Returning the sneakyThrow result lets the compiler accept a throw of a checked Throwable
      // without a throws clause on main.
      throw sneakyThrow(ex);
    }
  }
  
  @Override
  public void init()
  {
    File cssFile = new File("styles/black_mamba.css");
    // On macOS the stylesheet is resolved under the install directory; elsewhere the relative path
    // resolves against the working directory.
    if(CollectionUtil.isMac())
      cssFile = new File(new File(Workspace.getInstallDir(), "styles"), "black_mamba.css");
    setUserAgentStylesheet(cssFile.toURI().toString());
  }
  
  @Override
  public void start(final Stage primaryStage)
  {
    if (CollectionUtil.isMac()) 
    {
      // Application menu for macOS
      String appName = "ChartDesk";
      Menu menu = new Menu(appName);
      addMenuItem(menu, formatMessage("MENU_ABOUT", appName), e -> 
      {
        GlobalActions.runAction(Action.HELP_ABOUT);
      });
      addMenuSeparator(menu); 
      addMenuItem(menu, "MENU_PREFERENCES", e -> 
      { 
        // Preferences are opened only once a console exists; before that the item does nothing.
        if(Console.getInstance() != null) Console.getInstance().preferences(); 
      }, KeyCode.COMMA, KeyCombination.META_DOWN);
      addMenuSeparator(menu); 
      addMenuItem(menu, formatMessage("MENU_HIDE",appName), e -> 
      {
        UIUtil.getActiveStage().setIconified(true);
      }, KeyCode.H, KeyCombination.META_DOWN);
      addMenuItem(menu, "MENU_QUIT", e -> 
      {
        // Before any console exists, Quit ends the JavaFX runtime directly.
        if(Console.getInstance() != null) Console.getInstance().quit(); 
        else Platform.exit();
      }, KeyCode.Q, KeyCombination.META_DOWN);
      UIUtil.installSystemMenu(menu);
    }

    // Arial is tried first and Helvetica second; the chosen family is logged at warning level.
    Font font2 = null;
    try
    {
      font2 = Font.font("Arial", 10.5);
    }
    catch(Exception e) {}
    if(font2 != null) UIUtil.defaultFontFamily = "Arial";
    else
    {
      try
      {
        font2 = Font.font("Helvetica", 10.5);
      }
      catch(Exception e) {}
      if(font2 != null) UIUtil.defaultFontFamily = "Helvetica";
    }
    CollectionUtil.logger.warning("MelsaNexApp::start() default font: "+UIUtil.defaultFontFamily);

    // Turning off implicit exit keeps the JavaFX runtime alive when the wizard closes before
    // StartWindow is shown; otherwise closing that last window could end the application.
    Platform.setImplicitExit(false);
    // The wizard runs when the feature gate is not activated or no supported workspace exists.
    // Unless the user asks to exit, startup falls through to the start window.
    if(!FeatureGate.isActivated() || CollectionUtil.isEmpty(Workspace.getSupportedWorkspaces()))
    {
      StartupWizard dlg = new StartupWizard();
      dlg.showAndWait();
      if(dlg.isExitRequested())
        System.exit(0);
    }

    StartWindow window = new StartWindow();
    window.show();
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // Because of erasure the cast to T is unchecked at runtime, so the original throwable
    // propagates unchanged whatever T is inferred as.
    throw (T)thrown;
  }
}
