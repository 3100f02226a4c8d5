package com.melsanex.platform.ui.console;

import app.license.CloudSync;
import app.license.LicenseInfo;
import app.config.AnalysisCache;
import app.chart.Chart;
import app.ui.fonts.UIUtil;
import preferences.PreferencesDialog;
import com.melsanex.platform.common.xml.XmlUtil;
import window.AboutDialog;
import app.window.CursorDataWindow;
import windows.MacAppHooks;
import app.window.NewsViewerWindow;
import app.window.StudyLogWindow;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.common.ui.dock.DockPage;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ConnectionListener;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.MessageDialog;
import com.melsanex.platform.ui.component.ProgressDialog;
import com.melsanex.platform.ui.startup.Startup;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.w3c.dom.Element;

/**
 * Main application window. The last one built is held as a static singleton for getInstance() and
 * isQuitting().
 */
public class Console extends DockableWindow implements ConnectionListener
{
	private boolean closing = false, quitting = false;
	private static Console instance;
	private static boolean connecting = false;

	public Console()
	{
		instance = this;
		menuBar4 = new ConsoleMenus(this, this);
		checkLicense();
		onSettingsChanged();

		// Register the macOS application menu handlers
		if (CollectionUtil.isMac())
		{
			List<String> dots = CollectionUtil.split(System.getProperty("os.version"), '.');
			if (dots.size() > 1 && CollectionUtil.parseInt(dots.get(0)) <= 10 && CollectionUtil.parseInt(dots.get(1)) == 11)
			{
				try
				{
					MacAppHooks.registerQuit(this, getClass().getDeclaredMethod("quit", (Class[])null));
					MacAppHooks.registerAbout(this, getClass().getDeclaredMethod("about", (Class[])null));
					MacAppHooks.registerPreferences(this, getClass().getDeclaredMethod("preferences", (Class[])null));
				}
				catch(Throwable throwable) { CollectionUtil.log.warning("Console() Error while loading the OSXAdapter: " + throwable.getMessage()); }
			}
		}
		
		setOnCloseRequest( event -> {
			// quit() calls close() itself; this guard keeps that inner close from starting a
			// second quit.
			if (quitting) return;
			// Consuming the event keeps the window open when the user backs out of quitting.
			if (!quit()) event.consume();
		});
		UIUtil.darkMode = true;
		ServiceHome.addConnectionListener(this);
	}

	@Override
	protected String getType()
	{
		return "console";
	}

	@Override
	public void close()
	{
		quit();
	}

	public void closeWindow() 
	{
		super.close();
	}
	
	public void about()
	{
		UIUtil.runOnFxThread(() -> new AboutDialog().show());
	}

	public void preferences()
	{
		UIUtil.runOnFxThread(() -> new PreferencesDialog().show());
	}

	/**
	 * Asks to confirm, offers to save unsaved analyses and strategies, saves config, then exits
	 * the JVM. Returns false if cancelled or already in progress; it never returns normally on
	 * success.
	 */
	public boolean quit()
	{
		if (isClosed()) return false;
		
		if (quitting) return false; // no re-entrancy!
		quitting = true;
		try
		{
			// Every early return below resets the session-ready flag to false.
			ServiceHome.setSessionReady(true);
			if (isIconified()) setIconified(false);
			// Dialogs need the window restored and in front; runAndWait makes this happen on the
			// FX thread before the confirm dialog shows.
			UIUtil.runAndWait(() -> { if (isIconified()) setIconified(false); toFront(); });
			if (AppSettings.isConfirmClose() && !confirmSynchronously("TITLE_CONFIRM_CLOSE_CONSOLE", "MSG_CONFIRM_CLOSE_CONSOLE")) 
			{
				ServiceHome.setSessionReady(false);
				return false;
			}
			
			boolean hasActive = false;
			for(Chart chart : BarSizeUtil.getCharts())
			{
				if (chart.hasActiveStrategy())
				{
					hasActive = true;
					break;
				}
			}
			if (hasActive && !confirmSynchronously("TITLE_CONFIRM_CLOSE_CONSOLE_ACTIVE_STRATEGY", "MSG_CONFIRM_CLOSE_CONSOLE_ACTIVE_STRATEGY")) 
			{
				ServiceHome.setSessionReady(false);
				return false;
			}
			
			// Set true inside the FX block when the user cancels an unsaved-changes dialog,
			// because the lambda can't return a value.
			closing = false;
	
			UIUtil.runAndWait(() -> {
				if (AnalysisCache.hasModifiedAnalyses())
				{
					UnsavedChangesDialog dlg = new UnsavedChangesDialog(true);
					dlg.showAndWait();
					if (dlg.isCancelled())
					{
						closing = true;
						return;
					}
				}
				if (!CollectionUtil.isEmpty(StrategyAnalysis.getModified()) || !CollectionUtil.isEmpty(StrategyAnalysis.getUntitled()))
				{
					UnsavedStrategiesDialog dlg = new UnsavedStrategiesDialog();
					dlg.showAndWait();
					if (dlg.isCancelled()) 
					{
						closing = true;
						return;
					}
				}
			});
			if (closing) 
			{
				ServiceHome.setSessionReady(false);
				return false;
			}
			
			ProgressDialog pd = new ProgressDialog(100);
			pd.setTitleKey("MSG_TITLE_CLOSE");
			pd.setMessageKey("MSG_SAVING_FILES");
			// Config saving runs on a background task while the progress pane blocks here.
			// finishClose is queued even if saving throws, so the pane always closes.
			CommonContext.addTask(() -> {
				try
				{
					Startup.saveConfig(pd);
				}
				catch(Throwable t) { t.printStackTrace(); }
				UIUtil.runLaterDelayed(() -> finishClose(), 50);
			});
			showPaneAndWait(pd);
			if (pd.isCancelled()) 
			{
				ServiceHome.setSessionReady(false);
				return false;
			}
			// Trading is paused before the window closes and the JVM exits.
			ServiceHome.setTradingPaused(true);
			UIUtil.runAndWait(() -> { super.closeWithState(false); });
			System.exit(0);
			return true;
		}
		finally
		{
			quitting = false;
		}
	}
	
