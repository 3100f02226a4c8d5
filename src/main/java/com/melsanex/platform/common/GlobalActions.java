/*
 * Gathers the desktop-wide commands behind menus, shortcuts and context menus into one static
 * class. A class-load block fills a shared ActionRegistry with handlers. Most of those handlers
 * open a dialog or call one of the static helpers below. The helpers lay out windows, add and
 * remove studies and graphs, build tool, study, template and link menus, create and cancel alerts,
 * and open chart, DOM and time-and-sales windows. They also close positions, import and export
 * watch lists, and save all stores in a fixed order. Many helpers read UIUtil.getActiveStage() and
 * cast it to DecoratedStage or LinkedWindow, so they expect a window of that kind to be focused
 * when they run.
 */
package com.melsanex.platform.common;

import action.ActionItem;
import action.ActionRegistry;
import action.KeyShortcuts;

import app.alert.AlertEditor;
import alerts.AlertHistoryWindow;

import app.config.AnalysisCache;
import app.config.ChartDefinition;
import app.config.KeyActionHandler;
import analysis.GraphDescriptor;

import com.melsanex.platform.databean.Bar;

import app.chart.Chart;
import app.chart.ChartFrame;

import chartdialogs.CustomWindowSizeDialog;
import app.ui.settings.SaveAnalysisDialog;
import chartdialogs.SaveTemplateDialog;
import chartdialogs.TemplateManagerDialog;

import dialogs.ActiveTickersDialog;
import dialogs.AddStrategyDialog;
import dialogs.AddStudyDialog;
import dialogs.BackupDialog;
import dialogs.DesktopListDialog;
import app.export.InstrumentDialog;
import app.export.ImportStudiesDialog;
import dialogs.InstrumentSearchDialog;
import dialogs.LanguageDialog;
import dialogs.LicenseUpdateDialog;
import app.export.NewChartDialog;
import app.export.NewDesktopDialog;
import app.export.RestoreWorkspaceDialog;

import app.license.FeatureGate;
import app.license.LicenseManager;

import app.order.OrderPresetDirectory;

import preferences.PreferencesDialog;
import ui.settings.RepositoryDialog;

import app.selsarix.StudyFactory;
import app.selsarix.StudyWrapper;
import app.selsarix.StudyWrapper2;

import app.chart2.StudyGraph;
import app.chart2.ValueSource;

import studysettings.StudySettingsWindow;

import app.dom.ClosePositionDialog;
import trading.CommissionsDialog;
import app.dom.DomWindow;
import trading.OrderPresetsDialog;
import app.dom.TimeSalesWindow;

import app.ui.fonts.UIUtil;

import app.geometry.GeometryUtils;
import app.util.JsonText;
import com.melsanex.platform.common.xml.XmlUtil;

import window.AboutDialog;
import app.window.ChartActions;
import app.window.CursorDataWindow;
import app.window.DecoratedStage;
import window.FileActions;
import app.window.LinkedWindow;
import app.window.NewsViewerWindow;
import app.window.StudyLogWindow;

import workspaces.WorkspacesDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.CommonMessages;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.Edition;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.Tool;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AnalysisSource;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Commission;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.Defaults;
import com.melsanex.platform.databean.Exchange;
import com.melsanex.platform.databean.GaugeInfo;
import com.melsanex.platform.databean.GaugePanelInfo;
import com.melsanex.platform.databean.GroupInfo;
import com.melsanex.platform.databean.JournalDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.News;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradeHistory;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.ConfirmDialog;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.console.DesktopState;
import com.melsanex.platform.ui.console.DesktopWindow;
import com.melsanex.platform.ui.console.UnsavedChangesDialog;
import com.melsanex.platform.ui.custom_instrument.CustomInstrumentWizard;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.DrawActions;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.ComponentRegistry;
import com.melsanex.platform.ui.draw.component.graph.AlertComponent;
import com.melsanex.platform.ui.draw.component.graph.AlertFigure;
import com.melsanex.platform.ui.draw.component.graph.Guide;
import com.melsanex.platform.ui.draw.component.graph.VerticalGuide;
import com.melsanex.platform.ui.watchlist.ColumnManagerDialog;
import com.melsanex.platform.ui.watchlist.WatchListPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.json.JSONObject;
import org.w3c.dom.Element;

import studies.StrategyStudy;

/**
 * Holds only static members, so callers use it without an instance, and all of them share the one
 * registry below.
 */
public class GlobalActions
{
  /**
   * Filled once by the static block when the class loads; every perform and isEnabled call below
   * goes through it, so a handler registered here is what any menu item or shortcut built from the
   * registry runs.
   */
  static ActionRegistry actions = new ActionRegistry();
  /**
   * The FileActions and ChartActions groups are registered first, then single actions, each mapped
   * to a lambda that ignores its event and opens a dialog, opens a help page or delegates to a
   * helper of this class.
   */
  static
  {
    // File actions
    actions.register(new FileActions());

    // Chart actions
    actions.register(new ChartActions());

    // Misc actions
    actions.register(Action.PREFERENCES, e -> new PreferencesDialog().show());
    actions.register(Action.HELP_USERS_GUIDE, e -> UIUtil.openUrl("http://www.vendor.example/guides/Users_Guide.pdf"));
    actions.register(Action.HELP_TUTORIALS, e -> UIUtil.openUrl("http://www.vendor.example/support/video_tutorials.htm"));
    actions.register(Action.HELP_FAQ, e -> UIUtil.openUrl("http://www.vendor.example/support/faq.htm"));
    actions.register(Action.HELP_HOW_TO, e -> UIUtil.openUrl("http://www.vendor.example/support/how_to/how_to.htm"));
    actions.register(Action.HELP_SDK, e -> UIUtil.openUrl("http://www.vendor.example/support/sdk.htm"));
    // Opens the "output" folder under the workspace working directory with the system's file
    // handler.
    actions.register(Action.OPEN_LOG_FILES, e -> CollectionUtil.openFile(new File(Workspace.getWorkingDir(), "output")));
    actions.register(Action.LBL_PURCHASE_UPDATES, e -> UIUtil.openUrl(LicenseManager.getPurchaseUrl()));
    actions.register(Action.HELP_ABOUT, e -> new AboutDialog().show());
    // Registered together with the analysis cache's modified property; the handler goes through
    // runOnFxThread so the unsaved-changes dialog is built on the JavaFX thread whichever thread
    // performs the action.
    actions.register(Action.SAVE_ALL, AnalysisCache.modifiedProperty(), e -> UIUtil.runOnFxThread(() -> new UnsavedChangesDialog(true).show() ));
    actions.register(Action.IMPORT_ANALYSIS, e -> DrawActions.importAnalysis());
    actions.register(Action.SHOW_STUDY_LOG_WINDOW, e -> StudyLogWindow.showWindow());
    actions.register(Action.SHOW_CURSOR_DATA_WINDOW, e -> CursorDataWindow.showWindow());
    actions.register(Action.ALERT_HISTORY_WINDOW, e -> AlertHistoryWindow.showWindow());
    actions.register(Action.ADD_STUDY, e -> addStudy());
    actions.register(Action.ADD_STRATEGY, e -> addStrategy());
    // The null is cast to News to pick that overload, so the viewer opens with no item chosen.
    actions.register(Action.NEWS_VIEWER, e -> NewsViewerWindow.showNews((News)null));
    actions.register(Action.UPDATE_LICENSE, e -> new LicenseUpdateDialog().show());
    actions.register(Action.CHOOSE_LANGUAGE, e -> new LanguageDialog().show());
    actions.register(Action.CLEAR_ALL_DATA, e -> clearAllData());
    actions.register(Action.EDIT_GENERAL_ORDER_PRESETS, e -> new OrderPresetsDialog().show());
    actions.register(Action.MANAGE_CUSTOM_COLUMNS, e -> new ColumnManagerDialog().show());
    actions.register(Action.EDIT_COMMISSIONS, e-> new CommissionsDialog().show());
    actions.register(Action.SAVE_CONFIGURATION, e-> saveAll() );
    // Delegates to the console singleton, which must already exist when the action runs.
    actions.register(Action.SYNCHRONIZE_WORKSPACE, e-> { Console.getInstance().synchronizeWorkspace(); });
    actions.register(Action.ACTIVE_TICKERS, e-> new ActiveTickersDialog().show());
    // The instrument search dialog is shown non-modally and then asked for focus again 500 ms
    // later, after its window has been shown.
    actions.register(Action.INSTRUMENTS, e->
    {
      InstrumentSearchDialog instrumentDialog = new InstrumentSearchDialog();
      instrumentDialog.show();
      UIUtil.runLaterDelayed(() -> instrumentDialog.requestFocus(),  500);
    });
    actions.register(Action.WORKSPACES, e-> new WorkspacesDialog().show());
    actions.register(Action.REPOSITORY_SETTINGS, e-> new RepositoryDialog().show());
    actions.register(Action.BACKUP, e-> new BackupDialog().show());
    actions.register(Action.RESTORE, e-> new RestoreWorkspaceDialog().show());
    actions.register(Action.OPEN_DESKTOP, e-> new DesktopListDialog().show());

    // Workspace
    actions.register(Action.BRING_ALL_TO_FRONT, e ->
    {
      // Each window is raised in list order, so the last window in BarSizeUtil's list ends up on
      // top.
      for(DecoratedStage w : BarSizeUtil.getAllWindows() )
        w.toFront();
    });
    actions.register(Action.TILE_WINDOWS, e-> tileWindows());
    actions.register(Action.CASCADE_WINDOWS, e-> cascadeWindows());
    actions.register(Action.RESTORE_WINDOWS, e-> restoreWindows());
    // Creates a named desktop, or opens an existing one, and places it next to the window that was
    // active.
    actions.register(Action.NEW_DESKTOP, e ->
    {
      // The active stage is read before the modal dialog opens, because afterwards focus may sit
      // elsewhere; the cast expects a DecoratedStage or a null.
      DecoratedStage window = (DecoratedStage)UIUtil.getActiveStage();
      NewDesktopDialog dialog = new NewDesktopDialog();
      dialog.showAndWait();
      if( dialog.isCancelled() ) return;
      // A desktop already known by that name is reused, and only an unknown name creates a new
      // one, so entering an existing name just opens it.
      DesktopState desktop = DesktopWindow.find(dialog.getDesktopName());
      if( desktop == null )
        desktop = DesktopWindow.create(dialog.getDesktopName());
      DesktopWindow w = desktop.open();
      // Placement is skipped when there was no active window or open() returned no window; the
      // desktop then opens wherever it places itself.
      if( window != null && w != null )
        w.showRelativeTo(window);
    });
  }

  /**
   * Exposes the shared registry so callers can build menus and bind shortcuts from the same
   * actions.
   */
  public static ActionRegistry getActions() { return actions; }

  /** Runs the registered action, as its menu item or shortcut would. */
  public static void runAction(ActionItem action) { actions.perform(action); }

  /**
   * Asks the registry whether the action can run now; menu builders use this to grey items out.
   */
  public static boolean isEnabled(ActionItem action)
  {
    return actions.isEnabled(action);
  }


