package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.ui.watchlist.WatchListPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A watch list or quote sheet on a tab; the tab shows the list's name. Its factory saves the
 * view's state (list name, link, grid, scrolling, columns) and shows the list again by its name.
 */
public class WatchListPanel extends DockablePanel
{
  private final WatchListPage page;

  public WatchListPanel(WatchListPage page)
  {
    super("", page);
    this.page = page;
    setFactoryName(page.getWatchList().isQuoteSheet() ? "quoteSheetFactory" : "watchListFactory");
    setIcon(Icon.GRID);
    setTitle(page.getWatchList().getName());
    addAction("SEARCH_ADD_TICKERS", Icon.SEARCH_ADD, e -> GlobalActions.searchAndAddTickers(page, null));
  }

  public WatchListPage getPage() { return page; }

  @Override
  public void destroy() { page.destroy(); }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj)
      {
        WatchList wl = WatchListDirectory.get(obj.str("name"));
        if (wl == null)
        {
          List all = WatchListDirectory.getWatchLists();
          if (all == null || all.isEmpty()) return null;
          wl = (WatchList)all.get(0);
        }
        // The saved layout places the custom columns too (read at the start before the windows)
        List available = new ArrayList(wl.getColumns());
        for (CustomColumn cc : CustomColumn.getAll()) available.add(cc.toTableColumn());
        WatchListPage page = new WatchListPage(wl, obj.has("table") ? readJsonColumns(obj.obj("table"), available).getColumns() : null,
            obj.is("showGrid", false), obj.is("hscroll", false));
        page.setLinkEnabled(obj.is("link", true));
        JSONObject sort = obj.has("table") ? obj.obj("table").obj("sort") : null;
        if (sort != null && sort.is("enabled")) page.setSort(true, sort.str("column"), sort.is("asc"));
        return new WatchListPanel(page);
      }

      @Override
      public String writeXml(Dockable panel) { return ((WatchListPanel)panel).getPage().serialize(); }
    };
  }
}