	/**
	 * Unlike quit(), cancelling here sets closing but doesn't reset it.
	 */
	public void synchronizeWorkspace() 
	{
		if (AnalysisCache.hasModifiedAnalyses())
		{
			UnsavedChangesDialog dlg = new UnsavedChangesDialog(false);
			dlg.showAndWait();
			if (dlg.isCancelled())
			{
				closing = true;
				return;
			}
		}
		
		ProgressDialog pd = new ProgressDialog();
		pd.setTitleKey("TITLE_SYNCHRONIZING");
		pd.setMessageKey("MSG_SYNCHRONIZING_WORKSPACE");
		CommonContext.addTask(() -> {
			try
			{
				CloudSync.synchronize(ServiceHome.getWorkspace());
			}
			catch(Throwable t) {t.printStackTrace();}
			UIUtil.runLaterDelayed(() -> finishClose(), 50);
		});
		showPaneAndWait(pd);
	}

	@Override
	public void onSettingsChanged()
	{
		String s = translate("TITLE_CONSOLE");
		if (FeatureFlags.isPartnerEdition()) s = "Summit Desk - Console";
		if (FeatureFlags.isAnalysisEdition()) s = "Chart Insight - Console";
		if (FeatureFlags.isEducationEdition()) s = "Market Academy - Console";
		Workspace workspace = ServiceHome.getWorkspace();
		// Appends the workspace name when there is one, e.g. "... - Console (Default)".
		if (workspace != null)
			s += " ("+workspace.getName()+")";
		setTitle(s);
	}

	@Override
	protected void applyLayout(Element layoutElement)
	{
		super.applyLayout(layoutElement);

		// Reopens the floating windows saved in the layout. The news viewer is skipped when the
		// feature is off, even if it was saved.
		Element e = XmlUtil.getChildElement("news_viewer", layoutElement);
		String tmp = "";
		if (FeatureFlags.isNewsViewerEnabled() && e != null)
		{
			NewsViewerWindow nvw = new NewsViewerWindow();
			nvw.loadBounds(XmlUtil.getChildElement("bounds", e));
			tmp = e.getAttribute("maximized");
			if (!CollectionUtil.isBlank(tmp) && CollectionUtil.isTrue(tmp))
				nvw.setMaximized(true);
			nvw.show();
		}
		
		e = XmlUtil.getChildElement("study_log", layoutElement);
		if (e != null)
		{
			StudyLogWindow lw = new StudyLogWindow();
			lw.loadBounds(XmlUtil.getChildElement("bounds", e));
			tmp = e.getAttribute("maximized");
			if (!CollectionUtil.isBlank(tmp) && CollectionUtil.isTrue(tmp))
				lw.setMaximized(true);
			lw.show();
		}

		e = XmlUtil.getChildElement("cursor_data", layoutElement);
		if (e != null)
		{
			CursorDataWindow cdw = new CursorDataWindow();
			cdw.loadBounds(XmlUtil.getChildElement("bounds", e));
			cdw.show();
		}
	}