  /**
   * Stacks every window diagonally from the top-left of the active window's screen, all of them at
   * one size.
   */
  public static void cascadeWindows()
  {
    List<DecoratedStage> windows = BarSizeUtil.getAllWindows();
    // With zero or one window there is nothing to cascade.
    if( windows.size() <= 1 ) return;

    // If the active stage's screen can't be found, only a warning is logged and no window moves.
    Screen screen = UIUtil.getScreenFor(UIUtil.getActiveStage());
    if( screen == null )
    {
      CollectionUtil.log.warning("GlobalActions::cascadeWindows() unable to find screen for active stage.");
      return;
    }

    final Rectangle2D visualBounds = screen.getVisualBounds();
    // Windows are half the visual bounds in each direction when there are more than 12, otherwise
    // three quarters; on 1920x1040 bounds, 5 windows get 1440x780 and 13 windows get 960x520.
    double width = visualBounds.getWidth() / 2;
    double height = visualBounds.getHeight() / 2;
    if( windows.size() <= 12 )
    {
      width = 3 * (visualBounds.getWidth() / 4);
      height = 3 * (visualBounds.getHeight() / 4);
    }
    // The start corner is cut to whole pixels before the per-window offsets are added.
    int x = (int)visualBounds.getMinX();
    int y = (int)visualBounds.getMinY();

    for(Stage w : windows)
    {
      // Un-iconifying and un-maximizing first lets the bounds set below apply to a normal window.
      w.setIconified(false);
      w.setMaximized(false);
      w.toFront();
      w.setX(x);
      w.setY(y);
      w.setWidth(width);
      w.setHeight(height);
      // Each next window sits 20 px further right and down; there is no wrap, so many windows run
      // toward the lower-right corner.
      x += 20;
      y += 20;
    }
  }

  /**
   * Saves a chart's analysis: a new analysis is named through the save dialog first, and an
   * existing one is saved directly.
   */
  public static void editGraphSettings(CompositeGraph graph)
  {
    // Nothing happens for a missing or already destroyed chart.
    if( graph == null || graph.isDestroyed() ) return;
    if( graph.getAnalysis().isNew() )
    {
      SaveAnalysisDialog dialog = new SaveAnalysisDialog(graph);
      dialog.showAndWait();
      // The dialog is modal, and the chart can be destroyed while it is open; this check keeps the
      // title refresh and notify off a dead graph.
      if( graph.isDestroyed() ) return;
      graph.getMainGraph().onTitleChanged();
      // The saved notice is sent only when the chart has a context.
      if( graph.getContext() != null )
        graph.getContext().notifySaved();
    }
    else
      graph.saveAnalysis();
  }


  /**
   * Brings back only iconified windows; visible ones keep their place and size.
   */
  public static void restoreWindows()
  {
    for(DecoratedStage w : BarSizeUtil.getAllWindows() )
    {
      if( !w.isIconified() ) continue;
      w.setIconified(false);
      w.setMaximized(false);
      w.toFront();
      // After un-iconifying, a window restored to a position off the current screens is pulled
      // back onto one.
      UIUtil.keepStageOnScreen(w);
    }
  }

  /**
   * Shows a single stage as restoreWindows shows each iconified one, whether or not it was
   * iconified.
   */
  public static void activateStage(Stage w)
  {
    w.setIconified(false);
    w.setMaximized(false);
    w.toFront();
    UIUtil.keepStageOnScreen(w);
  }



  /**
   * Tiles, in a grid, the windows whose bounds overlap the active window's screen, choosing rows
   * and columns from the screen's aspect ratio and window count.
   */
  @SuppressWarnings("unchecked")
  public static void tileWindows()
  {
    List<DecoratedStage> allWindows = BarSizeUtil.getAllWindows();
    // The screen of the active stage sets both the grid area and which windows take part; this
    // call is not null-checked.
    Rectangle2D screenSize = UIUtil.getScreenFor(UIUtil.getActiveStage()).getVisualBounds();

    int columns = 1;
    int rows = 1;
    // A width-to-height ratio, for example 1920x1080 gives about 1.78 and 1080x1920 about 0.56.
    double screenRatio = screenSize.getWidth() / screenSize.getHeight();

    // Filter by stages which are visible on current screen only
    List<Stage> windows = new ArrayList<>();
    // Windows lying entirely on another screen are left untouched.
    for(Stage w : allWindows)
    {
      Rectangle2D bounds = new Rectangle2D(w.getX(), w.getY(), w.getWidth(), w.getHeight());
      if( !bounds.intersects(screenSize) ) continue;
      windows.add(w);
    }

    int winSize = windows.size();
    // Tiling needs at least two windows on this screen.
    if( winSize <= 1 ) return;

    final int ws = winSize;
    if( winSize == 1 )
    {
      columns = 1;
      rows = 1;
    }
    else if( screenRatio <= 0.9 || screenRatio > 1.3 )
    {
      // Covers ratios from just over 1.3 to 1.8, such as 16:9 (about 1.78): 7 windows give 4
      // columns by 2 rows and 13 windows give 5 by 3.
      if( screenRatio > 1.3 && screenRatio <= 1.8 )
      {
        if( ws == 2 )
        {
          columns = 2;
          rows = 1;
        }
        else if( ws <= 4 )
        {
          columns = 2;
          rows = 2;
        }
        else if( ws <= 6 )
        {
          columns = 3;
          rows = 2;
        }
        else if( ws <= 8 )
        {
          columns = 4;
          rows = 2;
        }
        else if( ws <= 12 )
        {
          columns = 4;
          rows = 3;
        }
        else if( ws <= 15 )
        {
          columns = 5;
          rows = 3;
        }
        else if( ws <= 20 )
        {
          columns = 5;
          rows = 4;
        }
        else if( ws <= 24 )
        {
          columns = 6;
          rows = 4;
        }
        else if( ws <= 30 )
        {
          columns = 6;
          rows = 5;
        }
        else if( ws <= 35 )
        {
          columns = 7;
          rows = 5;
        }
        else if( ws <= 40 )
        {
          columns = 8;
          rows = 5;
        }
        else if( ws <= 48 )
        {
          columns = 8;
          rows = 6;
        }
        else if( ws <= 56 )
        {
          columns = 8;
          rows = 7;
        }
        else
        {
          // Past the table, the grid is near-square; 60 windows give ceil(sqrt(60)) = 8 columns
          // and ceil(60/8) = 8 rows.
          columns = (int)Math.ceil(Math.sqrt(winSize));
          rows = (int)Math.ceil((double)winSize / columns);
        }
      }
      else
      {
        // Covers ratios above 1.8 and ratios at or below 0.9, favouring wider rows; 10 windows
        // give 5 columns by 2 rows here.
        if( ws == 2 )
        {
          columns = 2;
          rows = 1;
        }
        else if( ws <= 4 )
        {
          columns = 2;
          rows = 2;
        }
        else if( ws <= 6 )
        {
          columns = 3;
          rows = 2;
        }
        else if( ws <= 8 )
        {
          columns = 4;
          rows = 2;
        }
        else if( ws <= 10 )
        {
          columns = 5;
          rows = 2;
        }
        else if( ws <= 15 )
        {
          columns = 5;
          rows = 3;
        }
        else if( ws <= 18 )
        {
          columns = 6;
          rows = 3;
        }
        else if( ws <= 24 )
        {
          columns = 6;
          rows = 4;
        }
        else if( ws <= 28 )
        {
          columns = 7;
          rows = 4;
        }
        else if( ws <= 32 )
        {
          columns = 8;
          rows = 4;
        }
        else if( ws <= 40 )
        {
          columns = 8;
          rows = 5;
        }
        else if( ws <= 45 )
        {
          columns = 9;
          rows = 5;
        }
        else if( ws <= 50 )
        {
          columns = 10;
          rows = 5;
        }
        else
        {
          // Same square-root fallback as the first table, used above 50 windows.
          columns = (int)Math.ceil(Math.sqrt(winSize));
          rows = (int)Math.ceil((double)winSize / columns);
        }
      }
    }
    else
    {
      // Near-square screens get square grids first; 9 windows give 3x3 and 10 give 4 columns by 3
      // rows.
      if( ws == 2 )
      {
        columns = 2;
        rows = 1;
      }
      else if( ws <= 4 )
      {
        columns = 2;
        rows = 2;
      }
      else if( ws <= 6 )
      {
        columns = 3;
        rows = 2;
      }
      else if( ws <= 9 )
      {
        columns = 3;
        rows = 3;
      }
      else if( ws <= 12 )
      {
        columns = 4;
        rows = 3;
      }
      else if( ws <= 16 )
      {
        columns = 4;
        rows = 4;
      }
      else if( ws <= 20 )
      {
        columns = 5;
        rows = 4;
      }
      else if( ws <= 25 )
      {
        columns = 5;
        rows = 5;
      }
      else if( ws <= 30 )
      {
        columns = 6;
        rows = 5;
      }
      else if( ws <= 36 )
      {
        columns = 6;
        rows = 6;
      }
      else if( ws <= 42 )
      {
        columns = 7;
        rows = 6;
      }
      else if( ws <= 49 )
      {
        columns = 7;
        rows = 7;
      }
      else if( ws <= 56 )
      {
        columns = 8;
        rows = 7;
      }
      else
      {
        // Same square-root fallback, used above 56 windows.
        columns = (int)Math.ceil(Math.sqrt(winSize));
        rows = (int)Math.ceil((double)winSize / columns);
      }
    }

    // Cells are whole pixels, cut down; 1920x1080 with 4 columns and 2 rows gives 480x540 cells.
    int windowWidth = (int)screenSize.getWidth() / columns;
    int windowHeight = (int)screenSize.getHeight() / rows;

    int num = 1;
    // Cells fill row by row from the top-left; num counts placed windows, so the loops stop after
    // winSize windows even when the grid has spare cells.
    for(int i = 0; i < rows; i++)
    {
      for(int j = 0; j < columns && num <= winSize; j++, num++)
      {
        int x = (int)screenSize.getMinX() + j * windowWidth;
        int y = (int)screenSize.getMinY() + i * windowHeight;

        //Grab the Window nearest to the current location
        Stage w = nearestStage(windows, x, y);
        windows.remove(w);

        // Un-iconify and un-maximize first so the new bounds apply.
        w.setIconified(false);
        w.setMaximized(false);
        w.toFront();
        w.setX(x);
        w.setY(y);
        w.setHeight(windowHeight);
        // The final window widens over the empty cells of its row; with 7 windows in a 4x2 grid it
        // sits at column 2 of row 1 and gets 480 * (4 - 2) = 960 px.
        if( num == winSize ) // last one stretch to  the end
          w.setWidth(windowWidth * (columns - j));
        else
          w.setWidth(windowWidth);
      }
    }
  }


