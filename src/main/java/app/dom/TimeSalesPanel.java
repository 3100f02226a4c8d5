/*
 * Shows a live, newest-first list of trades for one instrument in a JavaFX table. It runs either
 * on its own with an instrument picker, or inside a chart whose instrument and ticker it follows.
 * Setting the instrument yields a ticker; the panel then listens to that ticker's ticks and replay
 * state, and reloadTicks() fetches history on a task before handing rows to the FX thread. Live
 * ticks from tick() are buffered under ticksLock and flushed to the table in one batched UI
 * update. Settings round-trip through XML, JSON and name-value pairs, and destroy() must be the
 * last call because it nulls the fields.
 */
package app.dom;

import app.columns.Column;
import app.columns.ColumnSet;
import app.columns.QuoteColumns;
import app.chart.Chart;
import app.ui.fonts.UIUtil;
import app.window.DecoratedStage;
import app.window.DialogHelper;
import app.window.InstrumentPicker;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.Enums.TimeSalesColors;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceDefinition;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.dock.PanelFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

import app.util.JsonText;
import com.melsanex.platform.common.xml.XmlUtil;
import com.melsanex.platform.databean.AggregatedTick;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.TickListener;
import com.melsanex.platform.sdk.common.Tick;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class TimeSalesPanel extends BorderPane implements DialogHelper, MWJsonUtil, TickListener {

  private InstrumentPicker instrumentPicker;
  private Spinner rowsSpinner;
  private ToolBar toolBar;
  private TableView table;
  private ColumnSet columnSet;

  /**
   * True while a reload task runs. It is guarded by reloadLock together with reloadPending, so
   * only one reload runs at a time.
   */
  private boolean refreshing = false;
  /**
   * True while a flush of buffered ticks is queued on the FX thread, so a burst of ticks costs one
   * runLater instead of one per tick.
   */
  private boolean scheduled = false;
  /**
   * Ticks received since the last flush, newest at index 0. Each flush swaps this for a fresh list
   * while holding ticksLock.
   */
  private List ticks = new ArrayList();
  /**
   * Rows already in the table that the next flush takes out, because an aggregate replaced them or
   * they fail the size filter.
   */
  private List pendingRemovals = new ArrayList();
  /**
   * The latest trade, or its aggregate, that the next tick is compared with for merging.
   * reloadTicks() resets it to the newest loaded row.
   */
  private Tick2 lastTick = null;
  private final Object ticksLock = new Object();
  private final Object reloadLock = new Object();
  private boolean reloadPending = false;

  private ObjectProperty instrument = new SimpleObjectProperty();
  private ObjectProperty ticker = new SimpleObjectProperty();
  private BooleanProperty showGrid = new SimpleBooleanProperty(AppSettings.isShowTimeSalesGrid());
  private BooleanProperty locked = new SimpleBooleanProperty(AppSettings.isLockTimeSales());
  private BooleanProperty showToolBar = new SimpleBooleanProperty(true);
  private ObjectProperty colors = new SimpleObjectProperty(AppSettings.getTimeSalesColors());
  private BooleanProperty aggregate = new SimpleBooleanProperty(AppSettings.isAggregateTimeSales());
  /**
   * Volume bounds for shown trades; a value of 0 or less means no bound on that side, as
   * passesSizeFilter() reads them.
   */
  private int minTrade = 0;
  private int maxTrade = 0;
  /**
   * Held in a field so that the very same listener instance can later be removed from a ticker's
   * replay property.
   */
  private ChangeListener replayListener = (observable, oldValue, newValue) -> reloadTicks();


  /**
   * Checked by queued UI work and by the reload task, so neither touches the nulled fields after
   * destroy().
   */
  private boolean destroyed = false;

  /**
   * Standalone panel: chart is null, so a picker is built, and setting the instrument starts the
   * listener chain that yields a ticker.
   */
  public TimeSalesPanel(MWInstrument instrument) {
    this((Chart)null);
    this.setInstrument(instrument);
  }

  public TimeSalesPanel(Chart chart) {
    this.setMinWidth(this.scale(300));
    if(chart != null) {
      this.setPrefWidth(this.scale(400));
    }

    // Spinner range is 10 to 99999 in steps of 1, starting from the saved row count. Any change of
    // value triggers a reload.
    this.rowsSpinner = this.createSpinner(AppSettings.getTimeSalesRows(), 10, 99999, 1);
    this.rowsSpinner.setMinWidth(this.scale(50));
    this.rowsSpinner.setPrefWidth(this.scale(100));
    this.rowsSpinner.valueProperty().addListener((observable, oldValue, newValue) -> {
      this.reloadTicks();
    });

    List nodes = new ArrayList();
    // Only a standalone panel gets a picker. The bidirectional binding makes a pick change this
    // panel's instrument, and setting the instrument update the picker.
    if(chart == null) {
      this.instrumentPicker = new InstrumentPicker();
      nodes.add(this.instrumentPicker);
      nodes.add(this.createSpacer(5));
      this.instrumentPicker.instrumentProperty().bindBidirectional(this.instrument);
    }

    nodes.add(this.createLabel("LBL_ROWS"));
    nodes.add(this.createSpacer(3));
    nodes.add(this.rowsSpinner);
    nodes.add(createFiller());
    nodes.add(this.createButton(Icon.REFRESH, "REFRESH_TS", (event) -> {
      this.reloadTicks();
    }));
    nodes.add(this.createToggleButton(Icon.GRID, "SHOW_TS_GRID", this.showGrid));
    nodes.add(this.createToggleButton(Icon.LOCK, Icon.UNLOCK, "LOCK_TS", this.locked));
    nodes.add(this.createButton(Icon.PREFERENCES, "TS_PREFERENCES", (event) -> {
      new TimeSalesPreferencesDialog(this).show();
    }));
    // Only an embedded panel can close itself, which it does by asking the chart to hide its time
    // and sales view.
    if(chart != null) {
      nodes.add(this.createButton(Icon.CLOSE, "CLOSE_PANEL", (event) -> {
        chart.setTimeSalesVisible(false);
      }));
    }

    this.toolBar = new ToolBar((Node[])nodes.toArray(new Node[0]));
    this.setTop(this.toolBar);
    // Starts with every quote column; refreshColumns() narrows the set once an instrument is
    // known.
    this.columnSet = new ColumnSet(QuoteColumns.ALL);
    this.table = this.createTable(false);
    this.table.setFocusTraversable(false);
    this.table.setPlaceholder(new Label());
    this.table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    this.table.setRowFactory((tableView) -> {
      TableRow row = new TableRow();
      row.getStyleClass().add("time-sales");
      return row;
    });
    // Applies the saved grid setting once; the showGrid listener below keeps the style class in
    // step afterwards.
    if(this.isShowGrid()) {
      this.table.getStyleClass().add("grid-table");
    } else {
      this.table.getStyleClass().remove("grid-table");
    }

    this.setCenter(this.table);
    // The toolbar is shown or hidden by swapping the top node, done on the FX thread because the
    // change may come from elsewhere.
    this.showToolBar.addListener((observable, oldValue, newValue) -> {
      UIUtil.runLater((Runnable)(() -> {
        this.setTop(newValue.booleanValue()?this.toolBar:null);
      }));
    });
    this.showGrid.addListener((observable, oldValue, newValue) -> {
      if(newValue.booleanValue()) {
        this.table.getStyleClass().add("grid-table");
      } else {
        this.table.getStyleClass().remove("grid-table");
      }

    });
    this.colors.addListener((observable, oldValue, newValue) -> {
      this.refreshColumns();
    });
    // On the FX thread, columns follow the new instrument. A standalone panel derives its ticker
    // from LiveTicker. An embedded panel's ticker is bound to the chart, and JavaFX throws when a
    // bound property is set, so it is left alone here.
    this.instrument.addListener((observable, oldValue, newValue) -> {
      UIUtil.runLater((Runnable)(() -> {
        if(newValue != null) {
          this.refreshColumns();
          if(chart == null) {
            this.ticker.set(LiveTicker.get((MWInstrument)newValue));
          }
        } else if(chart == null) {
          this.ticker.set(null);
        }

      }));
    });
    // Moves the tick and replay listeners from the old ticker to the new one, then reloads, so the
    // table always shows the current ticker's history. On a null ticker, the reload only clears
    // the table.
    this.ticker.addListener((observable, oldValue, newValue) -> {
      Ticker oldTicker = (Ticker)oldValue;
      Ticker newTicker = (Ticker)newValue;
      if(oldTicker != null) {
        if(oldTicker instanceof InstrumentImpl) {
          ((InstrumentImpl)oldTicker).replayProperty().removeListener(this.replayListener);
        }

        oldTicker.removeTickListener(this);
      }

      if(newTicker != null) {
        if(newTicker instanceof InstrumentImpl) {
          ((InstrumentImpl)newTicker).replayProperty().addListener(this.replayListener);
        }

        newTicker.addTickListener(this);
      }

      this.reloadTicks();
    });
    // Bound last, after the listeners above are attached, so the chart's current instrument and
    // ticker already fire them when the binding takes effect.
    if(chart != null) {
      this.instrument.bind(chart.instrumentProperty());
      this.ticker.bind(chart.tickerProperty());
    }

  }

  @Override
  public void destroy() {
    // A second call returns at once, because the fields below are already null.
    if(this.destroyed) {
      return;
    }

    this.destroyed = true;
    this.releaseNode((Node)this);
    this.instrument.unbind();
    Ticker currentTicker = (Ticker)this.ticker.get();
    // Detaches this panel from the ticker's tick and replay events, so the ticker no longer calls
    // a panel that has been destroyed.
    if(currentTicker != null) {
      if(currentTicker instanceof InstrumentImpl) {
        ((InstrumentImpl)currentTicker).replayProperty().removeListener(this.replayListener);
      }

      currentTicker.removeTickListener(this);
    }

    // Clears each column's owner, which refreshColumns() had set to this panel.
    Iterator columnIterator = this.columnSet.getColumns().iterator();

    Column column;
    while(columnIterator.hasNext()) {
      column = (Column)columnIterator.next();
      column.setOwner(null);
    }

    if(this.instrumentPicker != null) {
      this.instrument.unbindBidirectional(this.instrumentPicker.instrumentProperty());
      this.instrumentPicker.destroy();
    }

    this.colors.unbind();
    this.showGrid.unbind();
    this.aggregate.unbind();
    this.showToolBar.unbind();
    this.ticker.unbind();
    this.locked.unbind();
    this.toolBar = null;
    this.table = null;
    this.instrumentPicker = null;
    this.rowsSpinner = null;
    this.ticks = null;
    this.instrument = null;
    this.ticker = null;
    this.colors = null;
    this.showGrid = null;
    this.aggregate = null;
    this.showToolBar = null;
    this.locked = null;
    this.replayListener = null;
    this.columnSet = null;
  }

  private void refreshColumns() {
    MWInstrument currentInstrument = this.getInstrument();
    // A custom instrument gets only time, price and volume. Any other instrument gets its
    // provider's time and sales columns. With no provider, the current column set is kept as it
    // is.
    if(currentInstrument != null && currentInstrument.isCustom()) {
      this.columnSet.setColumns(CollectionUtil.toList(new Column[]{QuoteColumns.TIME, QuoteColumns.PRICE, QuoteColumns.VOLUME}));
    } else {
      ServiceDefinition session = ServiceHome.getProviderFor(currentInstrument);
      if(session != null) {
        this.columnSet.setColumns(CollectionUtil.toList(session.getTimeSalesColumns()));
      }
    }

    // Each column is given this panel as its owner before the set is applied to the table.
    Iterator columnIterator = this.columnSet.getColumns().iterator();

    while(columnIterator.hasNext()) {
      Column column = (Column)columnIterator.next();
      column.setOwner(this);
    }

    this.columnSet.applyTo(this.table);
  }

  public void loadXml(Element element) {
    // Each attribute is applied only when it is not blank, so a missing attribute keeps the
    // current value.
    String rows = element.getAttribute("rows");
    if(!CollectionUtil.isBlank(rows)) {
      this.setRows(CollectionUtil.parseInt(rows));
    }

    String showGridValue = element.getAttribute("showGrid");
    if(!CollectionUtil.isBlank(showGridValue)) {
      this.setShowGrid(CollectionUtil.parseBoolean(showGridValue).booleanValue());
    }

    String lockedValue = element.getAttribute("locked");
    if(!CollectionUtil.isBlank(lockedValue)) {
      this.setLocked(CollectionUtil.parseBoolean(lockedValue).booleanValue());
    }

    // The column list built here, when present, is applied to the table.
    List columnElements = XmlUtil.getChildElements("column", XmlUtil.getChildElement("columns", element));
    if(!CollectionUtil.isEmpty((Collection)columnElements)) {
      ColumnSet loadedColumns = new ColumnSet();
      Iterator elementIterator = columnElements.iterator();

      while(elementIterator.hasNext()) {
        Element columnElement = (Element)elementIterator.next();

        Column column;
        // Ids are matched against QuoteColumns.ALL; an unknown id is skipped, and a copy() of the
        // match is added rather than the shared instance.
        if((column = findColumnById(columnElement.getAttribute("id"))) != null) {
          loadedColumns.addColumn(column.copy());
        }
      }

      loadedColumns.applyTo(this.table);
    }

  }

  /**
   * Linear search that returns the first column whose hasId matches, or null when none does.
   */
  private static Column findColumnById(String id) {
    Column[] columns = QuoteColumns.ALL;
    int count = columns.length;

    for(int i = 0; i < count; ++i) {
      Column column = columns[i];
      if(column.hasId(id)) {
        return column;
      }
    }

    return null;
  }

  @Override
  public void fromJSON(JSONObject json) {
    // A null or empty object changes nothing. Only aggregate, minTrade and maxTrade are read with
    // explicit defaults (false, 0, 0).
    if(json != null && !json.isEmpty()) {
      this.setRows(json.getInt("rows"));
      this.setShowGrid(json.is("showGrid"));
      this.setLocked(json.is("locked"));
      this.setAggregate(json.is("aggregate", false));
      this.setMinTrade(json.getInt("minTrade", 0));
      this.setMaxTrade(json.getInt("maxTrade", 0));
      // Rebuilds the saved table from QuoteColumns' columns, applies it, and restores its layout;
      // this is skipped when nothing could be built.
      ColumnSet savedColumns = this.columnSetFromJSON(json.obj("table"), Column.columnsOf(QuoteColumns.class));
      if(savedColumns != null) {
        savedColumns.applyTo(this.table);
        savedColumns.restoreLayout(this.table);
      }

      this.setShowToolBar(json.is("showToolBar"));
      if(json.has("colors")) {
        // valueOf throws on a name that is not a TimeSalesColors constant. The catch ignores it,
        // so the current colors stay.
        try {
          this.setColors(TimeSalesColors.valueOf(json.str("colors")));
        } catch (Exception e) {
          ;
        }
      }

    }
  }

  @Override
  public List getNVPs() {
    // Writes the same keys that fromJSON() reads, with the table layout and colors written through
    // toNVP.
    return CollectionUtil.toList(new String[]{((JsonText)this).nvp("rows", this.getRows()), ((JsonText)this).nvp("showGrid", this.isShowGrid()), ((JsonText)this).nvp("aggregate", this.isAggregate()), ((JsonText)this).nvp("locked", this.isLocked()), ((JsonText)this).nvp("showToolBar", this.isShowToolBar()), this.toNVP("table", this.table), this.toNVP("colors", this.getColors()), ((JsonText)this).nvp("minTrade", this.minTrade), ((JsonText)this).nvp("maxTrade", this.maxTrade)});
  }

  public void setShowGrid(boolean value) {
    this.showGrid.set(value);
  }

  public boolean isShowGrid() {
    return this.showGrid.get();
  }

  public void setAggregate(boolean value) {
    this.aggregate.set(value);
  }

  public boolean isAggregate() {
    return this.aggregate.get();
  }

  public void setColors(TimeSalesColors value) {
    this.colors.set(value);
  }

  public TimeSalesColors getColors() {
    return (TimeSalesColors)this.colors.get();
  }

  public void setShowToolBar(boolean value) {
    this.showToolBar.set(value);
  }

  public boolean isShowToolBar() {
    return this.showToolBar.get();
  }

  public BooleanProperty showToolBarProperty() {
    return this.showToolBar;
  }

  public void setMinTrade(int minTrade) {
    this.minTrade = minTrade;
  }

  public int getMinTrade() {
    return this.minTrade;
  }

  public void setMaxTrade(int maxTrade) {
    this.maxTrade = maxTrade;
  }

  public int getMaxTrade() {
    return this.maxTrade;
  }

  public MWInstrument getInstrument() {
    return (MWInstrument)this.instrument.get();
  }

  public void setInstrument(MWInstrument value) {
    this.instrument.set(value);
  }

  public ObjectProperty instrumentProperty() {
    return this.instrument;
  }

  public int getRows() {
    return CollectionUtil.toInt(this.rowsSpinner.getValue());
  }

  /**
   * Returns early when nothing changes, then clamps to 1..99999; for example, 150000 becomes
   * 99999. Setting the spinner fires its listener, which starts a reload. The call below then
   * finds refreshing set and only marks reloadPending, so one more reload follows the first.
   */
  public void setRows(int rows) {
    if(rows == this.getRows()) {
      return;
    }

    if(rows > 99999) {
      rows = 99999;
    }

    if(rows < 1) {
      rows = 1;
    }

    this.rowsSpinner.getValueFactory().setValue(rows);
    this.reloadTicks();
  }

  public boolean isLocked() {
    return this.locked.get();
  }

  public void setLocked(boolean value) {
    this.locked.set(value);
  }

  @Override
  public void tick(Tick t) {
    // Tickers record their trades as Tick2, which carries the quote and side shown here.
    Tick2 tick = (Tick2)t;
    // A locked panel drops incoming trades without buffering them.
    if(this.isLocked()) {
      return;
    }

    // During a run of its ticker, a live trade comes after the replayed time
    Ticker current = (Ticker)this.ticker.get();
    if(current != null && current.isReplay() && tick.getTime() > replayedTime(current)) {
      return;
    }

    synchronized(this.ticksLock) {
      // With aggregation, a matching trade replaces previous: previous is queued for removal from
      // the table, dropped from the buffer, and the merged tick goes on top. For example, 100 at
      // 10.50 followed by 200 at 10.50 in the same truncated second shows a single row of 300.
      if(this.isAggregate()) {
        Tick2 previous = this.lastTick;
        if(this.isSameTrade(previous, tick)) {
          this.pendingRemovals.add(0, previous);
          this.ticks.remove(previous);
          AggregatedTick aggregated = this.aggregateTicks(previous, tick);
          this.ticks.add(0, aggregated);
          this.lastTick = aggregated;
        } else {
          // The merged tick above is added without a size check. Only when a different trade
          // arrives is previous checked and queued for removal if it fails. For example, with
          // minTrade 500, an aggregate of 300 stays shown until the next trade at another price or
          // time.
          if(this.passesSizeFilter(tick)) {
            this.ticks.add(0, tick);
          }

          // Becomes lastTick even when filtered out, so the next trade can still merge with it.
          this.lastTick = tick;

          if(previous != null && !this.passesSizeFilter(previous)) {
            this.pendingRemovals.add(0, previous);
          }
        }
      } else {
        // Without aggregation, a trade outside the size bounds is dropped before it reaches the
        // buffer.
        if(!this.passesSizeFilter(tick)) {
          return;
        }

        this.ticks.add(0, tick);
        this.lastTick = tick;
      }
    }

    // Only the first tick since the last flush posts a UI task; later ticks just join the buffer.
    if(this.scheduled) {
      return;
    }

    this.scheduled = true;
    UIUtil.runLater((Runnable)(() -> {
      try {
        if(this.destroyed) {
          return;
        }

        List added;
        List removed;
        synchronized(this.ticksLock) {
          // The buffers are taken and replaced while holding the lock, so tick() keeps adding to
          // fresh lists during the table update.
          added = this.ticks;
          removed = this.pendingRemovals;
          this.ticks = new ArrayList();
          this.pendingRemovals = new ArrayList();
          // A tick that arrives from here on is not in the taken lists, so it queues the next flush.
          this.scheduled = false;
        }

        if(!CollectionUtil.isEmpty((Collection)removed)) {
          this.table.getItems().removeAll(removed);
        }

        // New rows go to the top, then the table is trimmed to the row count. For example, with
        // 100 rows, 98 shown and 5 added gives 103, and rows 100 to 102 are removed.
        this.table.getItems().addAll(0, added);
        if(this.table.getItems().size() > this.getRows()) {
          this.table.getItems().remove(this.getRows(), this.table.getItems().size());
        }
      } finally {
        // Also cleared when the flush returns early or throws, so later ticks can schedule again.
        this.scheduled = false;
      }

    }));
  }

  // Ticks are merged only while aggregating and when price and (truncated) time match
  private boolean isSameTrade(Tick2 previous, Tick2 tick) {
    // A previous price of 0 never merges, nor does a null tick on either side.
    if(this.isAggregate() && previous != null && tick != null && previous.getPrice() != 0.0F && previous.getPrice() == tick.getPrice()) {
      return CollectionUtil.truncateTime(previous.getTime()) == CollectionUtil.truncateTime(tick.getTime());
    }

    return false;
  }

  private AggregatedTick aggregateTicks(Tick2 previous, Tick2 tick) {
    // The merged tick takes price, quotes, time, side and conditions from the later tick. Only the
    // volume is summed with previous.
    AggregatedTick aggregated = new AggregatedTick(tick.getPrice(), tick.getVolume(), tick.getBidPrice(), tick.getBidSize(), tick.getAskPrice(), tick.getAskSize(), tick.getTime());
    aggregated.setSide(tick.getSide());
    aggregated.setConditions(tick.getConditions());
    aggregated.setVolume((float)(aggregated.getVolume() + previous.getVolume()));
    return aggregated;
  }

  /** The time a run of the ticker has reached (the ticker itself keeps the live time). */
  private static long replayedTime(Ticker t) {
    // Falls back to the ticker's own last timestamp when the service has no replayed tick for it.
    Tick2 replayed = ServiceHome.getReplayedTick(t);
    return replayed != null ? replayed.getTime() : t.getLastTimestamp();
  }

  public void reloadTicks() {
    // A reload request made while one is running is queued and runs once that reload ends.
    synchronized(this.reloadLock) {
      if(this.refreshing) {
        this.reloadPending = true;
        return;
      }

      this.refreshing = true;
    }
    CommonContext.addTask(() -> {
      try {
        // The table is null after destroy(), so a queued task ends here.
        TableView currentTable = this.table;
        if(currentTable == null) {
          return;
        }

        // Cleared synchronously on the FX thread before loading, so rows of a previous ticker are
        // gone even when no new ticker is set.
        UIUtil.runAndWait((Runnable)(() -> {
          currentTable.getItems().clear();
        }));
        Ticker currentTicker = (Ticker)this.ticker.get();
        if(currentTicker == null) {
          return;
        }

        int count = this.getRows();
        int minSize = this.getMinTrade();
        int maxSize = this.getMaxTrade();
        // Aggregation and size filtering drop ticks, so load more than needed
        if(this.isAggregate() || minSize > 0 || maxSize > 0) {
          // For example, 200 rows with aggregation on requests 1000 ticks, leaving room for those
          // merged or filtered away.
          count = count * 5;
        }

        // History ends at the replayed time during a replay, otherwise at the service's current
        // time.
        List loaded = LiveTicker.get(currentTicker.getInstrument()).getTicksByCount(currentTicker.isReplay()?replayedTime(currentTicker):ServiceHome.getCurrentTime(), count, false);
        if(this.destroyed) {
          return;
        }

        if(CollectionUtil.isEmpty((Collection)loaded)) {
          this.lastTick = null;
        }

        // Adjacent ticks that are the same trade merge as they would have live. For example, three
        // ticks at one price in one truncated second become one row with their summed volume.
        if(this.isAggregate()) {
          List source = loaded;
          loaded = new ArrayList();
          Tick2 previous = null;
          Iterator sourceIterator = source.iterator();

          while(sourceIterator.hasNext()) {
            Tick2 current = (Tick2)sourceIterator.next();
            if(this.isSameTrade(previous, current)) {
              loaded.remove(previous);
              current = this.aggregateTicks(previous, current);
            }

            loaded.add(current);
            previous = current;
          }
        }

        CollectionUtil.sort(loaded);
        // Filtering runs after aggregation, so bounds apply to combined volume. It walks a copy
        // while removing from loaded.
        if(minSize > 0 || maxSize > 0) {
          List copy = new ArrayList(loaded);
          Iterator copyIterator = copy.iterator();

          while(copyIterator.hasNext()) {
            Tick2 current = (Tick2)copyIterator.next();
            if(!this.passesSizeFilter(current)) {
              loaded.remove(current);
            }
          }
        }

        if(CollectionUtil.isEmpty((Collection)loaded)) {
          return;
        }

        // Keeps the last rows entries of the sorted list; for example, 1000 loaded with 200 rows
        // keeps indices 800 to 999. The reverse below then puts that tail first.
        int rows = this.getRows();
        if(loaded.size() > rows) {
          int start = loaded.size() - rows;
          loaded = CollectionUtil.subList(loaded, start, start + rows);
        }

        Collections.reverse(loaded);
        List result = loaded;
        // Lets the next live tick merge with the newest loaded row.
        this.lastTick = (Tick2)loaded.get(0);
        UIUtil.runLater((Runnable)(() -> {
          // The trades tick() listed while the ticks loaded stay above them, but those the load holds.
          List shown = new ArrayList(currentTable.getItems());
          // Rows that tick() added after the clear, and that are newer than the newest loaded
          // tick, are kept on top. The result is then trimmed to the row count and sorted by the
          // table's sort order.
          shown.removeIf(row -> ((Tick2)row).getTime() <= ((Tick2)result.get(0)).getTime());
          shown.addAll(result);
          currentTable.getItems().setAll(shown.size() > rows ? shown.subList(0, rows) : shown);
          UIUtil.sortTable(currentTable);
        }));
      } catch (MWException e) {
        // Load errors are shown only while the panel sits in a DecoratedStage window.
        if(this.getDialogOwner() != null) {
          this.getDialogOwner().showError("TITLE_ERROR_LOAD_TICKS", e.getMessage());
        }
      } finally {
        boolean again;
        // Clears refreshing and takes the pending flag under the lock. A pending request then runs
        // one more reload, unless the panel was destroyed.
        synchronized(this.reloadLock) {
          this.refreshing = false;
          again = this.reloadPending && !this.destroyed;
          this.reloadPending = false;
        }

        if(again) {
          this.reloadTicks();
        }
      }

    });
  }

  /** The console dock's time and sales panels: made on the saved instrument and settings, saved with its layout. */
  public static DockLayoutStore createFactory() {
    return new PanelFactory() {
      @Override
      public Dockable readJson(JSONObject obj) {
        // Reads the instrument under "instr", passing it through resolveExpiredContract, then
        // applies the "settings" object. The factory name "tsFactory" links the dockable back to
        // this factory.
        TimeSalesPanel panel=new TimeSalesPanel(MWInstrument.resolveExpiredContract(readMWInstrument(obj, "instr")));
        panel.fromJSON(obj.obj("settings"));
        Dockable dockable=new Dockable(Messages.getString("LBL_TIME_SALES"), panel);
        dockable.setFactoryName("tsFactory");
        return dockable;
      }

      @Override
      public String writeXml(Dockable dockable) {
        TimeSalesPanel panel=(TimeSalesPanel)dockable.getContent();
        // Writes the same two keys, "instr" and "settings", that readJson reads.
        return join(new String[] { nvp("instr", panel.getInstrument()), nvpJson("settings", panel.toJson()) });
      }
    };
  }

  private void releaseNode(Node node) {
    // Delegates node cleanup to DomPanel.cleanup.
    DomPanel.cleanup(node);
  }

  /** The window showing this panel, which reports its errors; null while it is not shown. */
  private DecoratedStage getDialogOwner() {
    return getScene()!=null && getScene().getWindow() instanceof DecoratedStage ? (DecoratedStage)getScene().getWindow() : null;
  }

  /**
   * Volume must be at least minTrade and at most maxTrade, and a bound of 0 or less is ignored.
   * For example, with bounds 100 and 500, volumes 50 and 501 fail while 100 and 500 pass.
   */
  private boolean passesSizeFilter(Tick2 tick) {
    int minSize = this.getMinTrade();
    int maxSize = this.getMaxTrade();
    return minSize > 0 && tick.getVolume() < minSize?false:maxSize <= 0 || tick.getVolume() <= maxSize;
  }
}