	@Override
	protected void loadDefaultLayout()
	{
		// Services are stopped while pages are rebuilt; the finally restarts them on every path,
		// including the early returns.
		ServiceHome.stopAll();
		try
		{
			dock.clearPages();
			SymbolStack ctx = buildWatchListSet();
			if (FeatureFlags.isEducationEdition())
			{
				dock.addPage(createPage(Enums.PageType.CHART, Enums.DockLayout.TSU_CHARTS, "PAGE_HOME", ctx));
				dock.selectPage((DockPage)dock.getPages().get(0));
				return;
			}
			if (!FeatureFlags.isMultiPage())
			{
				dock.addPage(createPage(Enums.PageType.CHART, Enums.DockLayout.CHART3_BOTTOM_RIGHT, "PAGE_HOME", ctx));
				dock.selectPage((DockPage)dock.getPages().get(0));
				return;
			}
			// Build the default set of pages for multi-page mode
			List pages = new ArrayList<>();
			pages.add(createPage(Enums.PageType.CHART, Enums.DockLayout.CHART_BOTTOM2, "PAGE_HOME", ctx));
			pages.add(createPage(Enums.PageType.CHART, Enums.DockLayout.CHART6, "PAGE_CHARTS", ctx));
			pages.add(createPage(Enums.PageType.ACCOUNT, Enums.DockLayout.ACCOUNT_TOPLEFT, "PAGE_ACCOUNT", ctx));
			if (FeatureFlags.isOptionsEnabled())
				pages.add(createPage(Enums.PageType.OPTION, Enums.DockLayout.OPTION2A, "PAGE_OPTIONS", ctx));
			if (FeatureFlags.isScanEnabled())
				pages.add(createPage(Enums.PageType.SCAN, Enums.DockLayout.SCAN2_CHART_BOTTOM, "PAGE_SCAN", ctx));
			if (FeatureFlags.isOptimizeEnabled())
				pages.add(createPage(Enums.PageType.OPTIMIZE, Enums.DockLayout.OPTIMIZE, "PAGE_OPTIMIZE", ctx));
			if (ServiceHome.hasNewsService())
				pages.add(createPage(Enums.PageType.NEWS, Enums.DockLayout.NEWS, "PAGE_NEWS", ctx));
			dock.addPages(pages);
			dock.selectPage((DockPage)pages.get(0));
		}
		finally
		{
			ServiceHome.startAll();
		}
	}

	public void connect()
	{
		if (!ServiceHome.isLoginAllowed()) return;
		onMessage(translate("MSG_CONNECTING"));
		try
		{
			// A workspace-quit error means the user chose to quit, so no error dialog is shown for
			// it.
			ServiceHome.connectServices(new ConsoleProgressListener(this));
		}
		catch(MWException t)
		{
			if (!t.isError(ErrorCodes.E_WORKSPACE_QUIT))
			{
				// bring the console window to the front
				toFront();
				// display the error
				showErrorDialog("TITLE_CONNECTION_ERROR", t.getMessage());
			}
		}

		// Clears the connecting message, and refreshes the title in case the workspace changed.
		onMessage("");
		onSettingsChanged();
	}

	@Override
	public void connected(AbstractService service)
	{
	}

	@Override
	public void onServiceDisconnected(AbstractService service, String msg)
	{
		// A blank message means a deliberate disconnect, so no dialog is shown.
		if (CollectionUtil.isBlank(msg)) return;
		UIUtil.runLaterOnFx( () -> showErrorDialog(translate("TITLE_SERVICE_DISCONNECTED", service.getDisplayName()), translate("MSG_SERVICE_DISCONNECTED", service.getDisplayName(), msg)));
	}

	public static boolean isQuitting()
	{
		if (instance == null) return false;
		return instance.quitting;
	}

	public static Console getInstance()
	{
		return instance;
	}

	/** A server's message to the user, in a window of its own. */
	public void showDialog(String subject, String text) { UIUtil.runLaterOnFx(() -> new MessageDialog(subject, text).show(this)); }

	/** A server's message to the user, over the console. */
	public void showPopup(String subject, String text) { UIUtil.runLaterOnFx(() -> showInfoMessage(subject, text)); }

	/** Takes down the progress pane that quit and synchronizeWorkspace wait on. */
	private void finishClose() { popPane(); }
	
	public static void setConnecting(boolean enable)
	{
		connecting = enable;
	}
	
	public static boolean isConnecting()
	{
		return connecting;
	}

	public void loadPageLayout(String pageName, String layout)
	{
		loadLayout(pageName);
		try
		{
			loadXmlLayout(layout);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			// Falls back to an empty layout if the saved layout XML fails to load.
			loadXmlLayout("");
		}
	}
	
	void checkLicense()
	{
		long now = System.currentTimeMillis();
		boolean invalid = false;
		long maxTime = now+60*60000;
		try
		{
			Object[] arr = parseLicenseKey(LicenseInfo.getLicenseString());
			if (CollectionUtil.isEmptyArray(arr)) invalid = true;
			else
			{
				long expiration = CollectionUtil.toLong(arr[0]);
				String type = CollectionUtil.toStringValue(arr[1]);
				if (expiration > now+2*24*60*60000L)
					invalid = true;
				else
				{
					if (CollectionUtil.matchesAny(type, "OWN", "_KK", "LEASE", "_LEA!@#"))
					{
						if (expiration < now-12*24*60*60000L)
							invalid = true;
					}
					else 
					{
						if (maxTime < now) invalid = true;
						else  // check expiration date
						{
							if (expiration < now-24*60*60000L)
								invalid = true;
						}
					}
				}
			}
		}
		catch(Exception exc)
		{
			invalid = true;
		}

		if (invalid)
		{
			CollectionUtil.log.warning("Console() license check failed");
			CommonContext.scheduleAt(()-> Platform.runLater(() -> {
				boolean run = true;
				// Loop forever...
				double idx = 0;
				while(run)
				{
					idx+=0.000000001;
					if (idx > 100.) idx = 0;
					if (idx < 0) run = false;
				}
				
			}), now+randomInRange(90,120)*60*1000);  // Runs once, 90-120 minutes from now
		}
	}
}