  /**
   * Returns the window whose top-left corner is closest to (x, y); ties keep the earlier one
   * because only a strictly smaller distance replaces it.
   */
  private static Stage nearestStage(List<Stage> windows, int x, int y)
  {
    // The list must hold at least one window; tileWindows calls this no more times than there are
    // windows, so the list is never empty there.
    Stage nearestWin = windows.get(0);
    double distance = GeometryUtils.distance(x, y, nearestWin.getX(), nearestWin.getY());
    for(Stage w : windows)
    {
      double newDistance = GeometryUtils.distance(x, y, w.getX(), w.getY());
      if( newDistance < distance )
      {
        nearestWin = w;
        distance = newDistance;
      }
    }
    return nearestWin;
  }

  /**
   * Custom instruments open in the custom-instrument wizard, and all others open in
   * InstrumentDialog. Both are shown over the active window, which is assumed to be a
   * DecoratedStage.
   */
  public static void showInstrumentChart(MWInstrument inst)
  {
    // A null instrument opens nothing.
    if( inst == null ) return;
    // The cast expects a DecoratedStage; the dialog is opened as a child of that window.
    DecoratedStage window = (DecoratedStage)UIUtil.getActiveStage();
    if( inst.isCustom() )
    {
      CustomInstrumentWizard dialog = new CustomInstrumentWizard(inst);
      window.showChildDialog(dialog);
    }
    else
    {
      InstrumentDialog dialog = new InstrumentDialog(inst);
      window.showChildDialog(dialog);
    }
  }

  /**
   * Opens the add-study dialog for the main graph of the active chart window.
   */
  public static void addStudy()
  {
    // The chart is taken before the dialog opens: once it has closed, the active window may be
    // another one (the console).
    LinkedWindow window = (LinkedWindow)UIUtil.getActiveStage();
    // Requires the active stage to be a LinkedWindow with a chart.
    addStudy(window.getChart().getGraph());
  }

  /** The study picked goes to the chart the dialog was opened for. */
  public static void addStudy(CompositeGraph chart)
  {
    // Only the first study picked in the dialog is used; a cancel or an empty pick adds nothing.
    AddStudyDialog dialog = new AddStudyDialog(true);
    dialog.showAndWait();
    if( dialog.isCancelled() || CollectionUtil.isEmpty(dialog.getStudies()) ) return;
    StudyInfo info = dialog.getStudies().get(0);
    // The study goes on the main graph, the same way it would through the chart-level menu.
    addStudyToGraph(info, chart.getMainGraph(), false);
  }

  /**
   * Asks for a strategy and adds it to the main graph of the chart window that was active when the
   * dialog opened.
   */
  public static void addStrategy()
  {
    // Read before the modal dialog, for the same reason as in addStudy.
    LinkedWindow window = (LinkedWindow)UIUtil.getActiveStage();
    AddStrategyDialog dialog = new AddStrategyDialog(false);
    dialog.showAndWait();
    if( dialog.isCancelled() || CollectionUtil.isEmpty(dialog.getStudies()) ) return;
    StudyInfo info = dialog.getStudies().get(0);

    CompositeGraph graph = window.getChart().getGraph();
    // With no graph in that window, the pick is dropped after the dialog closes.
    if( graph == null ) return;

    // Only the last study is recorded here; addStudyToGraph then records it again and also adds it
    // to the recent list.
    AppSettings.setLastStudy(info);
    addStudyToGraph(info, graph.getMainGraph(), false);
  }

  /** Saves the chart's analysis; a new one is named first. */
  public static void saveAnalysis(CompositeGraph graph) { editGraphSettings(graph); }

  /** A study graph's settings are its study's. */
  public static void editGraphSettings(StudyGraph graph) { editStudy(graph); }

  /**
   * Opens the instrument's wizard or dialog through showInstrumentChart.
   */
  public static void editInstrument(MWInstrument inst) { showInstrumentChart(inst); }

  /**
   * Hands the graph to addGraph, which moves it up on its chart and marks the analysis modified.
   */
  public static void moveGraphUp(Graph graph) { addGraph(graph); }

  /**
   * Hands the graph to detachGraph, which moves it down on its chart and marks the analysis
   * modified.
   */
  public static void moveGraphDown(Graph graph) { detachGraph(graph); }

  /**
   * Hands off to moveOrderLine, which adds a new guide config offset from the given guide's value.
   */
  public static void duplicateGuide(Graph graph, Guide guide) { moveOrderLine(graph, guide); }

  /**
   * Hands off to removeGraphFigures, which drops both the graph's markers and the chart's markers.
   */
  public static void removeAllGuides(Graph graph) { removeGraphFigures(graph); }

  /** Deletes a bar from the stored data and reloads the chart. */
  public static void removeBar(CompositeGraph graph, Bar bar, MWInstrument inst, boolean liveOnly) { loadHistoricalData(graph, bar, inst, liveOnly); }

  /** A study graph whose tab was selected is laid out and painted again, now that it shows */
  public static void showStudy(StudyGraph graph)
  {
    // A null graph is ignored.
    if (graph == null) return;
    graph.invalidateLayout();
    graph.repaint();
  }

  /**
   * Opens the settings window of the study behind a study graph and records it as recent and last
   * used.
   */
  public static void editStudy(StudyGraph graph)
  {
    StudyWrapper2 study = graph.getStudyWrapper();
    // Graphs without a study, or with an unsupported one, open nothing.
    if( study == null || !study.getStudyInfo().isSupported() ) return;
    AppSettings.addRecentStudy(study.getStudyInfo());
    AppSettings.setLastStudy(study.getStudyInfo());
    // The window edits the study component of the wrapper, and the false flag marks it as an
    // existing study.
    new StudySettingsWindow(study.getStudyComponent(), false).show();
  }

  /**
   * Creates the study on or next to the given graph, places it on the chart and opens its settings
   * so the user can adjust or cancel.
   */
  public static void addStudyToGraph(StudyInfo studyInfo, Graph graph, boolean graphMenu)
  {
    // Every added study becomes the last study and is put in the recent list that addStudyMenu and
    // addGraphStudyMenu read.
    AppSettings.addRecentStudy(studyInfo);
    AppSettings.setLastStudy(studyInfo);

    StudyWrapper st = null;
    // Overlays are built on the given graph itself; non-overlays get a graph of their own, except
    // from a graph menu, where the factory's third argument is set.
    if( studyInfo.isOverlay() )
    {
      st = StudyFactory.createInstance(studyInfo, graph);
    }
    else
    {
      if( graphMenu )
        st = StudyFactory.createInstance(studyInfo, graph, true);
      else
      {
        // A new study graph is flagged as a strategy graph when the study is a strategy, and it
        // shares the settings of the graph it came from.
        GraphDescriptor descriptor = new GraphDescriptor(Enums.Graph.STUDY, studyInfo.isStrategy());
        StudyGraph g = new StudyGraph(descriptor);
        g.setSettings(graph.getSettings3());
        st = StudyFactory.createInstance(studyInfo, g);
      }
    }
    // Studies marked underlay by default are drawn beneath the price.
    if( studyInfo.isUnderlayByDefault() )
      st.getStudyModel().setUnderlay(true);
    // The new study shows on the chart (in its own graph, or on the graph) while its settings are open.
    // A strategy from the menu gets its panel over the chart (a non-overlay its own graph there).
    if( st instanceof StrategyStudy && !graphMenu )
    {
      if( st.getGraph() == graph ) graph.addFigure(st);
      else st.getGraph().getDescriptor().setStudyConfig(st.getConfig());
      st = graph.getChart().addStrategy((StrategyStudy)st);
    }
    else if( st.getGraph() != graph )
    {
      graph.getChart().addGraph(st.getGraph());
      graph.getChart().layoutGraphs();
    }
    else st.getGraph().addFigure(st);
    // The true flag marks the study as new for the settings window.
    StudySettingsWindow w = new StudySettingsWindow(st, true);
    w.show();
  }

  /**
   * Adds the study to the main graph of the active chart window, as the menu items from
   * addStudyMenu do.
   */
  public static void addStudyToChart(StudyInfo studyInfo)
  {
    // Requires the active stage to be a LinkedWindow with a chart.
    LinkedWindow window = (LinkedWindow)UIUtil.getActiveStage();
    Graph g = window.getChart().getGraph().getMainGraph();
    addStudyToGraph(studyInfo, g, false);
  }

  /**
   * Flips the chart's group-studies flag and redraws all its graphs; a null chart is ignored.
   */
  public static void toggleChartLock(CompositeGraph chart)
  {
    if( chart == null ) return;

    boolean lock = chart.groupStudiesProperty().get();
    chart.groupStudiesProperty().set(!lock);
    chart.redrawAll();
  }

  /**
   * Moves the graph one place up among the chart's graphs, lays them out and redraws, then marks
   * the analysis modified so the new order is saved.
   */
  public static void addGraph(Graph graph)
  {
    CompositeGraph chart = graph.getChart();
    chart.moveGraphUp(graph);
    chart.layoutGraphs();
    chart.redrawAll();
    chart.getAnalysis().setModified(true);
  }

  /**
   * Moves the graph one place down, then does the same relayout, redraw and modified mark as
   * addGraph.
   */
  public static void detachGraph(Graph graph)
  {
    CompositeGraph chart = graph.getChart();
    chart.moveGraphDown(graph);
    chart.layoutGraphs();
    chart.redrawAll();
    chart.getAnalysis().setModified(true);
  }

  /**
   * Hands the graph to removeGraph.
   */
  public static void removeGraph2(StudyGraph graph) { removeGraph(graph); }

