/*
 * Shows one watch list as either a grouped tree table (quote sheet), a flat table, or a wrapping
 * grid of buy/sell tiles, and keeps that view, its column layout and its market-data subscriptions
 * in step with the model. The constructor reconciles the column list, attaches this page as a
 * listener to the active tickers, the watch list directory, app settings and custom columns, then
 * calls rebuildView. rebuildView creates the tree table or table once, and refreshContent refills
 * it from the model. setColumns turns Column descriptors into JavaFX columns and subscribes or
 * unsubscribes custom properties on the tickers. User edits (drag, move, remove, group changes)
 * write back to the WatchList and WatchListDirectory, whose change notifications come back through
 * onWatchListChanged. destroy reverses the registrations.
 */
package com.melsanex.platform.ui.watchlist;

import app.columns.Column;

import app.export.BulkImportDataDialog;
import app.export.ExportDialog;
import app.export.TickDataImportDialog;

import app.ui.fonts.UIUtil;

import app.window.ChartHost;
import app.window.DialogHelper;
import app.window.LinkedWindow;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.fx.TreeRowDragHandler;
import com.melsanex.common.ui.fx.TableRowDragHandler;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.ConfigListener;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.common.WatchListObserver;
import com.melsanex.platform.databean.CustomColumn;
import com.melsanex.platform.databean.DirectoryListener;
import com.melsanex.platform.databean.GroupInfo;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RowFormat;
import com.melsanex.platform.databean.RowFormatSource;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.BuySellControl;
import com.melsanex.platform.ui.console.DockableWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;

import state.PropertyWriter;

public class WatchListPage extends BorderPane implements DialogHelper, WatchListObserver, ConfigListener, MWJsonUtil, DirectoryListener, RowFormatSource, PropertyChangeListener, PropertyWriter {
  /**
   * Toggled on tree rows whose tree item has children, so stylesheets can style group header rows
   * apart from ticker rows.
   */
  static PseudoClass groupRowPseudoClass = PseudoClass.getPseudoClass("group-row");
  private ScrollPane scrollPane;
  private TilePane tilePane;
  /**
   * Column descriptors in display order. setColumns swaps in a new list, and getVisibleColumns
   * writes widths and visibility back into these same descriptor objects.
   */
  private List columns;

  /**
   * Created lazily by rebuildView only for quote sheets and null otherwise, so code that branches
   * on isQuoteSheet checks it before use.
   */
  TreeTableView treeTable;
  /**
   * When true, onWatchListChanged ignores every notification.
   */
  private boolean updatesSuppressed = false;
  /**
   * When true, selection changes do not push the selected ticker to the linked chart window. It is
   * package visible, so other classes in this package can set it.
   */
  boolean selectionSuppressed = false;
  /**
   * Created lazily by rebuildView only for flat lists shown as a table. It stays alive while grid
   * mode is on, so it can be shown again later.
   */
  TableView table;
  /**
   * Off by default. A listener added in the constructor calls refreshSort on every change.
   */
  private BooleanProperty sortEnabled = new SimpleBooleanProperty(false);
  private BooleanProperty linkEnabled = new SimpleBooleanProperty(true);
  private BooleanProperty showGrid = new SimpleBooleanProperty(false);
  /**
   * The id of the column the enabled sort applies to. Only the column with this id gets a sort
   * type, and null means none does.
   */
  private String sortColumnId;
  private boolean sortAscending = true;
  WatchList watchList;
  /**
   * Set once by destroy so that teardown runs a single time and late change notifications are
   * ignored.
   */
  boolean destroyed = false;
  private boolean horizontalScroll = false;
  /**
   * The tickers this page is currently listening to. onWatchListChanged diffs the model's active
   * tickers against this list to decide what to subscribe and unsubscribe.
   */
  List activeTickers = new ArrayList();

  /**
   * Uses the watch list's own columns, with the grid and horizontal scrolling turned off.
   */
  public WatchListPage(WatchList watchList) {
    this(watchList, watchList.getColumns(), false, false);
  }

  public WatchListPage(WatchList watchList, List columns, boolean showGrid, boolean horizontalScroll) {
    // A null or empty list falls back to the watch list's columns. The chosen list is then edited
    // in place below rather than copied.
    if (CollectionUtil.isEmpty(columns)) columns = watchList.getColumns();

    // Add any new custom columns not already represented
    if (FeatureFlags.isCustomColumnsEnabled()) {
      // Each defined custom column is matched by id and appended as a table column if missing.
      // Example: with ids [A, B] and custom columns B and C, only C is appended.
      for (CustomColumn cc : (List<CustomColumn>)CustomColumn.getAll()) {
        boolean found = false;
        for (Column c : (List<Column>)columns) if (CollectionUtil.equal(c.getId(), cc.getId())) { found = true; break; }
        if (!found) columns.add(cc.toTableColumn());
      }
    }
    else { // Remove all custom column entries
      // A ticker for a blank instrument serves as a probe: any column whose id it has no property
      // for is dropped. The loop walks a copy so that removing entries does not disturb the
      // iteration.
      LiveTicker ticker = LiveTicker.get(new MWInstrument());
      for (Column c : new ArrayList<Column>(columns)) {
        if (!ticker.hasProperty(c.getId())) columns.remove(c);
      }
    }
    // These fields must be set before rebuildView below, which reads the columns, the watch list
    // and showGrid.
    this.columns = columns;
    this.horizontalScroll = horizontalScroll;
    this.watchList = watchList;
    this.showGrid.set(showGrid);
    // Used only in grid mode. The tiles have 5 pixel gaps and sit in a scroll pane sized to its
    // viewport's width, so they wrap into rows instead of spreading sideways.
    tilePane = new TilePane(5, 5);
    scrollPane = new ScrollPane(tilePane);
    scrollPane.setFitToWidth(true);

    activeTickers = this.watchList.getActiveTickers();
    if (!CollectionUtil.isEmpty(activeTickers)) {
      // Data services are paused while the listeners are attached, and startAll sits in finally so
      // they resume even if a registration throws.
      ServiceHome.stopAll();
      try {
        for (LiveTicker ticker : (List<LiveTicker>)activeTickers) ticker.addPropertyChangeListener(WatchListPage.this);
      }
      finally { ServiceHome.startAll(); }
    }
    rebuildView();
    WatchListDirectory.addListener(this);
    // Only flat watch lists react to the grid flag, since quote sheets always show the tree table.
    this.showGrid.addListener((o,oldV,newV) -> { if (watchList.isWatchList()) rebuildView(); });
    sortEnabled.addListener((o,oldV,newV) -> refreshSort());

    AppSettings.addConfigListener(this);
    CustomColumn.addListener(this);

    // Schedule a one time refresh
    CommonContext.putCached(new RefreshTask(this), 2000);
  }

