package com.melsanex.platform.ui.console;

import app.license.CloudSync;
import app.window.DialogHelper;

import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.common.ui.util.DynamicMenu;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

class ConsoleMenus extends ConsoleMenuBar implements DialogHelper
{
	protected Menu configureMenu;
	final Console console;

	public ConsoleMenus(Console console, Console window)
	{
		super(console, window);
		this.console = console;
		// Rebuilt each time it opens, so the config items follow the current flags and workspace.
		configureMenu = new DynamicMenu(translate("LBL_CONFIGURE"), list -> addConfigItems(list));
		updateMenus();
	}

	@Override
	protected void updateMenus()
	{
		// updateMenus can run from the superclass constructor before configureMenu is assigned.
		if (configureMenu == null) return;
		// Chart-specific menus appear only while a chart is active; the strategy menu also needs
		// its feature flag.
		if (isChartOpen())
		{
			if (!FeatureFlags.isStrategyEnabled())
				getMenus().setAll(fileMenu, editMenu, viewMenu, studyMenu, formatMenu, configureMenu, windowMenu, helpMenu);
			else
				getMenus().setAll(fileMenu, editMenu, viewMenu, studyMenu, strategyMenu, formatMenu, configureMenu, windowMenu, helpMenu);
		}
		else
			getMenus().setAll(fileMenu, viewMenu, configureMenu, windowMenu, helpMenu);
	}

	@Override
	protected void buildFileMenu(ObservableList<MenuItem> list)
	{
		Menu menu = createMenu(list, "LBL_NEW");
		if (FeatureFlags.isMultiPage())
			addMenuActions(menu, Enums.Action.NEW_PAGE);
		addMenuActions(menu, Enums.Action.NEW_WATCH_LIST);
		if (FeatureFlags.isDesktopEnabled())
			addMenuActions(menu, Enums.Action.NEW_DESKTOP);
		addMenuActions(menu, Enums.Action.NEW_CHART_WINDOW);
		if (FeatureFlags.isFeatureEnabled(Enums.Feature.DOM))
			addMenuActions(menu, Enums.Action.NEW_DOM_WINDOW);
		if (FeatureFlags.isFeatureEnabled(Enums.Feature.TIME_SALES))
			addMenuActions(menu, Enums.Action.NEW_TS_WINDOW);
		if (FeatureFlags.isCustomInstrumentEnabled())
			addMenuActions(menu, Enums.Action.NEW_CUSTOM_INSTRUMENT);

		if (FeatureFlags.isDesktopEnabled() || FeatureFlags.isOpenEnabled())
		{
			menu = createMenu(list, "LBL_OPEN");
			if (FeatureFlags.isDesktopEnabled())
				addMenuActions(menu, Enums.Action.OPEN_DESKTOP);
			addMenuActions(menu, Enums.Action.OPEN_WATCH_LIST);
		}
		addListActions(list, Enums.Action.SAVE_ALL);
		if (isChartOpen())
		{
			menu = createMenu(list, "LBL_CHART");
			addMenuActions(menu, Enums.Action.SAVE, Enums.Action.NEW_ANALYSIS, Enums.Action.MANAGE_ANALYSES, Enums.Action.SAVE_AS);
			GlobalActions.addSaveToMenu(menu.getItems(), (CompositeGraph)chartPanel.graphProperty().get());
			if (FeatureFlags.isTemplateEnabled())
				GlobalActions.addTemplateMenu(createMenu(menu, "LBL_TEMPLATE"), (CompositeGraph)chartPanel.graphProperty().get());
			addMenuActions(menu, Enums.Action.TB_SEPARATOR, Enums.Action.IMPORT_DATA);
			if (ServiceHome.supportsTickData(console.getInstrument2()))
				addMenuActions(menu, Enums.Action.IMPORT_TICK_DATA);
			addMenuActions(menu, Enums.Action.EXPORT_DATA, Enums.Action.IMPORT_ANALYSIS, Enums.Action.EXPORT_ANALYSIS, Enums.Action.TB_SEPARATOR, Enums.Action.SAVE_AS_IMAGE);
		}

		addListActions(list, Enums.Action.BACKUP, Enums.Action.RESTORE);
		List<ServiceConnection> connections = ServiceHome.getConnectedServices();
		// With more than one service, each gets its own connect or disconnect entry. A submenu
		// with no items is left out.
		if (connections.size() > 1)
		{
			Menu connectMenu = createMenu("LBL_CONNECT");
			Menu disconnectMenu = createMenu("LBL_DISCONNECT");
			for(ServiceConnection conn : connections)
			{
				if (conn.isConnected())
					addMenuItem(disconnectMenu, conn.getBroker().getName(), e -> CommonContext.addTask(() -> conn.disconnect()));
				else
					addMenuItem(connectMenu, conn.getBroker().getName(), e -> CommonContext.addTask(() -> { try { conn.connect(); } catch (MWException ex) { console.showErrorMessage("TITLE_CONNECTION_ERROR", ex.getMessage()); } }));
			}
			if (connectMenu.getItems().size() > 0)
				list.add(connectMenu);
			if (disconnectMenu.getItems().size() > 0)
				list.add(disconnectMenu);
		}
		else
		{
			if (ServiceHome.areAllFeedsConnected())
				addMenuItem(list, ServiceHome.areAllFeedsConnected(), "DISCONNECT", null, e -> {
					// The connecting flag is cleared in the finally, even when refresh fails and
					// an error is shown.
					Console.setConnecting(true);
					try
					{
						ServiceHome.refreshServices();
					}
					catch (Exception exc)
					{
						console.showErrorMessage("TITLE_CONNECTION_ERROR", exc.getMessage());
						return;
					}
					finally
					{
						Console.setConnecting(false);
					}
				});
			else if (ServiceHome.isLoginAllowed())
				addMenuItem(list, "CONNECT", e -> CommonContext.addTask(() -> Console.getInstance().connect()));
		}
		// Goes through the window's close(), which for the console runs the full quit sequence.
		addMenuItem(list, "SHUTDOWN", e -> window.close());
	}

	protected void addConfigItems(ObservableList<MenuItem> list)
	{
		addListActions(list, Enums.Action.WORKSPACES, Enums.Action.INSTRUMENTS, Enums.Action.ACTIVE_TICKERS);
		if (FeatureFlags.isRepositoryEnabled())
			addListActions(list, Enums.Action.REPOSITORY_SETTINGS);
		addListActions(list, Enums.Action.PREFERENCES, Enums.Action.SAVE_CONFIGURATION);
		// Sync is offered only for remote workspaces with auto-connect and cloud sync both on.
		if (CloudSync.isEnabled() && ServiceHome.isAutoConnect() && ServiceHome.getWorkspace().isRemote())
			addListActions(list, Enums.Action.SYNCHRONIZE_WORKSPACE);
		if (FeatureFlags.isGeneralOrderPresetsEnabled())
			addListActions(list, Enums.Action.EDIT_GENERAL_ORDER_PRESETS, Enums.Action.EDIT_COMMISSIONS);
		if (FeatureFlags.isCustomColumnsEnabled())
			addListActions(list, Enums.Action.MANAGE_CUSTOM_COLUMNS);
		addListActions(list, Enums.Action.CLEAR_ALL_DATA, Enums.Action.UPDATE_LICENSE, Enums.Action.CHOOSE_LANGUAGE, Enums.Action.LAYOUTS);
	}
}
