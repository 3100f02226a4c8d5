/*
 * Shows the headlines held by NewsDirectory in a single-selection table, sorted after each fill. A
 * double click on a row opens that story in NewsViewerWindow. The reload action runs a task
 * through CommonContext.addTask that loads news history for each loaded LiveTicker and then
 * refreshes the table. Building the panel only shows what the directory already holds. The factory
 * makes the panel only when a news service exists, and saves its column layout under "table".
 */
package com.melsanex.platform.ui.console.dock;

import app.columns.ColumnSet;
import app.columns.NewsColumns;
import app.ui.fonts.UIUtil;
import app.window.NewsViewerWindow;

import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.News;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.service.ServiceHome;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

/** The latest news headlines of the workspace's news services; a double click opens the story. */
public class NewsPanel extends DockablePanel
{
  /**
   * The default and fallback columns are all news columns.
   */
  static final List COLUMNS = Arrays.asList(NewsColumns.ALL);

  TableView table;

  public NewsPanel(ColumnSet columns)
  {
    super("LBL_NEWS", new BorderPane());
    if (columns == null) columns = new ColumnSet(COLUMNS);
    setFactoryName("newsPanelFactory");
    setIcon(Icon.NEW_DOCUMENT);
    addAction("RELOAD_NEWS", Icon.REFRESH, e -> reload());
    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    table.setPlaceholder(new Label());
    columns.attachColumns(table);
    columns.bindColumns(table);
    ((BorderPane)getContent()).setCenter(table);
    table.setOnMouseClicked(e ->
    {
      if (!UIUtil.isDoubleClick(e)) return;
      // A double click outside a row gives null and opens nothing.
      News news = (News)UIUtil.getRowItemAt(e);
      if (news != null) NewsViewerWindow.showNews(news);
    });
    // This calls refresh, not reload: opening the panel sends no news request.
    refresh();
  }

  /** Asks the news services for the news of the tickers in use, then shows the headlines. */
  public void reload()
  {
    CommonContext.addTask(() ->
    {
      // Tickers are loaded one after another on the same task, and the table is refreshed once
      // after all of them. With three tickers, that is three loads and then one refresh.
      for (LiveTicker ticker : LiveTicker.getAllLoaded()) NewsDirectory.loadNewsHistory(ticker);
      refresh();
    });
  }

  public void refresh()
  {
    UIUtil.runOnFxThread(() ->
    {
      // A refresh that runs after destroy finds the table null and does nothing.
      if (table == null) return;
      table.getItems().setAll(NewsDirectory.getAll());
      UIUtil.sortTable(table);
    });
  }

  @Override
  public void destroy() { table = null; }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj)
      {
        // Without a news service, no panel is made.
        if (!ServiceHome.hasNewsService()) return null;
        return new NewsPanel(readJsonColumns(obj.obj("table"), COLUMNS));
      }

      @Override
      public String writeXml(Dockable panel) { return join(new String[] { writeTable("table", ((NewsPanel)panel).table) }); }
    };
  }
}
