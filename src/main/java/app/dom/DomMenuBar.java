/*
 * Builds the DOM window's menu bar from three menus: trade actions run on the given panel, view
 * toggles bound to the window's and panel's display properties, and a chart link group. Each trade
 * item reads the panel's ticker, account, instrument and quantity when clicked, not when the bar
 * is built, and all but cancel-all pass through the panel's execute call.
 */
package app.dom;

import app.window.ChartHost;
import app.window.LinkedWindow;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.service.ServiceHome;

import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;

/**
 * The menu bar of a DOM window: the panel's trades, what the window shows, and the chart link
 * group it follows.
 */
class DomMenuBar extends MenuBar {

  DomMenuBar(LinkedWindow window, ChartHost host, DomPanel dom) {
    Menu trade=new Menu(Messages.getString("MENU_TRADE"));
    trade.getItems().addAll(
        item("BTN_BUY_MKT", () -> dom.execute(() -> ServiceHome.buyMarket(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom))),
        item("BTN_SELL_MKT", () -> dom.execute(() -> ServiceHome.sellMarket(dom.getTicker(), dom.getAccount(), dom.getQuantity(), dom))),
        item("BTN_FLATTEN", () -> dom.execute(() -> ServiceHome.flattenPosition(dom.getAccount(), dom.getInstrument(), dom))),
        item("BTN_REVERSE", () -> dom.execute(() -> ServiceHome.reversePosition(dom.getAccount(), dom.getInstrument(), dom))),
        item("BTN_CANCEL_ALL", () -> OrderHelper.cancelAllOrders(dom.getInstrument(), dom.getAccount(), dom)));

    Menu view=new Menu(Messages.getString("MENU_VIEW"));
    CheckMenuItem toolBar=new CheckMenuItem(Messages.getString("MENU_TOOL_BAR"));
    // Bidirectional binding means ticking the item sets the window property and a change made
    // elsewhere ticks or clears the item; DomFrame rebuilds its layout whenever either property
    // changes.
    toolBar.selectedProperty().bindBidirectional(window.toolBarVisibleProperty());
    CheckMenuItem statusBar=new CheckMenuItem(Messages.getString("MENU_STATUS_BAR"));
    statusBar.selectedProperty().bindBidirectional(window.statusBarProperty());
    CheckMenuItem quickSizes=new CheckMenuItem(Messages.getString("MENU_QUICK_SIZES"));
    quickSizes.selectedProperty().bindBidirectional(dom.getShowQsProperty());
    // A new preferences dialog is created for the panel on each click.
    view.getItems().addAll(toolBar, statusBar, quickSizes, item("DOM_PREFERENCES", () -> new DomPreferencesDialog(dom).show()));

    Menu link=new Menu(Messages.getString("MENU_CHART_LINK"));
    // The none item and one item per ChartLink constant share this group, so at most one of them
    // is selected.
    ToggleGroup links=new ToggleGroup();
    RadioMenuItem none=new RadioMenuItem(Messages.getString("LBL_NONE"));
    none.setToggleGroup(links);
    // The first tick follows the window's link when the bar is built; a null link selects none.
    none.setSelected(window.getChartLink()==null);
    none.setOnAction(e -> window.setChartLink(null));
    link.getItems().add(none);
    for(Enums.ChartLink l:Enums.ChartLink.values()) {
      RadioMenuItem mi=new RadioMenuItem(l.toString());
      mi.setToggleGroup(links);
      mi.setSelected(window.getChartLink()==l);
      // Each item captures its own constant, so choosing it sets exactly that link, and DomFrame
      // then switches its icon to match.
      mi.setOnAction(e -> window.setChartLink(l));
      link.getItems().add(mi);
    }
    getMenus().addAll(trade, view, link);
  }

  /**
   * Pairs a translated label with an action that runs on every click of the item.
   */
  private static MenuItem item(String key, Runnable action) {
    MenuItem mi=new MenuItem(Messages.getString(key));
    mi.setOnAction(e -> action.run());
    return mi;
  }
}