  /**
   * Removes a study's graph together with the graphs of its parent and child studies, and drops
   * their configs from the chart definition so they are not rebuilt.
   */
  public static void removeGraph(StudyGraph graph)
  {
    if( graph == null ) return;

    // A single-line graph stands for part of a parent study. Work moves up to the parent's graph,
    // and the single-line graph itself is dropped only when that parent graph is another, primary
    // one (a study's own graph goes with the study below).
    if( graph.isSingleLine() )
    {
      // The cast expects a StudyWrapper2; its study component is the parent study.
      StudyWrapper studyWrapper = ((StudyWrapper2)graph.getStudyWrapper()).getStudyComponent();
      if( studyWrapper == null )
      {
        CollectionUtil.log.warning("GlobalActions::removeGraph() parent study not found!");
        return;
      }

      // When the parent study lives on a plain graph, only the study is removed from it and
      // nothing else happens.
      if( !(studyWrapper.getGraph() instanceof StudyGraph) )
      {
        studyWrapper.getGraph().removeStudy(studyWrapper);
        return;
      }
      // From here, graph means the parent's graph; the single-line graph is removed first only
      // when that parent graph is primary and a different graph.
      StudyGraph removed = graph;
      graph = (StudyGraph)studyWrapper.getGraph();
      if( graph.isPrimary() && graph != removed )
        removed.getChart().removeGraph(removed);
    }

    // Collects the graph, the parent study's own graph and every child study's graph, each once,
    // skipping any that is not a StudyGraph.
    List<StudyGraph> studyGraphs = CollectionUtil.asList(graph);
    StudyWrapper wrapper = graph.getStudyWrapper().getStudyComponent();
    if( !studyGraphs.contains(wrapper.getGraph()) && wrapper.getGraph() instanceof StudyGraph )
      studyGraphs.add((StudyGraph)wrapper.getGraph());
    if( wrapper.getChildStudies() != null )
    {
      for(StudyWrapper2 sw : wrapper.getChildStudies().values() )
      {
        if( studyGraphs.contains(sw.getGraph()) || !(sw.getGraph() instanceof StudyGraph) ) continue;
        studyGraphs.add((StudyGraph)sw.getGraph());
      }
    }

    // Study graphs on a chart are removed outright; for other graphs only their configs are
    // dropped in the else branch.
    if( graph.isStudyGraph() )
    {
      CompositeGraph chart = graph.getChart();
      // A study graph that no longer belongs to a chart is left alone.
      if( chart == null ) return;

      // Strategies are all removed before any graph goes, so a refusal leaves every graph in
      // place.
      for(StudyGraph sg : studyGraphs)
      {
        if( !sg.isStudyGraph() || !(sg.getStudyWrapper() instanceof StudyWrapper) ) continue;
        // removeStrategy returning false aborts the whole removal, so no graphs are removed. Each
        // pass passes the wrapper of sg.
        if( !chart.removeStrategy( ((StudyWrapper)sg.getStudyWrapper()) ) )
          return;
      }

      for(StudyGraph sg : studyGraphs)
      {
        // Each graph has its config removed from the chart definition before the graph is removed,
        // so it does not come back on reload (a symbol switch back to the analysis).
        if( sg.getDescriptor() != null )
        {
          // Each config is removed from the chart definition of the graph being removed, not of
          // sg.
          ChartDefinition cd = graph.getDescriptor().getChartDefinition();
          if( cd != null )
            cd.removeGraphConfig(sg.getDescriptor());
        }
        chart.removeGraph(sg);
      }
      // Graphs are laid out once after all removals, and the analysis is marked modified so the
      // change is saved.
      chart.layoutGraphs();
      chart.getAnalysis().setModified(true);
    }
    else
    {
      // This branch has no chart step: the configs leave the definition and the graphs stay on
      // screen until the chart is rebuilt; the definition here is not null-checked.
      ChartDefinition cd = graph.getDescriptor().getChartDefinition();
      for(Graph g : studyGraphs)
        cd.removeGraphConfig(g.getDescriptor());
    }
  }

  /**
   * Fills a menu with one check item per chart link plus Unlink, the current link checked; nothing
   * is added when linking is turned off.
   */
  public static void addChartLinkMenu(Menu menu, LinkedWindow window)
  {
    if( !FeatureFlags.isLinkingEnabled() ) return;

    // Only playback windows get the link-all item, placed first; the loop below always skips it.
    if( window.isPlaybackWindow() )
      addChartLinkItem(menu, window, ChartLink.LINK_ALL);

    // Unlink is checked when the window has no link, and choosing it clears the link.
    UIUtil.addCheckMenuItem(menu, formatMessage("UNLINK"), Icon.UNLINK,
        (window.getChartLink() == null), e -> window.setChartLink(null));

    for(ChartLink link : ChartLink.availableLinks() )
    {
      if( link == ChartLink.LINK_ALL ) continue;
      addChartLinkItem(menu, window, link);
    }
  }

  /**
   * One check item for a link, checked when it is the window's current link and setting that link
   * when chosen.
   */
  private static void addChartLinkItem(Menu menu, LinkedWindow window, ChartLink link)
  {
    UIUtil.addCheckMenuItem(menu, link.toString(), link.getFXIcon(),
        (window.getChartLink() == link), e -> window.setChartLink(link));
  }

  /**
   * Builds the chart's study menu into the given list: add study, import, recent studies and one
   * submenu per study group.
   */
  public static void addStudyMenu(ObservableList list, MWInstrument inst, BarSize barSize)
  {
    Stage stage = UIUtil.getActiveStage();
    // Does nothing unless the active stage is a LinkedWindow.
    if( !(stage instanceof LinkedWindow) ) return;
    LinkedWindow linkedWindow = (LinkedWindow)stage;
    linkedWindow.addListAction(list, Action.ADD_STUDY);
    linkedWindow.addListAction(list, "IMPORT_STUDIES", e -> new ImportStudiesDialog().show());

    Menu recentMenu = new Menu(formatMessage("LBL_RECENT"));
    list.add(recentMenu);
    // Recent entries that are null or no longer supported are skipped.
    for(StudyInfo studyInfo : AppSettings.getRecentStudies() )
    {
      if( studyInfo != null && studyInfo.isSupported() )
        UIUtil.addMenuItem(recentMenu, studyInfo.getName(), e -> addStudyToChart(studyInfo));
    }

    // Whether the instrument has volume is read once, and the answer filters every group.
    boolean hasVolume = ServiceHome.hasVolumeData(inst);
    for(String group : (List<String>)StudyFactory.getMenuLabels() )
    {
      if( CollectionUtil.isBlank(group) ) continue;
      // When a bar size is given, the instrument group appears only for fixed-size bars with
      // custom bar sizes enabled; with no bar size it always appears.
      if( CollectionUtil.equals(group, formatMessage("MENU_INSTRUMENT")) && barSize != null )
      {
        if( !barSize.isFixedSize() || !FeatureFlags.isCustomBarSizeEnabled() )
          continue;
      }

      // The group's studies are copied into a new list so removing from it leaves the factory's
      // own list as it was.
      List<StudyInfo> studies = new ArrayList<>(StudyFactory.getMenuStudies(group));
      // Only keep the supported studies
      List<StudyInfo> filteredStudies = new ArrayList<>(studies);
      // The loop walks a second copy, so removing from studies while looping throws no
      // ConcurrentModificationException.
      for(StudyInfo studyInfo : filteredStudies)
      {
        // Volume-based studies are removed for instruments without volume, and unsupported ones
        // are removed as well.
        if( !hasVolume && studyInfo.isRequiresVolume() )
          studies.remove(studyInfo);
        else if( !studyInfo.isSupported() )
          studies.remove(studyInfo);
      }
      // Groups left empty get no submenu.
      if( CollectionUtil.isEmpty(studies) ) continue;

      // Names are sorted with String.compareTo, so the order is case-sensitive and upper-case
      // names come first.
      Collections.sort(studies, (o1, o2) -> o1.getName().compareTo(o2.getName()) );
      Menu groupMenu = new Menu(group);
      list.add(groupMenu);

      // Only the instrument group gets the create-overlay action, placed at its top.
      if( CollectionUtil.equals(group, formatMessage("MENU_INSTRUMENT")) )
        linkedWindow.addMenuAction(groupMenu, Action.CREATE_INSTRUMENT_OVERLAY);

      for(StudyInfo studyInfo : studies)
      {
        UIUtil.addMenuItem(groupMenu, studyInfo.getName(), e -> addStudyToChart(studyInfo));
      }
    }
  }

  /**
   * Builds the drawing-tool menu as radio items bound to toolProp, with submenus and extra tools
   * switched by feature flags and product edition.
   */
  public static List buildToolMenuItems(final ObjectProperty toolProp)
  {
    List list = new ArrayList();
    list.add(createToolMenuItem(Tool.SELECT_TOOL, toolProp));
    list.add(createToolMenuItem(Tool.DRAG_TOOL, toolProp));
    list.add(createToolMenuItem(Tool.ZOOM_TOOL, toolProp));
    list.add(createToolMenuItem(Tool.NO_TOOL, toolProp));
    list.add(new SeparatorMenuItem());
    list.add(createToolMenuItem(Tool.TEXT_TOOL, toolProp));
    list.add(createToolMenuItem(Tool.RULER_TOOL, toolProp));
    list.add(createToolMenuItem(Tool.LINE_TOOL, toolProp));
    // In the Analyst edition with the Fibonacci flag off, the retracement and extension tools are
    // placed at the top level.
    if( FeatureGate.getEdition() == Edition.ANALYST && !FeatureFlags.isFibonacciEnabled() )
    {
      list.add(createToolMenuItem(Tool.FIB_RETRACE_TOOL, toolProp));
      list.add(createToolMenuItem(Tool.FIB_EXT_TOOL, toolProp));
    }
    list.add(createToolMenuItem(Tool.ERASER_TOOL, toolProp));

    Menu menu;
    if( FeatureFlags.isRegressionEnabled() )
    {
      menu = new Menu(Messages.get("LBL_REGRESSION"));
      list.add(menu);
      menu.getItems().add(createToolMenuItem(Tool.REGRESSION_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.REG_CHANNEL_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.REG_CHANNEL_STD_TOOL, toolProp));
    }

    // With the flag on, all eight Fibonacci tools go in a submenu; without it, only the listed
    // editions get a three-tool submenu.
    if( FeatureFlags.isFibonacciEnabled() )
    {
      menu = new Menu(Messages.get("LBL_FIBONACCI"));
      list.add(menu);
      menu.getItems().add(createToolMenuItem(Tool.FIB_RETRACE_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_EXT_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_RATIO_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_EXP_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_FAN_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_ARC_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_CIRCLE_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_TIME_TOOL, toolProp));
    }
    else if( CollectionUtil.contains(FeatureGate.getEdition(), Edition.TRADE, Edition.CHARTS_PLUS, Edition.CHARTS, Edition.TSU_CHARTS ))
    {
      menu = new Menu(Messages.get("LBL_FIBONACCI"));
      list.add(menu);
      menu.getItems().add(createToolMenuItem(Tool.FIB_RETRACE_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_EXT_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIB_EXP_TOOL, toolProp));
    }

    if( FeatureFlags.isEnabled(Feature.ELLIOTT_WAVE) )
    {
      menu = new Menu(Messages.get("LBL_ELLIOTT_WAVE"));
      list.add(menu);
      menu.getItems().add(createToolMenuItem(Tool.IMPULSE_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.LEADING_DIAGONAL_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ENDING_DIAGONAL_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.CORRECTION_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.TRIANGLE_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.COMBINATION_TOOL, toolProp));

      // The auto-wave tool is added only when the auto-label feature is on, in addition to the
      // Elliott wave feature.
      if( FeatureFlags.isEnabled(Feature.AUTO_LABEL))
        menu.getItems().add(createToolMenuItem(Tool.AUTO_WAVE_TOOL, toolProp));
    }

    if( FeatureFlags.isGartleyEnabled() )
    {
      menu = new Menu(Messages.get("LBL_GARTLEY"));
      list.add(menu);
      // The auto pattern tools lead the Gartley submenu when auto-Gartley is on.
      if( FeatureFlags.isEnabled(Feature.AUTO_GARTLEY) )
      {
        menu.getItems().add(createToolMenuItem(Tool.AUTO_GARTLEY_TOOL, toolProp));
        menu.getItems().add(createToolMenuItem(Tool.AUTO_ABCD_TOOL, toolProp));
      }
      menu.getItems().add(createToolMenuItem(Tool.GARTLEY_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.BAT_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ALT_BAT_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.BUTTERFLY_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.CRAB_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.DEEP_CRAB_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ABCD_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ALT_ABCD_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.THREE_DRIVES_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.FIVE_0_TOOL, toolProp));
    }

    if( FeatureFlags.isEnabled(Feature.CHANNEL) )
      list.add(createToolMenuItem(Tool.CHANNEL_TOOL, toolProp));
    if( FeatureFlags.isEnabled(Feature.FORK) )
      list.add(createToolMenuItem(Tool.FORK_TOOL, toolProp));

    if( FeatureFlags.isEnabled(Feature.VOLUME_PROFILE) )
    {
      list.add(createToolMenuItem(Tool.VOLUME_PROFILE_TOOL, toolProp));
      list.add(createToolMenuItem(Tool.TPO_TOOL, toolProp));
    }

    if( FeatureFlags.isEnabled(Feature.TIME_LABEL) )
      list.add(createToolMenuItem(Tool.TIME_LABEL_TOOL, toolProp));
    if( FeatureFlags.isEnabled(Feature.COMPONENTS) )
      list.add(createToolMenuItem(Tool.PRICE_LABEL_TOOL, toolProp));
    // The data edit tool is added in every case, whatever the feature flags.
    list.add(createToolMenuItem(Tool.DATA_EDIT_TOOL, toolProp));

    if( FeatureFlags.isEnabled(Feature.MARKERS) )
    {
      list.add(new SeparatorMenuItem());
      menu = new Menu(Messages.get("LBL_MARKERS"));
      list.add(menu);
      menu.getItems().add(createToolMenuItem(Tool.TRIANGLE_UP_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.TRIANGLE_DOWN_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ARROW_UP_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ARROW_DOWN_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.CIRCLE_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.SQUARE_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.DIAMOND_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.OCTOGON_MARKER_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.PRICE_MARKER_TOOL, toolProp));
    }

    if( FeatureFlags.isCommentaryEnabled() )
    {
      menu = new Menu(Messages.get("LBL_COMMENTARY"));
      list.add(menu);
      menu.getItems().add(createToolMenuItem(Tool.NOTE_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.BOX_CALLOUT_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.BALLOON_CALLOUT_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.LINE_CALLOUT_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ANNOTATION_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.CURLY_ANNOTATION_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ELLIPSE_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.BOX_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ROUNDED_BOX_TOOL, toolProp));
      menu.getItems().add(createToolMenuItem(Tool.ARROW_TOOL, toolProp));
    }
    // The raw list mixes MenuItem, SeparatorMenuItem and Menu entries in the order they were
    // added.
    return list;
  }

