package com.melsanex.platform.ui.watchlist;

import app.window.LinkedWindow;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;

import java.util.List;

import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A window of its own showing one watch list or quote sheet, restored with the workspace's windows.
 * Its state is the page's (list name, link, grid, scrolling); a layout of the older form names the
 * list in its "name" attribute.
 */
public class WatchListWindow extends LinkedWindow {

  private WatchListPage page;

  public WatchListWindow() {
    applyIcon(Icon.GRID);
    setSize(500, 400);
  }

  @Override
  protected String getType() {
    return "watch_list";
  }

  @Override
  public void destroy() {
    if (page != null) page.destroy();
    super.destroy();
  }

  @Override
  public List getNVPs() {
    List nvps=super.getNVPs();
    if (page != null) nvps.add(nvpJson("page", page.serialize()));
    return nvps;
  }

  @Override
  public void fromJSON(JSONObject json) {
    JSONObject o=json.obj("page");
    if (o != null) {
      setWatchList(WatchListDirectory.get(o.str("name")), o.is("showGrid", false), o.is("hscroll", false));
      if (page != null) page.setLinkEnabled(o.is("link", true));
    }
    super.fromJSON(json);
  }

  @Override
  protected void applyLayout(Element root) {
    setWatchList(WatchListDirectory.get(root.getAttribute("name")), false, false);
    super.applyLayout(root);
  }

  /** Shows the list (nothing for a list no longer saved) */
  private void setWatchList(WatchList wl, boolean showGrid, boolean horizontalScroll) {
    if (wl == null) return;
    if (page != null) page.destroy();
    page=new WatchListPage(wl, null, showGrid, horizontalScroll);
    VBox.setVgrow(page, Priority.ALWAYS);
    ((VBox)getContentPane()).getChildren().setAll(page);
    setTitle(wl.getName());
  }
}