  @Override
  public void destroy() {
    // A second call returns at once, so removing listeners and destroying tiles never runs twice.
    if (destroyed) return;
    destroyed = true;
    AppSettings.removeConfigListener(this);
    WatchListDirectory.removeListener(this);
    CustomColumn.removeListener(this);
    // Teardown runs with data services paused, and they restart in finally even if a step fails.
    ServiceHome.stopAll();
    try {
      // Each buy/sell tile is destroyed before the pane is emptied, the same order rebuildView
      // uses when it replaces tiles.
      for (Node node : tilePane.getChildren()) { if (node instanceof BuySellControl) ((BuySellControl)node).destroy(); }
      tilePane.getChildren().clear();
      for (LiveTicker ticker : (List<LiveTicker>)activeTickers) {
        ticker.unsubscribeCustomProperties(this);
      }

      // Each ticker loses this page as a listener, and every column factory detaches from it, so
      // no cell keeps a binding to a ticker after teardown.
      for (LiveTicker ticker : (List<LiveTicker>)activeTickers) {
        ticker.removePropertyChangeListener(this);
        for (Column column : (List<Column>)columns) {
          column.getColumnFactory().detach(ticker);
        }
      }

      // The views are emptied but kept as objects. Their fields are not reset to null.
      if (table != null) {
        table.getItems().clear();
        table.getColumns().clear();
      }

      if (treeTable != null) {
        treeTable.setRoot(null);
        treeTable.getColumns().clear();
      }
    }
    finally { ServiceHome.startAll(); }
  }

  @Override
  public RowFormat getFormat(TableRow row) {
    Object item = row.getItem();
    if (item instanceof Ticker) return watchList.getFormat((Ticker)item);
    return null;
  }

  @Override
  public RowFormat getFormat(TreeTableRow row) {
    Object item = row.getItem();
    if (item instanceof Ticker) return watchList.getFormat((Ticker)item);
    return null;
  }