  /**
   * Makes one radio item for a tool, with the tool as its user data and its configured shortcut as
   * its accelerator.
   */
  protected static MenuItem createToolMenuItem(final ActionItem action, final ObjectProperty toolProp)
  {
    final RadioMenuItem item = new RadioMenuItem(action.getName(), action.getGraphic());
    // The selected state is copied from the property once, at build time; it is not bound, so it
    // won't follow later changes.
    if( toolProp.get() == action )
      item.setSelected(true);
    KeyCombination comb = KeyShortcuts.get(action);
    if( comb != null )
      item.setAccelerator(comb);
    item.setUserData(action);
    // Choosing the item sets the property to the tool; selection among items is then whatever the
    // owner of the property does with it.
    item.setOnAction(e -> { toolProp.set(action); });
    return item;
  }

  /**
   * Fills a graph's context menu with studies to add to that graph, the graph menu path of
   * addStudyToGraph.
   */
  public static void addGraphStudyMenu(Menu menu, Graph parentGraph)
  {
    StudyGraph sg;
    MWInstrument inst = parentGraph.getInstrument3();

    if( parentGraph instanceof StudyGraph )
    {
      sg = (StudyGraph)parentGraph;
      // On a study graph, the graph's own study is offered first when it can overlay a graph or is
      // not an overlay.
      if( sg.getStudyWrapper() instanceof StudyWrapper )
      {
        StudyWrapper st = (StudyWrapper)sg.getStudyWrapper();
        if( st.getStudyInfo().isSupportsGraphOverlay()
            || !st.getStudyInfo().isOverlay() )
          UIUtil.addMenuItem(menu, st.getStudyInfo().getName(), e -> addStudyToGraph(st.getStudyInfo(), parentGraph, true));
      }
    }
    // The recent submenu is added only when the recent list is non-empty, though it can still come
    // out empty if every entry is skipped.
    if( !CollectionUtil.isEmpty(AppSettings.getRecentStudies()) )
    {
      Menu recentMenu = new Menu(formatMessage("LBL_RECENT"));
      menu.getItems().add(recentMenu);
      for(StudyInfo studyInfo : AppSettings.getRecentStudies() )
      {
        if( studyInfo != null && studyInfo.isSupported() )
          UIUtil.addMenuItem(recentMenu, studyInfo.getName(), e -> addStudyToGraph(studyInfo, parentGraph, true));
      }
    }

    boolean hasVolume = ServiceHome.hasVolumeData(inst);
    // Same filtering and sorting as addStudyMenu, but without the instrument-group rule or the
    // overlay action.
    for(String group : (List<String>)StudyFactory.getMenuLabels() )
    {
      if( CollectionUtil.isBlank(group) ) continue;

      List<StudyInfo> studies = new ArrayList<StudyInfo>(StudyFactory.getMenuStudies(group));
      // Only keep the supported studies
      List<StudyInfo> filteredStudies = new ArrayList<StudyInfo>(studies);
      for(StudyInfo studyInfo : filteredStudies)
      {
        if( !hasVolume && studyInfo.isRequiresVolume() )
          studies.remove(studyInfo);
        else if( !studyInfo.isSupported() )
          studies.remove(studyInfo);
      }
      if( CollectionUtil.isEmpty(studies) ) continue;

      Collections.sort(studies, (o1, o2) -> o1.getName().compareTo(o2.getName()) );
      Menu groupMenu = new Menu(group);
      menu.getItems().add(groupMenu);
      for(StudyInfo studyInfo : studies)
      {
        UIUtil.addMenuItem(groupMenu, studyInfo.getName(), e -> addStudyToGraph(studyInfo, parentGraph, true) );
      }
    }
  }

  /**
   * Adds a Save To submenu listing the workspace's writable analysis sources, each saving the
   * chart's analysis to that source.
   */
  public static void addSaveToMenu(List menuItems, CompositeGraph graph)
  {
    if( graph == null ) return;
    Workspace workspace = ServiceHome.getWorkspace();
    // Nothing is added unless both the workspace and the feature flag allow external saves.
    if( !workspace.supportsExternalSave() || !FeatureFlags.isExternalSaveEnabled() ) return;
    Menu menu = new Menu(formatMessage("LBL_SAVE_TO"));
    List<AnalysisSource> srcs = workspace.getAnalysisSources();
    for(final AnalysisSource src : srcs)
    {
      // Read-only sources are not listed.
      if( src.isReadOnly() ) continue;
      UIUtil.addMenuItem(menu, src.getName(), (EventHandler<ActionEvent>)e ->
      {
        // Changes the source first and then saves to it. Any failure is printed and not shown to
        // the user.
        try { graph.getAnalysis().setSource(src); graph.saveAnalysis(); }
        catch(Exception ex) { ex.printStackTrace(); }
      });
    }
    // The submenu is added only when at least one writable source was found.
    if( !CollectionUtil.isEmpty(menu.getItems()) )
      menuItems.add(menu);
  }

  /**
   * Adds template items to a menu-like context: save as template (only with a graph), manage, then
   * one item per stored template.
   */
  public static void addTemplateMenu(Object context, CompositeGraph graph)
  {
    if( graph != null ) // only add the save option if a graph is passed in
    {
      UIUtil.addMenuItem(context, formatMessage("SAVE_AS_TEMPLATE"), Icon.SAVE_AS,
          e -> new SaveTemplateDialog(graph).show());
    }

    UIUtil.addMenuItem(context, formatMessage("MANAGE_TEMPLATES"), Icon.MANAGE,
        e -> new TemplateManagerDialog().show());
    UIUtil.addSeparator(context);

    // Slot 0 is null so the counter below can index from 1: the first template gets
    // APPLY_TEMPLATE1, the ninth APPLY_TEMPLATE9, and the tenth and later get no shortcut.
    KeyCombination[] keys = new KeyCombination[] { null,
        KeyShortcuts.get(Action.APPLY_TEMPLATE1), KeyShortcuts.get(Action.APPLY_TEMPLATE2),
        KeyShortcuts.get(Action.APPLY_TEMPLATE3), KeyShortcuts.get(Action.APPLY_TEMPLATE4),
        KeyShortcuts.get(Action.APPLY_TEMPLATE5), KeyShortcuts.get(Action.APPLY_TEMPLATE6),
        KeyShortcuts.get(Action.APPLY_TEMPLATE7), KeyShortcuts.get(Action.APPLY_TEMPLATE8),
        KeyShortcuts.get(Action.APPLY_TEMPLATE9) };
    int n = 0;
    for(final ChartTemplate p : ChartTemplate.getAll())
    {
      n++;
      // Choosing a template defers the apply to a later pulse of the JavaFX thread.
      UIUtil.addMenuItem(context, n < keys.length ? keys[n] : null, p.getName(), e -> Platform.runLater(() -> applyTemplate(p, graph)));
    }
  }

  /**
   * Applies a template to the chart, first asking whether to overwrite studies when the chart's
   * composite was changed and the settings call for asking.
   */
  public static void applyTemplate(ChartTemplate p, CompositeGraph graph)
  {
    if( p == null || graph == null ) return;
    UIUtil.runOnFxThread(() ->
    {
      boolean overwrite = false;
      // With no changes, overwrite stays false and no dialog is shown.
      if( graph.isCompositeChanged() )
      {
        overwrite = AppSettings.isOverwriteStudies();
        if( AppSettings.shouldAskOverwrite() )
        {
          ConfirmDialog d = new ConfirmDialog(MessagePane.Type.CONFIRM_CANCEL, "TITLE_TPL_OVERWRITE_STUDIES", "MSG_TPL_OVERWRITE_STUDIES");
          d.showAndWait();
          // The do-not-show-again box is written into the overwrite-studies setting; a cancel then
          // aborts, and otherwise the answer decides overwrite.
          AppSettings.setOverwriteStudies(!d.isDoNotShowAgain());
          if( d.isCancelled() ) return;
          overwrite = d.isConfirmed();
        }
      }
      final boolean ow = overwrite;
      // The template is applied on a background task, and the modified flag is set on the JavaFX
      // thread, with the task waiting for that before it ends.
      CommonContext.addTask(() -> {
        p.applyTemplate(graph, ow, true);
        // The template changed the chart's analysis: it is marked, so Save is offered and a discard drops the template
        UIUtil.runAndWait(() -> graph.getAnalysis().setModified(true));
      });
    });
  }

  /**
   * With no graph, a global alert is edited in a dialog and registered, or destroyed when
   * cancelled; with a graph it hands off to addAlertAt at y = 0.
   */
  public static void addAlert(Graph g)
  {
    if( g == null )
    {
      Alert alert = new Alert(true);
      AlertEditor dialog = new AlertEditor(alert, true, true);
      dialog.showAndWait();
      if( !dialog.isCancelled() )
        AlertDirectory.register(alert);
      else
        alert.destroy();
      return;
    }
    addAlertAt(g, 0);
  }

  /**
   * Creates an alert for the graph's ticker at value y, lets the user edit it, then registers it
   * and, for a non-global alert, draws it on the graph.
   */
  public static void addAlertAt(Graph g, double y)
  {
    // A graph without overlays gets no alert.
    if( g == null || CollectionUtil.isEmpty(g.getOverlays()) ) return;

    Ticker t = g.getChart().getTicker();
    Alert alert = new Alert(g, t);

    // On percent charts, a y of 0 means the ticker's mid or last price.
    if( g.isPercentChart() ) // create the alert at the current price
    {
      double price = t.getMidOrLast();
      if( y == 0 )
        y = price;

      // With tick data the alert watches the last price; otherwise a target at or above the price
      // watches the bid and one below watches the ask.
      if( ServiceHome.hasTickData(null))
        alert.setInput(Enums.AlertInput.LAST_PRICE.name());
      else if( y >= price )
        alert.setInput(Enums.AlertInput.BID_PRICE.name());
      else
        alert.setInput(Enums.AlertInput.ASK_PRICE.name());

      alert.setTargetValue(y);
    }
    else
    {
      // The first overlay is assumed to be a ValueSource, and its source drives the alert.
      ValueSource fig = (ValueSource)g.getOverlays().get(0);
      alert.setInput(fig.getSource());

      double currentValue = g.getPriceForPixel(
          CollectionUtil.toDouble(g.getValue(fig.getSource())));

      double tick = g.getMainPanel().getTickSize();
      // A target closer than five ticks is moved out to five ticks on its side; with a tick of
      // 0.25 and current value 100, a y of 99.5 is within 1.25, so y becomes
      // getPriceForPixel(98.75).
      if( y < currentValue)
      {
        if( y > currentValue - 5 * tick)
          y = g.getPriceForPixel(currentValue - 5 * tick);
      }
      else
      {
        if( y < currentValue + 5 * tick)
          y = g.getPriceForPixel(currentValue + 5 * tick);
      }
      alert.setTargetValue(y);
    }

    // A cancelled editor destroys the alert, so nothing is registered or drawn.
    AlertEditor dialog = new AlertEditor(alert, true, false);
    dialog.showAndWait();
    if( dialog.isCancelled() )
    {
      alert.destroy();
      return;
    }

    AlertDirectory.register(alert);
    // Global alerts are kept only in the directory; others also get a figure pasted on the graph
    // and a redraw.
    if( !alert.isGlobal())
    {
      AlertComponent fig = new AlertFigure(g, alert);
      g.pasteFigure(fig);
      g.getChart().redraw();
    }
  }


  /**
   * Clears the alert history, asking first while the confirm setting is on; the do-not-show-again
   * box turns that setting off.
   */
  public static void clearAlertHistory()
  {
    if( AppSettings.shouldConfirmClearAlerts() )
    {
      ConfirmDialog d = new ConfirmDialog("TITLE_CLEAR_ALERT_HISTORY", "MSG_CLEAR_ALERT_HISTORY");
      d.showAndWait();
      AppSettings.setConfirmClearAlerts(!d.isDoNotShowAgain());
      if( !d.isConfirmed() ) return;
    }
    AlertDirectory.clearHistory();
  }

  /**
   * Asks once, then removes every alert figure on each graph of the chart.
   */
  public static void cancelAlerts(CompositeGraph chart)
  {
    ConfirmDialog d = new ConfirmDialog("TITLE_CANCEL_ALERTS", "MSG_CANCEL_ALERTS");
    d.showAndWait();
    if( !d.isConfirmed() ) return;

    for(Graph g : (List<Graph>)chart.getGraphs())
    {
      // The figures are looped over a copy because deleteFigure changes the list being read.
      for(Figure f : new ArrayList<Figure>((List<Figure>)g.getTopFigures()))
      {
        // Each alert is removed from the directory (so it stops watching its ticker), and its
        // figure is deleted from the chart.
        if( !(f instanceof AlertComponent) ) continue;
        AlertComponent fig = (AlertComponent)f;
        AlertDirectory.remove(fig.getAlert());
        g.deleteFigure(f);
      }
    }
  }

  /**
   * Removes every registered alert after one confirmation; with no alerts no dialog is shown.
   */
  public static void cancelAllAlerts()
  {
    List<Alert> alerts = AlertDirectory.getAll();
    if( CollectionUtil.isEmpty(alerts) ) return;
    ConfirmDialog d = new ConfirmDialog("TITLE_CANCEL_ALL_ALERTS", "MSG_CANCEL_ALL_ALERTS");
    d.showAndWait();
    if( !d.isConfirmed()) return;

    for(Alert alert : alerts)
    {
      AlertDirectory.remove(alert);
    }
  }

  /**
   * Lets the user search instruments and inserts a ticker for each at the top of the watch list,
   * or of the chosen group of a quote sheet.
   */
  public static void searchAndAddTickers(WatchListPage panel, String group)
  {
    List<MWInstrument> tickers = BarSizeUtil.searchInstruments();
    if( CollectionUtil.isEmpty(tickers) ) return;

    WatchList wl = panel.getWatchList();
    // Changes are batched between beginUpdate and endUpdate, and the finally block ends the batch
    // even on the early return below.
    ServiceHome.beginUpdate();
    try
    {
      GroupInfo gi = null;
      if( wl.isQuoteSheet() )
      {
        // A quote sheet uses the named group, else the selected group; with neither, nothing is
        // added.
        if( !CollectionUtil.isBlank(group) )
          gi = wl.getGroup(group);
        if( gi == null )
          gi = panel.getSelectedGroup();
        if( gi == null )
        {
          CollectionUtil.log.warning("GlobalActions::searchAndAdd() no active group!");
          return;
        }
      }

      for(MWInstrument inst : tickers)
      {
        // Null search results are skipped.
        if( inst == null ) continue;
        LiveTicker t = LiveTicker.get(MWInstrument.create(inst));
        if( wl.isQuoteSheet() )
        {
          // Each ticker is inserted at index 0, so the instruments end up in reverse of the search
          // order.
          gi.getTickers().add(0, t);
        }
        else
          wl.addTicker(0, t);
        BarSizeUtil.addTicker(t);
      }
      // The directory is updated once, after all inserts.
      WatchListDirectory.update(wl);
    }
    finally{ ServiceHome.endUpdate(); }
  }

  /**
   * Opens a chart window, either a copy of the given chart or, for null, from the settings picked
   * in the New Chart dialog.
   */
  public static void openChartWindow(Chart chart)
  {
    // With a chart, its analysis name, bar size and instrument are reused; without one, the dialog
    // supplies them and a link.
    String analysis = (chart == null) ? "Primary Analysis" : chart.getGraph().getAnalysisName();
    BarSize barSize = (chart == null) ? null : chart.getGraph().getBarSize();
    MWInstrument inst = (chart == null) ? null : chart.getInstrument();
    ChartLink link = null;

    // The cast expects a DecoratedStage; the new frame is placed relative to it.
    DecoratedStage win = ((DecoratedStage)UIUtil.getActiveStage());
    if( chart == null )
    {
      NewChartDialog dialog = new NewChartDialog(win, "TITLE_NEW_CHART_WINDOW", true);
      dialog.showAndWait();
      if( dialog.isCancelled() ) return;
      analysis = dialog.getAnalysisName();
      barSize = dialog.getBarSize();
      inst = dialog.getInstrument();
      link = dialog.getChartLink();
    }

    // The analysis is fetched from the cache or created for the name and instrument, so charts of
    // the same analysis share it.
    ChartFrame frame = new ChartFrame(AnalysisCache.getOrCreate(analysis, inst), barSize);
    // The dialog's link; a chart opened from another takes that one's link in setChart
    frame.setChartLink(link);
    // setChart gets the source chart, which is null when the dialog was used.
    frame.getController().setChart(chart);
    frame.getController().setBarSize(barSize);

    // Placed beside the active window before it is shown.
    frame.showRelativeTo(win);
    frame.show();
  }

  /**
   * Opens the New Chart dialog for the instrument through newChartForInstrument.
   */
  public static void newChartWindow(MWInstrument inst) { newChartForInstrument(inst); }

  /**
   * Opens the instrument's DOM window through showInstrumentDetails.
   */
  public static void newDomWindow(MWInstrument inst) { showInstrumentDetails(inst); }

  /** A time and sales window on the instrument, beside the active window. */
  public static void newTimeAndSalesWindow(MWInstrument inst)
  {
    // The cast expects a DecoratedStage; the window is placed relative to it.
    DecoratedStage win = ((DecoratedStage)UIUtil.getActiveStage());
    TimeSalesWindow tsw = new TimeSalesWindow(inst);
    tsw.showRelativeTo(win);
    tsw.show();
  }

  /**
   * Passes no analysis name, so the dialog is left with the primary analysis.
   */
  public static void newChartForInstrument(MWInstrument inst) { newChartForInstrument(inst, null); }

  /** The New Chart dialog of the instrument with the analysis of that name picked (the primary one when it has none). */
  public static void newChartForInstrument(MWInstrument inst, String analysis)
  {
    DecoratedStage win = ((DecoratedStage)UIUtil.getActiveStage());
    NewChartDialog dialog = new NewChartDialog(win, "TITLE_NEW_CHART_WINDOW", true);
    dialog.setInstrument(inst);
    dialog.setAnalysisName(analysis);
    // The bar size starts at the default saved for this instrument.
    dialog.setBarSize(BarSize.getBarSize((AppSettings.getDefaultBarSize(inst))));
    dialog.showAndWait();
    if( dialog.isCancelled() ) return;

    ChartFrame frame = new ChartFrame(AnalysisCache.getOrCreate(dialog.getAnalysisName(), dialog.getInstrument()), dialog.getBarSize());
    // The frame uses the analysis, instrument, bar size and link chosen in the dialog, which may
    // differ from those passed in.
    frame.setChartLink(dialog.getChartLink());
    frame.showRelativeTo(win);
    frame.show();
  }

  /**
   * Opens the instrument's "Primary Analysis" chart at its default bar size with no dialog.
   */
  public static void openPrimaryChart(MWInstrument inst)
  {
    DecoratedStage win = ((DecoratedStage)UIUtil.getActiveStage());
    ChartFrame frame = new ChartFrame(AnalysisCache.getOrCreate("Primary Analysis", inst), BarSize.getBarSize((AppSettings.getDefaultBarSize(inst))));
    frame.showRelativeTo(win);
    frame.show();
  }