  /** A row shows the background of its ticker's format, or its own without one. */
  private static String styleOf(RowFormat format) {
    return format == null ? "" : format.getStyle();
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {}

  @Override
  public void onWatchListChanged(WatchList watchList) {
    if (updatesSuppressed) return;
    // Only notifications for this page's own list count, and none are handled after destroy.
    if (watchList != this.watchList || destroyed) return;
    // Check the list of tickers to see if anything needs to be subscribed/unsubscribed
    List newList = watchList.getActiveTickers();
    // Old and new ticker lists are diffed both ways. Example: old [A, B] and new [B, C] give added
    // [C] and removed [A]. The field is replaced before the subscription work so it already
    // matches the model.
    List added = (List)newList.stream().filter(ticker -> !activeTickers.contains(ticker)).collect(Collectors.toList());
    List removed = (List)activeTickers.stream().filter(ticker -> !newList.contains(ticker)).collect(Collectors.toList());
    activeTickers = newList;
    // If nothing has changed we don't need to disconnect and reconnect the data stream
    if (CollectionUtil.isEmpty(added) && CollectionUtil.isEmpty(removed)) {
      Platform.runLater(() -> rebuildView());
      return;
    }

    ServiceHome.stopAll();
    try {
      // New tickers are subscribed only to the ids of visible custom columns, taken from the
      // current column list.
      List subColumns = getSubscribedColumnIds();
      for (LiveTicker ticker : (List<LiveTicker>)added) {
        if (ticker == null) continue;
        ticker.addPropertyChangeListener(this);
        for (String col : (List<String>)subColumns) ticker.subscribeCustomProperty(col, this);
      }

      // Removed tickers lose the listener, every column factory binding and each visible custom
      // property subscription, mirroring what was set up when they were added.
      for (LiveTicker ticker : (List<LiveTicker>)removed) {
        if (ticker == null) continue;
        ticker.removePropertyChangeListener(this);
        for (Column column : (List<Column>)columns) column.getColumnFactory().detach(ticker);
        for (String col : (List<String>)subColumns) ticker.unsubscribeCustomProperty(col, this);
      }
      // The rebuild is requested inside the try, before startAll runs in finally.
      UIUtil.runAndWait(() -> rebuildView());
    }
    finally { ServiceHome.startAll(); }
  }

  @Override
  public void onConfigChanged(Enums.ConfigOption option) {
    // Quote sheets have no tiles. Only the BUY_SELL option makes each tile reread its settings.
    if (watchList.isQuoteSheet()) return;
    if (option == Enums.ConfigOption.BUY_SELL) {
      for (Node node : tilePane.getChildren()) { if (node instanceof BuySellControl) ((BuySellControl)node).refreshFromSettings(); }
    }
  }

  public void saveWatchList() {
    // Exceptions from the directory update are printed and not rethrown to the caller.
    try { WatchListDirectory.update(watchList); } catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Before the matching view exists, the stored list is returned as is, hidden entries included.
   * Otherwise the JavaFX columns are read in their current display order, visible ones are kept,
   * and each descriptor gets its visible flag and width, cut to an int (87.6 becomes 87), so user
   * reordering and resizing are captured.
   */
  public List getVisibleColumns() {
    if (watchList.isQuoteSheet()) {
      if (treeTable == null) return columns;
      List cols = new ArrayList();
      for (TreeTableColumn col : (List<TreeTableColumn>)treeTable.getColumns()) {
        if (col.isVisible()){
          Column c = (Column)col.getUserData();
          c.setVisible(true);
          c.setWidth((int)col.getWidth());
          cols.add(c);
        }
      }
      return cols;
    }
    else {
      if (table == null) return columns;
      List cols = new ArrayList();
      // The loop walks a copy of the table's column list.
      for (TableColumn col : new ArrayList<TableColumn>(table.getColumns())) {
        if (col.isVisible()){
          Column c = (Column)col.getUserData();
          c.setVisible(true);
          c.setWidth((int)col.getWidth());
          cols.add(c);
        }
      }
      return cols;
    }
  }

  /**
   * Matches by id through hasId. Two distinct descriptors with the same id count as present.
   */
  private boolean containsColumn(Column col, List existing) {
    for (Column c :(List<Column>)existing) {
      if (c.hasId(col.getId())) return true;
    }
    return false;
  }

  /**
   * Builds JavaFX columns for the view of the matching kind, keeps the selection, and then adjusts
   * custom property subscriptions against the previous list. A caller's list is copied before
   * anything is added.
   */
  public void setColumns(List newColumns) {
    List cols = new ArrayList(newColumns);

    // Make sure all "builder" columns are at least in the list and marked as hidden
    boolean allVisible = true;
    // Builder columns are added only when every entry is visible, including an empty list.
    // Example: [Last, Bid] both visible, with service columns [Bid, Volume], gets a hidden copy of
    // Volume appended. One hidden entry means the list is taken as complete.
    for (Column c : (List<Column>)cols) {
      if (!c.isVisible()) { allVisible = false; break; }
    }
    if (allVisible) {
      List all = ServiceHome.getCustomTableColumns();
      List newCols = new ArrayList();
      for (Column c : (List<Column>)all) {
        if (!containsColumn(c, cols)) {
          c = c.copy();
          c.setVisible(false);
          newCols.add(c);
        }
      }
      cols.addAll(newCols);
    }

    // If the view for this list kind does not exist yet, neither branch runs, and only the
    // descriptor list and the subscriptions change.
    if (watchList.isQuoteSheet() && treeTable != null) {
      List tcols = new ArrayList();
      List sortCols = new ArrayList();
      for (Column col : (List<Column>)cols) {
        TreeTableColumn tcol = col.getColumnFactory().createTreeColumn(this);
        // With sort enabled, every column is sortable, but only the one whose id equals
        // sortColumnId gets a sort type and joins the sort order. The others get a null sort type.
        if (isSortEnabled()) {
          tcol.setSortable(true);
          if (CollectionUtil.equal(sortColumnId, col.getId())) {
            tcol.setSortType(sortAscending ? TreeTableColumn.SortType.ASCENDING : TreeTableColumn.SortType.DESCENDING);
            sortCols.add(tcol);
          } else tcol.setSortType(null);
        }
        else tcol.setSortable(false);
        tcol.setUserData(col);
        // Each column reports visibility toggles, such as those from the table menu button, to
        // setColumnVisible, which updates the descriptor and the subscriptions.
        tcol.visibleProperty().addListener((o,ov,nv) -> setColumnVisible(tcol, (boolean)nv));
        tcols.add(tcol);
      }

      // The selection is copied before the columns are replaced, then restored by value. The sort
      // order is set after setAll so that it names the new columns.
      List selectedItems = new ArrayList(treeTable.getSelectionModel().getSelectedItems());
      treeTable.getSortOrder().clear();
      treeTable.getColumns().setAll(tcols);

      selectTreeItems(selectedItems);
      if (!CollectionUtil.isEmpty(sortCols)) treeTable.getSortOrder().setAll(sortCols);
    }
    else if (!watchList.isQuoteSheet() && table != null) {
      List tcols = new ArrayList();
      for (Column col : (List<Column>)cols) {
        TableColumn tcol = col.getColumnFactory().createTableColumn(this);
        tcol.setUserData(col);
        tcol.visibleProperty().addListener((o,ov,nv) -> setColumnVisible(tcol, (boolean)nv));
        tcols.add(tcol);
      }
      // The selection is copied because getSelectedTickers returns the live selection list. Sort
      // types are not set in this branch; refreshSort applies them.
      List selectedItems = new ArrayList(getSelectedTickers());

      table.getColumns().setAll(tcols);
      selectTickers(selectedItems);
    }

    // Find any columns that are going from visible->not visible and unsubscribe them
    // and subscribe all visible custom columns
    List unsubscribe = new ArrayList();
    List subscribe = new ArrayList();
    for (Column col : (List<Column>)cols) {
      if (!col.isCustom()) continue;
      if (col.isVisible()) subscribe.add(col.getId());
      for (Column c : (List<Column>)columns) {
        if (CollectionUtil.equal(c.getId(), col.getId())) {
          if (c.isVisible() != col.isVisible() && !col.isVisible()) unsubscribe.add(col.getId());
          break;
        }
      }
    }

    // Replaced before the subscription calls, so later reads such as getSubscribedColumnIds see
    // the new layout.
    columns = cols;
    if (!CollectionUtil.isEmpty(watchList.getActiveTickers())) {
      for (String col : (List<String>)subscribe) {
        for (LiveTicker ticker : (List<LiveTicker>)watchList.getActiveTickers()) ticker.subscribeCustomProperty(col, this);
      }
      for (String col : (List<String>)unsubscribe) {
        for (LiveTicker ticker : (List<LiveTicker>)watchList.getActiveTickers()) ticker.unsubscribeCustomProperty(col, this);
      }
    }
  }

  public WatchList getWatchList() { return watchList; }

  public boolean isShowGrid() { return showGrid.get(); }
  public void setShowGrid(boolean show) { showGrid.set(show); }
  public BooleanProperty showGridProperty() { return showGrid; }

  public boolean isLinkEnabled() { return linkEnabled.get(); }
  public void setLinkEnabled(boolean flag) { linkEnabled.set(flag); }
  public BooleanProperty linkEnabledProperty() { return linkEnabled; }

  public boolean isHorizontalScroll() { return horizontalScroll; }
  public void setHorizontalScroll(boolean flag) { horizontalScroll = flag; }

  public BooleanProperty sortEnabledProperty() { return sortEnabled; }
  public boolean isSortEnabled() { return sortEnabled.get(); }
  public void setSortEnabled(boolean flag) { sortEnabled.set(flag); }
  public void setSort(boolean enabled, String columnId, boolean ascending) {
    // The literal text "null" is mapped to no sort column.
    if (CollectionUtil.equal(columnId, "null")) columnId = null;
    // Setting enabled first can fire the listener, which runs refreshSort with the old column id.
    // The explicit refreshSort below then applies the new id and direction.
    sortEnabled.set(enabled);
    sortColumnId = columnId;
    sortAscending = ascending;
    refreshSort();
  }
  public String getSortColumnId() { return sortColumnId; }
  public boolean isSortAscending() { return sortAscending; }

  /**
   * With sort disabled, every column becomes unsortable and refreshContent refills the rows in
   * model order. With it enabled, every column is sortable and the column matching sortColumnId
   * gets the stored direction.
   */
  private void refreshSort() {
    if (watchList.isQuoteSheet()) {
      if (treeTable == null) return;
      if (!isSortEnabled()) {
        treeTable.getColumns().stream().forEach(col -> { ((TreeTableColumn)col).setSortable(false); });
        refreshContent();
        return;
      }

      List visible = new ArrayList();
      for (TreeTableColumn col : (List<TreeTableColumn>)treeTable.getColumns()) {
        col.setSortable(true);
        Column c = (Column)col.getUserData();
        if (CollectionUtil.equal(sortColumnId, c.getId())) {
          col.setSortType(sortAscending ? TreeTableColumn.SortType.ASCENDING : TreeTableColumn.SortType.DESCENDING);
          visible.add(col);
        }
        else col.setSortType(null);
      }
      // The sort order becomes the matching column, or empty when no id matches.
      treeTable.getSortOrder().setAll(visible);
    }
    else {
      if (table == null) return;
      if (!isSortEnabled()) {
        table.getColumns().stream().forEach(col -> { ((TableColumn)col).setSortable(false); });
        refreshContent();
        return;
      }
      for (TableColumn col : (List<TableColumn>)table.getColumns()) {
        col.setSortable(true);
        Column c = (Column)col.getUserData();
        if (CollectionUtil.equal(sortColumnId, c.getId())) {
          // The sort order is set before the sort type, so sorting starts from this column.
          table.getSortOrder().setAll(col);
          col.setSortType(sortAscending ? TableColumn.SortType.ASCENDING : TableColumn.SortType.DESCENDING);
        } else col.setSortType(null);
      }
    }
  }

  private void linkSelectedTicker() {
    if (selectionSuppressed) return;
    linkTickerToChart(getFirstSelectedTicker());
  }

  /**
   * Acts only when the page is in a LinkedWindow and a ticker is given. A chart link set on the
   * selected ticker's group wins and applies even when linking is off. Otherwise, with linking on,
   * the window's instrument is replaced only if it is a different object.
   */
  private void linkTickerToChart(LiveTicker ticker) {
    if (!(getWindow() instanceof LinkedWindow) || ticker == null) return;

    GroupInfo group = getSelectedGroupInfo();
    if (group != null && group.getLink() != null) {
      Enums.ChartLink link = group.getLink();
      BarSizeUtil.applyLink(link, ticker.getInstrument(), null);
      return;
    }
    if (!isLinkEnabled()) return;

    LinkedWindow win = (LinkedWindow)getWindow();
    if (win != null && win.getInstrument2() != ticker.getInstrument()) {
      win.setInstrument(ticker.getInstrument());
      // Return focus to this table after a short delay
      UIUtil.runLaterDelayed(() -> {
        // check if removed
        if (getScene() == null) return;
        if (watchList.isQuoteSheet()) treeTable.requestFocus();
        else table.requestFocus();
      }, 500);
    }
  }


  @SuppressWarnings("unchecked")
  private void rebuildView() {
    if (watchList.isQuoteSheet()) {
      if (treeTable == null) {
        treeTable = new TreeTableView();
        treeTable.setShowRoot(false);
        treeTable.setTableMenuButtonVisible(true);
        treeTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Do not select on right click
        treeTable.addEventFilter(MouseEvent.MOUSE_PRESSED, (e) -> {
          if (e.isSecondaryButtonDown()) e.consume();
        });
        treeTable.setOnContextMenuRequested(e -> showContextMenu(e));
        // Clicking the ticker that is already first selected links it again, since an unchanged
        // selection fires no listener. Otherwise a click on a column flips sorting: when sort is
        // on but the user has emptied the sort order, sort is turned off; when sort is off, it is
        // turned on for that column, ascending.
        treeTable.setOnMouseClicked(e -> {
          if (!UIUtil.isPopupClick(e)) {
            Object obj = UIUtil.getRowItemAt(e);
            if (obj != null && obj == getFirstSelectedTicker()) {
              linkTickerToChart((LiveTicker)obj);
              return;
            }
          }
          TreeTableColumn column = UIUtil.getTreeColumnAt(treeTable, e);
          if (column != null) {
            if (isSortEnabled() && CollectionUtil.isEmpty(treeTable.getSortOrder())) setSortEnabled(false);
            else if (!isSortEnabled()) setSort(true, ((Column)column.getUserData()).getId(), true);
          }
        });

        treeTable.getSelectionModel().selectedItemProperty().addListener((o,ov,nv) -> linkSelectedTicker());

        // Called after treeTable is assigned, because setColumns only builds tree columns once the
        // tree table exists.
        setColumns(columns);
        new TreeRowDragHandler((before, after) -> {
          // When a drop moves rows between pages, the source page saves first, then this page, so
          // both lists are updated from their views.
          if (before != after) findWatchListPane((Node)before).saveTickers();
          saveTickers();
        }, view -> {
          TreeTableRow<LiveTicker> trow = new TreeTableRow();
          trow.getStyleClass().add("watchlist");
          // an invalidation listener: a change listener of this row's type would cast a group row's item to a ticker
          trow.itemProperty().addListener(o -> trow.setStyle(styleOf(getFormat(trow))));
          trow.treeItemProperty().addListener((o,ov,nv) -> {
            // Here o is the row's tree item property, so o.getValue() is the TreeItem itself. A
            // non-leaf item is a group row, which includes empty groups because they hold a
            // placeholder child. The class is removed before it is added so that reused rows do
            // not collect duplicates.
            boolean groupRow = o != null && o.getValue() != null && !o.getValue().isLeaf();
            trow.pseudoClassStateChanged(groupRowPseudoClass, groupRow);
            trow.getStyleClass().remove("group-label");
            if (groupRow) trow.getStyleClass().add("group-label");
          });
          return trow;
        }).install(treeTable);

        treeTable.setOnKeyPressed(new QuoteSheetKeyHandler(this));
      }

      refreshContent();
      setCenter(treeTable);
    }
    else {
      // Old tiles are destroyed before new ones are made, one per ticker in list order.
      for (Node node : tilePane.getChildren()) { if (node instanceof BuySellControl) ((BuySellControl)node).destroy(); }
      tilePane.getChildren().clear();
      if (showGrid.get()) {
        for (LiveTicker ticker : (List<LiveTicker>)watchList.getTickers()) {
          tilePane.getChildren().add(new BuySellControl(ticker, true, watchList));
        }

        // On switching to grid mode, the table's selection is stashed in its user data and its
        // rows are cleared. refreshContent restores that stash when the table is shown again.
        if (table != null && !table.getItems().isEmpty()) {
          table.setUserData(new ArrayList(getSelectedTickers()));
          table.getItems().clear();
        }
        setCenter(scrollPane);
      }
      else {
        if (table == null) {
          table = new TableView();
          table.setTableMenuButtonVisible(true);
          table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
          // Do not select on right click
          table.addEventFilter(MouseEvent.MOUSE_PRESSED, (e) -> {
            if (e.isSecondaryButtonDown()) e.consume();
          });
          // Same wiring as the tree table: selection links to the chart, and right clicks do not
          // select.
          table.getSelectionModel().selectedItemProperty().addListener((o,ov,nv) -> linkSelectedTicker());
          table.setOnContextMenuRequested(e -> showContextMenu(e));
          table.setOnMouseClicked(e -> {
            if (!UIUtil.isPopupClick(e)) {
              LiveTicker ticker = (LiveTicker)UIUtil.getRowItemAt(e);
              if (ticker != null && ticker == getFirstSelectedTicker()) {
                linkTickerToChart(ticker);
                return;
              }
            }
            TableColumn column = UIUtil.getColumnAt(table, e);
            if (column != null) {
              if (isSortEnabled() && CollectionUtil.isEmpty(table.getSortOrder())) setSortEnabled(false);
              else if (!isSortEnabled()) setSort(true, ((Column)column.getUserData()).getId(), true);
            }
          });

          // Called once the table exists, so setColumns takes its table branch.
          setColumns(columns);
          // The drag handler is subclassed so each row it creates restyles itself from the
          // ticker's format whenever the row is reused for another item.
          TableRowDragHandler dh = new TableRowDragHandler((before, after) -> {
            if (before != after) findWatchListPane((Node)before).saveTickers();
            saveTickers();
          }) {
            @Override
            public TableRow createRow(TableView view) {
              TableRow row = super.createRow(view);
              row.itemProperty().addListener((o,ov,nv) -> row.setStyle(styleOf(getFormat(row))));
              return row;
            }
          };
          dh.setStyleClass("watchlist");
          dh.install(table);

          table.setOnKeyPressed(new TableKeyHandler(this));
        }
        refreshContent();
        setCenter(table);
      }
    }
  }

  public String toString() {
    return watchList.getName();
  }

  @Override
  public String serialize() {
    // The column layout of the active view is written under the key "table", together with the
    // name and the three flags.
    String active = "";

    if (getWatchList().isQuoteSheet()) active = formatTreeTableView("table", treeTable);
    else active = formatTableColumns("table", table, columns);

    return toJson(
        writeString("name", getWatchList().getName()),
        writeBoolean("link", isLinkEnabled()),
        writeBoolean("hscroll", isHorizontalScroll()),
        writeBoolean("showGrid", isShowGrid()),
        active
    );
  }

  @SuppressWarnings("unchecked")
  private void refreshContent() {
    if (watchList.isQuoteSheet()) {
      // Loop over top level groups and build a tree of instruments
      ArrayList selectedItems = new ArrayList(treeTable.getSelectionModel().getSelectedItems());
      Map expandInfo = new HashMap();
      if (treeTable.getRoot() != null) {
        for (TreeItem item : (List<TreeItem>)treeTable.getRoot().getChildren()) {
          expandInfo.put( ((GroupInfo)item.getValue()).getName(), item.isExpanded());
        }
      }

      TreeItem root = new TreeItem("Root");
      for (GroupInfo group : (List<GroupInfo>)watchList.getGroups()) {
        TreeItem item = new TreeItem(group);
        // An empty group gets a null placeholder child and is collapsed. The placeholder makes the
        // group item a non-leaf, so it still renders and styles as a group row.
        if (CollectionUtil.isEmpty(group.getTickers())) {
          item.getChildren().add(new TreeItem(null)); // Placeholder for empty row
          item.setExpanded(false);
        }
        else {
          for (LiveTicker ticker : (List<LiveTicker>)group.getTickers()) {
            item.getChildren().add(new TreeItem(ticker));
          }
          // A group not seen before (null entry) is expanded. Example: "Tech", collapsed earlier,
          // stays collapsed, while a new group "Energy" opens.
          Boolean exp = (Boolean)expandInfo.get(group.getName());
          item.setExpanded(exp == null || exp);
        }
        root.getChildren().add(item);
      }

      treeTable.setRoot(root);
      // The selection is restored by matching group and ticker values in the new tree, then the
      // current sort order is applied again.
      selectTreeItems(selectedItems);
      UIUtil.sortTable(treeTable);
    }
    else {
      List selections = new ArrayList(getSelectedTickers());
      // A selection stashed when grid mode started takes priority over the current, cleared
      // selection, and the stash is removed once it has been used.
      if (table.getUserData() != null) selections = (List)table.getUserData();
      table.getItems().setAll(watchList.getTickers());
      UIUtil.sortTable(table);
      this.selectTickers(selections);
      table.setUserData(null);
    }
  }

  /**
   * Each item is selected by value, without clearing the selection first, so earlier selections
   * remain.
   */
  private void selectTickers(List items) {
    if (CollectionUtil.isEmpty(items)) return;
    for (LiveTicker item : (List<LiveTicker>)items) {
      table.getSelectionModel().select(item);
    }
  }

  /**
   * Group rows (non-leaf) are skipped. For each old ticker item, its group is found in the new
   * root by value, then the ticker within that group. The search stops after the first matching
   * group whether or not the ticker was found there. The old parent is still reachable because the
   * old items keep their links.
   */
  private void selectTreeItems(List items) {
    if (CollectionUtil.isEmpty(items)) return;
    for (TreeItem item : (List<TreeItem>)items) {
      if (item == null || !item.isLeaf()) continue;
      Object group = ((TreeItem)item.getParent()).getValue();
      root:
      for (TreeItem child : (List<TreeItem>)treeTable.getRoot().getChildren()) {
        if (!CollectionUtil.equal(child.getValue(), group)) continue;
        for (TreeItem child2 : (List<TreeItem>)child.getChildren()) {
          if (CollectionUtil.equal(child2.getValue(), item.getValue())) {
            treeTable.getSelectionModel().select(child2);
            break root;
          }
        }
        break root;
      }
    }
  }

  @SuppressWarnings("unchecked")
  /** Update the watch list with the tickers currently shown in the view */
  private void saveTickers() {
    if (watchList.isQuoteSheet()) {
      for (TreeItem item : (List<TreeItem>)treeTable.getRoot().getChildren()) {
        if (!(item instanceof TreeItem)) continue;
        GroupInfo group = (GroupInfo)((TreeItem)item).getValue();
        List tickers = new ArrayList();
        for (TreeItem child: (List<TreeItem>)item.getChildren()) {
          // Values are cast as they are read. The null placeholder of an empty group is skipped.
          if (child.getValue() == null) continue;
          tickers.add( (LiveTicker)child.getValue() );
        }
        group.setTickers(tickers);
      }

      WatchListDirectory.updateInline(watchList);
    }
    else {
      ArrayList tickers = new ArrayList(table.getItems());
      watchList.setTickers(tickers);
      WatchListDirectory.updateInline(watchList);
    }
  }

  @SuppressWarnings("unchecked")
  private void showContextMenu(ContextMenuEvent e) {
    LiveTicker ticker = null;
    boolean rowSelected = false;
    boolean multiSelected = false;
    if (watchList.isQuoteSheet()) {
      TreeTableRow row = (TreeTableRow)UIUtil.findAncestor(e.getTarget(), TreeTableRow.class);
      if (row == null || row.getTreeItem() == null) return;
      Object item = row.getTreeItem().getValue();
      if (item == null) return;
      if (item instanceof LiveTicker) {
        ticker = (LiveTicker)item;
      }
      else if (item instanceof GroupInfo) {
        e.consume();
        GroupInfo group = (GroupInfo)item;
        ContextMenu menu = new ContextMenu();
        LinkedWindow win = (LinkedWindow)getScene().getWindow();
        List<GroupInfo> groups = watchList.getGroups();

        addMenuItem(menu, "SEARCH_ADD_INSTRUMENT", Icon.SEARCH_ADD, evt -> GlobalActions.searchAndAddTickers(this, group.getName()));
        addMenuItem(menu, "NEW_GROUP", Icon.NEW_DOCUMENT, evt -> {
          NewGroupDialog dialog = new NewGroupDialog(watchList);
          dialog.showAndWait();
          if (!dialog.isCancelled() && !CollectionUtil.isBlank(dialog.getName())) {
            watchList.addGroup(new GroupInfo(dialog.getName(), new ArrayList()));
            WatchListDirectory.update(watchList);
          }
        });
        addMenuItem(menu, "LBL_RENAME_GROUP", evt -> new GroupRenameDialog(watchList, group).show());
        addMenuItem(menu, "LBL_REMOVE_GROUP", Icon.DELETE, evt -> {
          groups.remove(group);
          WatchListDirectory.update(watchList);
        });
        // Move up and down are offered only when the group is not already first or last, compared
        // by identity.
        if (group != groups.get(0)) addMenuItem(menu, "LBL_MOVE_UP", Icon.ARROW_UP, evt -> { CollectionUtil.moveUp(groups, group); WatchListDirectory.update(watchList); });
        if (group != groups.get(groups.size() - 1)) addMenuItem(menu, "LBL_MOVE_DOWN", Icon.ARROW_DOWN, evt -> { CollectionUtil.moveDown(groups, group); WatchListDirectory.update(watchList); });

        if (FeatureFlags.isChartLinkEnabled()) {
          Menu linkMenu = new Menu(formatMessage("LBL_CHART_LINK"));
          menu.getItems().add(linkMenu);
          // UNLINK shows as checked when the group has no link. LINK_ALL is never offered for a
          // group.
          addMenuItem(linkMenu, "UNLINK", group.getLink() == null, evt -> setGroupLink(group, null));
          for (Enums.ChartLink link : Enums.ChartLink.availableLinks()) {
            if (link == Enums.ChartLink.LINK_ALL) continue;
            boolean selected = group.getLink() == link;
            addCheckMenuItem(linkMenu, link.toString(), link.getFXIcon(), selected, evt -> setGroupLink(group, link));
          }
        }

        menu.show(win, e.getScreenX(), e.getScreenY());
        return;
      }
      // These two flags later decide whether the move entries and the trade tickets appear.
      rowSelected = row.isSelected();
      multiSelected = treeTable != null && treeTable.getSelectionModel().getSelectedItems().size() > 1;
    }
    else {
      TableRow row = (TableRow)UIUtil.findAncestor(e.getTarget(), TableRow.class);
      if (row == null) return;
      ticker = (LiveTicker)row.getItem();
      rowSelected = row.isSelected();
      multiSelected = getSelectedTickers().size() > 1;
    }
    if (ticker == null) return;

    e.consume();
    ContextMenu menu = new ContextMenu();
    LinkedWindow win = (LinkedWindow)getScene().getWindow();
    MWInstrument instrument = ticker.getInstrument();
    boolean separatorAdded = false;

    // Column specific actions
    if (FeatureFlags.isCustomColumnsEnabled()) {
      // If the pointer is over a custom column, edit and manage entries come first with a
      // separator. separatorAdded then stops the manage entry from appearing a second time below.
      Column column = null;
      if (table != null) {
        TableColumn col = UIUtil.getCellColumnAt(e);
        if (col != null) column = (Column)col.getUserData();
      }
      else if (treeTable != null) {
        TreeTableColumn col = UIUtil.getTreeColumnAt(treeTable, e);
        if (col != null) column = (Column)col.getUserData();
      }
      if (column != null && column.isCustom()) {
        CustomColumn cc = CustomColumn.findById(column.getId());
        if (cc != null) {
          addMenuItem(menu, formatMessage("EDIT_CUSTOM_COLUMN", cc.getName()), evt -> new CustomColumnDialog(cc).show());
          addMenuItem(menu, Enums.Action.MANAGE_CUSTOM_COLUMNS, evt -> new ColumnManagerDialog().show());
          menu.getItems().add(new SeparatorMenuItem());
          separatorAdded = true;
        }
      }
    }

    if (win instanceof DockableWindow) addMenuItem(menu, "LOAD_CHART", Icon.CHART, evt -> ((DockableWindow)win).loadInstrument(instrument));
    addMenuItem(menu, "OPEN_CHART", Icon.POPOUT, evt -> GlobalActions.openPrimaryChart(instrument));
    if (FeatureFlags.isFeatureEnabled(Enums.Feature.DOM)) addMenuItem(menu, "OPEN_DOM", Icon.DOM, evt -> GlobalActions.showInstrumentDetails(instrument));
    addMenuItem(menu, "EDIT_INSTRUMENT", Icon.PENCIL, evt -> GlobalActions.showInstrumentChart(instrument));

    if (FeatureFlags.isCustomColumnsEnabled() && !separatorAdded) {
      addMenuItem(menu, Enums.Action.MANAGE_CUSTOM_COLUMNS, evt -> new ColumnManagerDialog().show());
    }

    if (FeatureFlags.isFeatureEnabled(Enums.Feature.DATA_EXPORT)) {
      addMenuItem(menu, Enums.Action.IMPORT_DATA, evt -> new BulkImportDataDialog(instrument).show());
      addMenuItem(menu, Enums.Action.IMPORT_TICK_DATA, evt -> new TickDataImportDialog(instrument).show());
      addMenuItem(menu, Enums.Action.EXPORT_DATA, evt -> new ExportDialog(instrument).show());
    }

    if (FeatureFlags.isChartLinkEnabled()) {
      List<Enums.ChartLink> links = ChartHost.getChartLinks();
      for (Enums.ChartLink link : links) {
        addMenuItem(menu, link.toString(), link.getFXIcon(), evt -> BarSizeUtil.applyLink(link, instrument, null));
      }
    }

    // Final copies are needed because the lambdas cannot capture ticker, which is reassigned
    // above.
    final LiveTicker finalTicker = ticker;
    menu.getItems().add(new SeparatorMenuItem());
    addMenuItem(menu, "LBL_FORMAT", evt -> {
      TickerFormatDialog dialog = new TickerFormatDialog(finalTicker, this);
      dialog.showAndWait();
      // Notifies all properties after the dialog closes so the cells pick up any format change,
      // and makes the rows again so they take its colours.
      finalTicker.notifyAllProperties();
      if (table != null) table.refresh();
      if (treeTable != null) treeTable.refresh();
    });
    // Moving is offered only on a selected row and with sorting off, because under a sort the
    // display order does not follow list order.
    if (rowSelected && !isSortEnabled()) {
      addMenuItem(menu, "LBL_MOVE_UP", Icon.ARROW_UP, evt -> moveTickersUp());
      addMenuItem(menu, "LBL_MOVE_DOWN", Icon.ARROW_DOWN, evt -> moveTickersDown());
    }
    addMenuItem(menu, "LBL_REMOVE_TICKERS", Icon.DELETE, evt -> {
      // The row is found again from the event target when the item is chosen. An unselected row
      // removes only its own ticker, and a selected row removes every selected ticker. Example:
      // with A and B selected, right-clicking an unselected C removes only C.
      if (watchList.isQuoteSheet()) {
        TreeTableRow row = (TreeTableRow)UIUtil.findAncestor(e.getTarget(), TreeTableRow.class);
        if (row == null || !row.getTreeItem().isLeaf()) return;
        if (!row.isSelected()) {
          GroupInfo group = (GroupInfo)((TreeItem)row.getTreeItem().getParent()).getValue();
          if (group != null) group.getTickers().remove(row.getTreeItem().getValue());
        }
        else {
          for (TreeItem item : (List<TreeItem>)treeTable.getSelectionModel().getSelectedItems()) {
            // Selected group rows are not tickers
            if (!item.isLeaf()) continue;
            GroupInfo group = (GroupInfo)item.getParent().getValue();
            if (group != null) group.getTickers().remove(item.getValue());
          }
        }
      }
      else {
        TableRow row = (TableRow)UIUtil.findAncestor(e.getTarget(), TableRow.class);
        if (row == null) return;
        if (!row.isSelected()) watchList.removeTicker((LiveTicker)row.getItem());
        else watchList.removeTickers(getSelectedTickers());
      }
      WatchListDirectory.update(watchList);
    });

    // Buy and sell tickets appear only for a tradable instrument and a single selection.
    if (ServiceHome.isInstrumentTradable(ticker.getInstrument()) && !multiSelected) {
      final LiveTicker buySellTicker = ticker;
      menu.getItems().add(new SeparatorMenuItem());
      addMenuItem(menu, "BUY_TICKET", evt -> OrderHelper.openNewOrderDialog(buySellTicker, Enums.OrderAction.BUY, null));
      addMenuItem(menu, "SELL_TICKET", evt -> OrderHelper.openNewOrderDialog(buySellTicker, Enums.OrderAction.SELL, null));
    }

    menu.show(win, e.getScreenX(), e.getScreenY());
  }

  private void setGroupLink(GroupInfo group, Enums.ChartLink link) {
    group.setLink(link);
    WatchListDirectory.update(watchList);
  }

  /**
   * Returns the group of the first selected item that resolves to one: a ticker row gives its
   * parent group and a group row gives itself. Returns null for flat lists or lists with no
   * groups, and the first group when nothing selected resolves or the tree table does not exist.
   */
  public GroupInfo getSelectedGroup() {
    // Defaults to the first group
    if (!watchList.isQuoteSheet()) return null;
    if (CollectionUtil.isEmpty(watchList.getGroups())) return null;
    GroupInfo defaultGroup = (GroupInfo)watchList.getGroups().get(0);

    if (treeTable == null) {
      return defaultGroup;
    }

    for (TreeItem item : (List<TreeItem>)treeTable.getSelectionModel().getSelectedItems()) {
      GroupInfo group = null;
      if (item.isLeaf()) group = (GroupInfo)((TreeItem)item.getParent()).getValue();
      else group = (GroupInfo)item.getValue();
      if (group != null) return group;
    }
    return defaultGroup;
  }

  /** Moves the selected tickers up in the watch list */
  @SuppressWarnings("unchecked")
  private void moveTickersUp() {
    if (watchList.isQuoteSheet()) {
      Map groups = getSelectedTickersByGroup();
      for (String name : (Set<String>)groups.keySet()) {
        List selected = (List)groups.get(name);
        List all = watchList.getGroup(name).getTickers();
        CollectionUtil.moveUp(all, selected);
      }
    }
    else {
      List tickers = watchList.getTickers();
      if (!CollectionUtil.moveUp(tickers, getSelectedTickers())) return;
      watchList.setTickers(tickers);
    }
    WatchListDirectory.update(watchList);
  }

  /** Moves the selected tickers down in the watch list */
  @SuppressWarnings("unchecked")
  private void moveTickersDown() {
    if (watchList.isQuoteSheet()) {
      Map groups = getSelectedTickersByGroup();
      for (String name : (Set<String>)groups.keySet()) {
        List selected = (List)groups.get(name);
        List all = watchList.getGroup(name).getTickers();
        CollectionUtil.moveDown(all, selected);
      }
    }
    else {
      List tickers = watchList.getTickers();
      if (!CollectionUtil.moveDown(tickers, getSelectedTickers())) return;
      watchList.setTickers(tickers);
    }
    WatchListDirectory.update(watchList);
  }

  @SuppressWarnings("unchecked")
  final List getSelectedTickers() {
    if (watchList == null) return Collections.EMPTY_LIST;
    if (watchList.isWatchList() && table != null) return table.getSelectionModel().getSelectedItems();
    if (treeTable == null) return Collections.EMPTY_LIST;

    List items = new ArrayList();
    for (TreeItem item : (List<TreeItem>)treeTable.getSelectionModel().getSelectedItems()) {
      if (item.isLeaf() && (item.getValue() instanceof LiveTicker)) items.add((LiveTicker)item.getValue());
    }
    return items;
  }

  /**
   * Returns the group of the first selected ticker row. Returns null for flat tables or when no
   * ticker row is selected.
   */
  private GroupInfo getSelectedGroupInfo() {
    if (watchList == null) return null;
    if (watchList.isWatchList() && table != null) return null;
    if (treeTable == null) return null;

    for (TreeItem item : (List<TreeItem>)treeTable.getSelectionModel().getSelectedItems()) {
      if (item.isLeaf() && (item.getValue() instanceof LiveTicker) && (item.getParent() != null && item.getParent().getValue() instanceof GroupInfo)) {
        return (GroupInfo)item.getParent().getValue();
      }
    }
    return null;
  }

  private LiveTicker getFirstSelectedTicker() {
    List list = getSelectedTickers();
    return CollectionUtil.isEmpty(list) ? null : (LiveTicker)list.get(0);
  }

  @SuppressWarnings("unchecked")
  private Map getSelectedTickersByGroup() {
    // Returns a map of <groupName, List> entries for the selected tickers in the tree table
    Map map = new HashMap();
    for (TreeItem item : (List<TreeItem>)treeTable.getSelectionModel().getSelectedItems()) {
      if (item.isLeaf() && (item.getValue() instanceof LiveTicker)) {
        GroupInfo group = (GroupInfo)item.getParent().getValue();
        if (group == null) continue;
        List tickerList = (List)map.get(group.getName());
        if (tickerList == null) {
          tickerList = new ArrayList();
          map.put(group.getName(), tickerList);
        }
        tickerList.add((LiveTicker)item.getValue());
      }
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  public void addCustomColumn(CustomColumn cc) {
    Column col = cc.toTableColumn();
    col.setVisible(false);
    columns.add(col);
    setColumns(columns);
  }

  @SuppressWarnings("unchecked")
  public void updateCustomColumn(CustomColumn cc) {
    if (watchList.isQuoteSheet()) {
      TreeTableColumn col = findTreeTableColumn(cc.getId());
      if (col != null) {
        Column c = (Column)col.getUserData();
        c.updateFrom(cc);
        col.setText(cc.getName());
      }
    }
    else {
      TableColumn col = findTableColumn(cc.getId());
      if (col != null) {
        Column c = (Column)col.getUserData();
        c.updateFrom(cc);
        col.setText(cc.getName());
      }
    }
    Column col = findColumnById(cc.getId());
    if (col != null) {
      col.updateFrom(cc);
      if (col.isVisible()) setColumns(columns);
    }
  }

  @SuppressWarnings("unchecked")
  public void removeCustomColumn(CustomColumn cc) {
    if (watchList.isQuoteSheet()) {
      TreeTableColumn col = findTreeTableColumn(cc.getId());
      if (col != null) {
        columns.remove(col.getUserData());
        treeTable.getColumns().remove(col);
      }
    }
    else {
      TableColumn col = findTableColumn(cc.getId());
      if (col != null) {
        columns.remove(col.getUserData());
        table.getColumns().remove(col);
      }
    }
    Column col = findColumnById(cc.getId());
    if (col != null) {
      columns.remove(col);
    }
  }

  @SuppressWarnings("unchecked")
  private Column findColumnById(String id) {
    if (CollectionUtil.isEmpty(columns)) return null;
    for (Column col : (List<Column>)columns) { if (CollectionUtil.equal(col.getId(), id)) return col; }
    return null;
  }

  @SuppressWarnings("unchecked")
  private TreeTableColumn findTreeTableColumn(String id) {
    if (treeTable == null) return null;
    for (TreeTableColumn col : (List<TreeTableColumn>)treeTable.getColumns()) {
      if (CollectionUtil.equal(((Column)col.getUserData()).getId(), id)) return col;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private TableColumn findTableColumn(String id) {
    if (table == null) return null;
    for (TableColumn col : new ArrayList<TableColumn>(table.getColumns())) {
      if (CollectionUtil.equal(((Column)col.getUserData()).getId(), id)) return col;
    }
    return null;
  }


  @SuppressWarnings("unchecked")
  private List getSubscribedColumnIds() {
    if (CollectionUtil.isEmpty(columns)) return Collections.EMPTY_LIST;
    List ids = new ArrayList();
    for (Column col : (List<Column>)columns) {
      if (col.isVisible() && col.isCustom()) ids.add(col.getId());
    }
    return ids;
  }

  /** Add visible custom columns to the list of subscriptions and remove columns that are no longer visible */
  @SuppressWarnings("unchecked")
  private void setColumnVisible(Object source, boolean visible) {
    Column column = null;
    // The source is the JavaFX column whose visibility changed. Its descriptor's flag is updated
    // for every kind of column, but subscriptions change only for custom ones.
    if (source instanceof TreeTableColumn) column = (Column)((TreeTableColumn)source).getUserData();
    else if (source instanceof TableColumn) column = (Column)((TableColumn)source).getUserData();
    if (column == null) return;
    column.setVisible(visible);

    if (!column.isCustom()) return;
    for (LiveTicker ticker : (List<LiveTicker>)watchList.getActiveTickers()) {
      if (visible) ticker.subscribeCustomProperty(column.getId(), this);
      else ticker.unsubscribeCustomProperty(column.getId(), this);
    }
  }

  /**
   * Returns the nearest WatchListPage ancestor of a node. The drag handlers use it to find the
   * page a dragged row came from.
   */
  static WatchListPage findWatchListPane(Node node) {
    return (WatchListPage)UIUtil.findAncestor(node, WatchListPage.class);
  }

  /**
   * These three callbacks receive each custom column deletion, update and creation and pass it to
   * the matching method, casting the item to CustomColumn.
   */
  public void deleted(Object item) { removeCustomColumn((CustomColumn)item); }
  public void updated(Object item) { updateCustomColumn((CustomColumn)item); }
  public void created(Object item) { addCustomColumn((CustomColumn)item); }

}