  /**
   * Brings forward the chart window that shows the graph of the id, or else one on the instrument;
   * with none, opens the instrument's primary chart.
   */
  public static void showChart(MWInstrument inst, String graphId)
  {
    // The first window showing the instrument becomes the target, and a window with a graph of the
    // id takes over; when several match, the last one wins and each shows its matching composite.
    LinkedWindow target = null;
    for( LinkedWindow w : BarSizeUtil.getAllLinkedWindows() )
    {
      Chart c = w.getChart();
      if( c == null || inst == null || !inst.equals(c.getInstrument()) ) continue;
      if( target == null ) target = w;
      for( CompositeGraph cg : c.getGraphs() )
        for( Graph g : (List<Graph>)cg.getGraphs() )
          if( graphId != null && graphId.equals(g.getGraphId()) ) { c.showGraph(cg); target = w; }
    }
    // With no chart on the instrument, its primary chart opens; a null instrument does nothing.
    if( target == null ) { if( inst != null ) openPrimaryChart(inst); return; }
    target.setIconified(false);
    target.toFront();
  }

  /**
   * Opens a DOM window on the instrument, placed relative to the active window.
   */
  public static void showInstrumentDetails(MWInstrument inst)
  {
    DecoratedStage win = ((DecoratedStage)UIUtil.getActiveStage());
    DomWindow dialog = new DomWindow(inst);
    dialog.showRelativeTo(win);
    dialog.show();
  }

  /**
   * Opens a TimeSalesWindow on the instrument as a child dialog of the active window.
   */
  public static void showNewOrder(MWInstrument inst)
  {
    DecoratedStage win = ((DecoratedStage)UIUtil.getActiveStage());
    TimeSalesWindow tsw = new TimeSalesWindow(inst);
    win.showChildDialog(tsw);
  }

  /**
   * Offers to close the position behind an open trade-history entry that has a position id.
   */
  public static void closeTradeHistoryPosition(TradeHistory th)
  {
    Account account = th.getAccount();
    if( th.isOpen() && !CollectionUtil.isBlank(th.getPositionId()))
    {
      // Net-order accounts close the whole instrument summary with a limit order; other accounts
      // close the single position with a market order.
      if( account.isNetOrders() )
      {
        PositionSummary summary = PositionDirectory.getSummary(th.getInstrument(), account.getAccountID());
        ClosePositionDialog d = new ClosePositionDialog(summary, OrderType.LMT);
        d.show();
      }
      else
      {
        Position position = PositionDirectory.find(th.getPositionId());
        // A position id that is no longer found is only logged.
        if( position == null )
        {
          CollectionUtil.log.warning("GlobalActions::closePosition() position not found: " + th.getPositionId());
          return;
        }
        ClosePositionDialog d = new ClosePositionDialog(position, OrderType.MKT);
        d.show();
      }
    }
  }


  /**
   * Opens the close dialog for an open position; null or closed positions are ignored, and the
   * account type picks summary and LMT or position and MKT as above.
   */
  public static void closePosition(Position position)
  {
    if( position != null && position.isOpen() )
    {
      Account account = position.getAccount();
      if( account.isNetOrders() )
      {
        PositionSummary summary = PositionDirectory.getSummary(position.getInstrument(), account.getAccountID());
        ClosePositionDialog d = new ClosePositionDialog(summary, OrderType.LMT);
        d.show();
      }
      else
      {
        ClosePositionDialog d = new ClosePositionDialog(position, OrderType.MKT);
        d.show();
      }
    }
  }

  /**
   * Closes a position straight away, after an optional confirm, on the JavaFX thread, with the
   * service call on a background task.
   */
  public static void confirmClosePosition(final Position pos)
  {
    Platform.runLater(() -> {

      if( AppSettings.isConfirmCloseEnabled() )
      {
      ConfirmDialog d = new ConfirmDialog("TITLE_CONFIRM_CLOSE_POSITION",
          formatMessage("MSG_CONFIRM_CLOSE_POSITION", pos.getTicket(), pos.getInstrument().getSymbolDisplay()));
      d.showAndWait();
      // Ticking do-not-show-again turns off close confirmations for all three close helpers.
      AppSettings.setConfirmCloseEnabled(!d.isDoNotShowAgain());
      if( !d.isConfirmed() ) return;
      }
      CommonContext.addTask(() ->
      {
        try
        {
          ServiceHome.closePosition(pos);
        } catch(MWException e)
        {
          // A failed close is printed and shown as an error over the active window.
          e.printStackTrace();
          showMessage("TITLE_CLOSE_POSITION_ERROR", formatMessage("MSG_ERROR_CLOSE_POSITION", e.getMessage()));
        }
      });
    });
  }

  /**
   * Closes the account's positions in one instrument after the same optional confirm; errors are
   * shown but not printed.
   */
  public static void closeInstrumentPositions(final MWInstrument inst, final Account account)
  {
    Platform.runLater(() ->
    {
      if( AppSettings.isConfirmCloseEnabled() )
      {
        ConfirmDialog d = new ConfirmDialog(formatMessage("TITLE_CLOSE_INSTRUMENT", inst.getSymbolDisplay()),
                                            formatMessage("MSG_CLOSE_INSTRUMENT", inst.getSymbolDisplay()));
        d.showAndWait();
        AppSettings.setConfirmCloseEnabled(!d.isDoNotShowAgain());
        if( !d.isConfirmed() ) return;
      }
      CommonContext.addTask(() ->
      {
        try { ServiceHome.closePositions(account, inst); }
        catch(MWException e) { showMessage("TITLE_E_CLOSE_POSITION", e.getMessage()); }
      });
    });
  }

  /**
   * Closes every position after the same optional confirm, showing a formatted error code on
   * failure.
   */
  public static void closeAllPositions()
  {
    Platform.runLater(() ->
    {
      if( AppSettings.isConfirmCloseEnabled() )
      {
        ConfirmDialog d = new ConfirmDialog("TITLE_CLOSE_ALL_POSITIONS", "MSG_CLOSE_ALL_POSITIONS");
        d.showAndWait();
        AppSettings.setConfirmCloseEnabled(!d.isDoNotShowAgain());
        if( !d.isConfirmed() ) return;
      }
      CommonContext.addTask(() ->
      {
        try
        {
          ServiceHome.closeAllPositions();
        }
        catch(MWException e)
        {
          e.printStackTrace();
          showMessage("TITLE_ERROR_CLOSE_ALL_POSITIONS", ErrorCodes.E_CLOSE_ALL_POSITIONS.format(e.getMessage()));
        }
      });
    });
  }


  /**
   * Shows an error over the active window, which must be a DecoratedStage.
   */
  static void showMessage(String title, String msg)
  {
    ((DecoratedStage)UIUtil.getActiveStage()).showErrorMessage(title, msg);
  }

  /**
   * Localizes a message key with its arguments through BarSizeUtil.
   */
  static String formatMessage(String pattern, Object... args)
  {
    return BarSizeUtil.localize(pattern, args);
  }

  /**
   * Adds a copy of a guide to the graph's descriptor under a fresh random key, offset so the copy
   * does not sit on the original.
   */
  public static void moveOrderLine(Graph graph, Guide gc)
  {
    CompositeGraph chart = graph.getChart();
    String key;
    // Random keys from 0 to 10000 are drawn until one is not already a marker of the chart.
    for(key = "" + CollectionUtil.randomInt(0, 10000); chart.hasMarker(key); key = "" + CollectionUtil.randomInt(0, 10000))
    { }
    // The new guide's field is the config field of the guide passed in, cast to KeyActionHandler.
    KeyActionHandler f = (KeyActionHandler)gc.getConfig().getConfigField();
    f.setKey(key);

    GraphDescriptor descriptor = graph.getDescriptor();
    if( gc instanceof VerticalGuide )
    {
      // Vertical guides move two bars later in time and are stored on the main graph's descriptor.
      f.setValue(CollectionUtil.toTime(gc.getRawValue()) + (chart.getBarSize().getSizeMillis() * 2));
      descriptor = chart.getMainGraph().getDescriptor();
    }
    else
    {
      // Horizontal guides move up by a twentieth of the visible range, or down when that passes
      // the top; with high 110 and low 90, a guide at 109.5 would reach 110.5 and so goes to
      // 108.5.
      double high = graph.getMainPanel().getMaxValue();
      double low = graph.getMainPanel().getMinValue();
      double range = high - low;
      double newY = CollectionUtil.toDouble(gc.getRawValue()) + (range / 20.);

      if( newY > high ) newY = CollectionUtil.toDouble(gc.getRawValue()) - (range / 20.);
      // A copy below the visible range is clamped to its low edge.
      if( newY < low ) newY = low;
      f.setValue(newY);
    }

    // The config is added between beginUpdate and endUpdate so listeners see one change.
    descriptor.beginUpdate();
    descriptor.addConfig(f);
    descriptor.endUpdate();
  }

  /**
   * Removes the configs of the graph's markers and of the chart's markers from their descriptors,
   * each set in one batched update.
   */
  public static void removeGraphFigures(Graph parent)
  {
    if( !CollectionUtil.isEmpty(parent.getMarkers()) )
    {
      GraphDescriptor descriptor = parent.getDescriptor();
      descriptor.beginUpdate();
      // The marker list is copied because removing configs can change the list being read.
      List<Guide> figs = new ArrayList<>(parent.getMarkers());
      for(Guide gc : figs)
        descriptor.removeConfig(gc.getConfig());
      descriptor.endUpdate();
    }

    CompositeGraph chart = parent.getChart();
    if( !CollectionUtil.isEmpty(chart.getMarkers()) )
    {
      // Chart-wide markers are kept on the main graph's descriptor.
      GraphDescriptor descriptor = chart.getMainGraph().getDescriptor();
      descriptor.beginUpdate();
      List<Guide> figs = new ArrayList<>(chart.getMarkers());
      for(Guide gc : figs)
        descriptor.removeConfig(gc.getConfig());
      descriptor.endUpdate();
    }
  }

  /**
   * Deletes the stored bars behind a chart bar and reloads the chart.
   */
  public static void loadHistoricalData(CompositeGraph graph, Bar sourceData, MWInstrument inst, boolean liveOnly)
  {
    List<Bar> newData = CollectionUtil.asList(sourceData);
    // When the bar's size is normalised to another size for this instrument, the matching bars of
    // that size in the bar's time span are fetched and deleted instead of the bar itself.
    int requestedSize = BarSizeUtil.normalizeSize(sourceData.getSize(), inst);
    if( requestedSize != sourceData.getSize() )
    {
      try
      {
        // The live-only flag is dropped for requested sizes under 1440 and kept from 1440 up.
        DataRequest req = new DataRequest(null, inst, requestedSize, (requestedSize < 1440 ? false : liveOnly));
        // The end is pulled back 1000 ms so the bar starting at this bar's end time is not
        // fetched.
        newData = ServiceHome.getBars(req, sourceData.getStartTime(), sourceData.getEndTime() - 1000);
      } catch (Exception e)
      {
        e.printStackTrace();
        // A failed fetch is printed and nothing is deleted or reloaded.
        return;
      }
    }
    // The chart reloads only after the delete, so it shows the store without those bars.
    ServiceHome.deleteBars2(inst, newData, liveOnly);
    graph.reload(null);
  }


  /**
   * Adds a Window Size submenu with a custom-size dialog and fixed sizes, checking the one that
   * equals the window's size when the menu is built.
   */
  public static void addWindowSizeMenu(List menuItems, final DecoratedStage window)
  {
    Menu menu = new Menu(formatMessage("LBL_WINDOW_SIZE"));
    menuItems.add(menu);
    UIUtil.addMenuItem(menu, formatMessage("CUSTOM_WINDOW_SIZE"), e -> new CustomWindowSizeDialog().show() );
    UIUtil.addSeparator(menu);
    // The size is read once, so the check mark can be stale if the window is resized while the
    // menu is kept.
    final int w = (int)window.getWidth();
    final int h = (int)window.getHeight();
    UIUtil.addMenuItem(menu, "425x344", (w == 425 && h == 344), e -> window.setSize(425, 344) );
    UIUtil.addMenuItem(menu, "480x385", (w == 480 && h == 385), e -> window.setSize(480, 385));
    UIUtil.addMenuItem(menu, "530x530", (w == 530 && h == 530), e -> window.setSize(530, 530));
    UIUtil.addMenuItem(menu, "640x480", (w == 640 && h == 480), e -> window.setSize(640, 480));
    UIUtil.addMenuItem(menu, "640x505", (w == 640 && h == 505), e -> window.setSize(640, 505));
    UIUtil.addMenuItem(menu, "800x600", (w == 800 && h == 600), e -> window.setSize(800, 600));
    UIUtil.addMenuItem(menu, "960x540", (w == 960 && h == 540), e -> window.setSize(960, 540));
    UIUtil.addMenuItem(menu, "960x745", (w == 960 && h == 745), e -> window.setSize(960, 745));
    UIUtil.addMenuItem(menu, "1024x768", (w == 1024 && h == 768), e -> window.setSize(1024, 768));
    UIUtil.addMenuItem(menu, "1200x840", (w == 1200 && h == 840), e -> window.setSize(1200, 840));
    UIUtil.addMenuItem(menu, "1280x720", (w == 1280 && h == 720), e -> window.setSize(1280, 720));
    UIUtil.addMenuItem(menu, "1280x768", (w == 1280 && h == 768), e -> window.setSize(1280, 768));
    UIUtil.addMenuItem(menu, "1280x800", (w == 1280 && h == 800), e -> window.setSize(1280, 800));
    UIUtil.addMenuItem(menu, "1280x1024", (w == 1280 && h == 1024), e -> window.setSize(1280, 1024));
    UIUtil.addMenuItem(menu, "1440x900", (w == 1440 && h == 900), e -> window.setSize(1440, 900));
    UIUtil.addMenuItem(menu, "1920x1080", (w == 1920 && h == 1080), e -> window.setSize(1920, 1080));
  }

  /**
   * Imports a watch list from a file chosen by the user, in JSON or XML form, and returns it, or
   * null when cancelled or invalid.
   */
  public static WatchList importWatchList(final DecoratedStage window)
  {
    FileChooser fc = new FileChooser();
    File file = AppSettings.getLastWatchListDir();
    // The chooser starts in the last watch-list folder only when that folder still exists.
    if( file != null && file.isDirectory() && file.exists() )
      fc.setInitialDirectory(file);
    fc.setTitle(formatMessage("TITLE_CHOOSE_WATCHLIST_FILE"));
    fc.getExtensionFilters().add(new ExtensionFilter(formatMessage("MSG_WATCHLIST_FILES"), "*.wml", "*.WML"));

    file = fc.showOpenDialog(window);
    if( file == null ) return null;

    // The folder is remembered before parsing, so it is kept even when the file fails to import.
    AppSettings.setLastWatchListDir(file.getParentFile());
    String config = CollectionUtil.readText(file);
    try
    {
      String name = "";
      String type = "";
      // The text decides the format: JSON gives name and type from fields, otherwise it is parsed
      // as XML and read from root attributes.
      if( JsonText.isJson(config) )
      {
        JSONObject json = new JSONObject(config);
        name = json.str("name");
        type = json.str("type");
      }
      else
      {
        Element root = XmlUtil.parse(config).getDocumentElement();
        name = root.getAttribute("name");
        type = root.getAttribute("type");
      }
      // A file without a name is rejected.
      if( CollectionUtil.isBlank(name) )
      {
        window.showErrorMessage("TITLE_INVALID_WATCH_LIST_FILE", "MSG_INVALID_WATCH_LIST_FILE");
        return null;
      }
      // Type Q is a quote sheet and needs confirmation; type W is taken as is; any other type is
      // rejected.
      if( CollectionUtil.isEqual(type, "Q") )
      {
        if( !window.confirmSynchronously("TITLE_CONFIRM_IMPORT_QUOTESHEET", "MSG_CONFIRM_IMPORT_QUOTESHEET") )
          return null;
      }
      else if( !CollectionUtil.isEqual(type, "W") )
      {
        window.showErrorMessage("TITLE_INVALID_WATCH_LIST_FILE", "MSG_INVALID_WATCH_LIST_FILE");
        return null;
      }
      // An existing list of the same name is overwritten in place after confirmation; otherwise a
      // new list is built and registered.
      WatchList wl = WatchListDirectory.get(name);
      if( wl != null )
      {
        if( !window.confirmSynchronously("TITLE_WATCH_LIST_EXISTS", "MSG_WATCH_LIST_EXISTS") )
          return null;
        if( JsonText.isJson(config) )
          wl.fromJSON(new JSONObject(config));
        else
          wl.setConfig(config);
        WatchListDirectory.update(wl);
      }
      else
      {
        if( JsonText.isJson(config) )
          wl = new WatchList(new JSONObject(config));
        else
        {
          wl = new WatchList();
          wl.setName(name);
          wl.setConfig(config);
        }
        WatchListDirectory.register(wl);
      }

      window.showInfoMessage("TITLE_WATCH_LIST_IMPORTED", formatMessage("MSG_WATCH_LIST_IMPORTED", name));
      return wl;
    }
    catch(Exception e)
    {
      window.showErrorMessage("TITLE_INVALID_WATCH_LIST_FILE", "MSG_INVALID_WATCH_LIST_FILE");
      e.printStackTrace();
      CollectionUtil.log.warning(config);
    }
    return null;
  }


  /**
   * Writes the watch list to a chosen file; a null list or window does nothing.
   */
  public static void exportWatchList(final DecoratedStage window, final WatchList wl)
  {
    if( wl == null || window == null ) return;

    FileChooser fc = new FileChooser();
    File file = AppSettings.getLastWatchListDir();
    if( file != null && file.isDirectory() && file.exists() )
      fc.setInitialDirectory(file);
    fc.setTitle(formatMessage("TITLE_CHOOSE_WATCHLIST_FILE"));
    fc.getExtensionFilters().add(new ExtensionFilter(formatMessage("MSG_WATCHLIST_FILES"), "*.wml", "*.WML"));
    // The suggested name is the list name with the .wml extension.
    fc.setInitialFileName(wl.getName() + ".wml");

    file = fc.showSaveDialog(window);
    if( file == null ) return;

    AppSettings.setLastWatchListDir(file.getParentFile());
    try
    {
      // A false result from writeText is turned into an exception, so it takes the same error path
      // as a thrown one.
      if( !CollectionUtil.writeText(file, wl.serialize()) ) throw new MWException(CommonMessages.writeFileError, file);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      window.showErrorMessage("TITLE_CHOOSE_WATCHLIST_FILE", e.getMessage());
      return;
    }
    // The export message is shown only when writing succeeded.
    window.showInfoMessage("TITLE_WATCH_LIST_EXPORTED", formatMessage("MSG_WATCH_LIST_EXPORTED", wl.getName(), file.getAbsolutePath()));
  }


  /**
   * After confirmation, clears all stored data on a background task and then reloads every chart
   * in every linked window.
   */
  public static void clearAllData()
  {
    final DecoratedStage window = (DecoratedStage)UIUtil.getActiveStage();
    window.showConfirmMessage("TITLE_CLEAR_ALL_DATA", "MSG_CLEAR_ALL_DATA",
    new EventHandler<ActionEvent>()
    {
      public void handle(ActionEvent e)
      {
        CommonContext.addTask(new Runnable()
        {
          public void run()
          {
            window.waitCursor();
            // The wait cursor is reset in finally even when the clear fails; a failure then skips
            // the reloads.
            try { ServiceHome.clearAllData(null); } finally
            { window.showDefaultCursor(); }

            for(LinkedWindow w : BarSizeUtil.getLinkedWindows())
            {
              for(Chart c : (List<Chart>)w.getSubWindows())
              {
                for(CompositeGraph g : c.getGraphs())
                  g.reload(null);
              }
            }
          }
        }::run);
      }
    });
  }

  /**
   * Saves every store in a fixed order, testing the session between groups.
   */
  public static void saveAll()
  {
    // Whenever isSessionReady reports true, the method returns there and no later store is saved.
    if( ServiceHome.isSessionReady()) return;

    // Chart definitions not yet saved are written first, through stopAllTasks.
    GlobalActions.stopAllTasks();
    if( ServiceHome.isSessionReady()) return;

    // Exchanges, currencies and instruments are saved before orders and other data that refer to
    // them.
    Exchange.save();
    Currency.save();
    MWInstrument.save();

    OrderDirectory.saveAll();
    if( ServiceHome.isSessionReady()) return;
    OrderPresetDirectory.save();
    if( ServiceHome.isSessionReady()) return;
    Commission.saveAll();
    if( ServiceHome.isSessionReady()) return;
    TradingHours.saveAll();

    if( ServiceHome.isSessionReady()) return;
    JournalDirectory.saveAll();
    if( ServiceHome.isSessionReady()) return;

    AlertDirectory.saveAll();
    if( ServiceHome.isSessionReady()) return;
    ChartTemplate.saveAll();
    if( ServiceHome.isSessionReady()) return;
    ScanInfo.saveAll();
    if( ServiceHome.isSessionReady()) return;
    if( ServiceHome.getWorkspace() != null )
      ServiceHome.getWorkspace().save();
    // From the account save on there are no further session checks, so the rest of the stores are
    // saved in one run.
    Account.save();

    AppSettings.save();
    ComponentRegistry.save();
    CustomColumn.save();
    GaugeInfo.save();
    GaugePanelInfo.save();
    WatchListDirectory.save();
    TradeHistoryDirectory.save();
    NewsDirectory.save();
    BarSizeUtil.saveWindowLayouts();
    LicenseManager.saveSettings();
    Defaults.saveAll();
    ServiceHome.saveSession();
    // The workspace is saved again last, after the session; unlike the earlier save, this call is
    // not null-checked.
    ServiceHome.getWorkspace().save();
  }

  /**
   * Saves each cached chart definition that is not yet saved.
   */
  public static void stopAllTasks()
  {
    List<ChartDefinition> defs = AnalysisCache.getAllDefinitions();

    for(ChartDefinition d : defs)
    {
      try
      {
        // Each definition is tried on its own, so one failing save is printed and the rest are
        // still saved.
        if( !d.isSaved() )
          d.save();
      } catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
}
