package app.dom;

import app.chart.Chart;
import app.chart.OrderSummary;
import app.columns.Column;
import app.columns.ColumnSet;
import app.columns.LadderColumns;
import app.ladder.OrderCell;
import app.ladder.PriceLevel;
import com.melsanex.platform.service.OrderListener;
import app.listeners.PLListener;
import app.listeners.PositionListener;
import app.totals.TotalsBar;
import app.ui.fonts.UIUtil;
import app.util.JsonText;
import app.window.AccountSelector;
import app.window.DialogHelper;
import app.window.InstrumentPicker;
import app.window.KeyActionHandler;
import app.window.QuantityControl;

import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.ui.console.dock.PanelFactory;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.OrderCombo;
import com.melsanex.platform.common.Enums.OrderCursor;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.common.MWJsonUtil;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.DOMTotals;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.OrderCallback;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.ThrowingTask;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class DomPanel extends BorderPane implements KeyActionHandler, DialogHelper, MWJsonUtil, OrderCallback, DepthListener, PropertyChangeListener, OrderListener, PositionListener {
  /**
   * scheduleRefresh hands RefreshTask a deadline this far ahead and schedules the task a tenth of
   * it out, so 5000 ms gives a first run after 500 ms.
   */
  static final long REFRESH_DELAY_MS=5000L;

  /**
   * Items are PriceLevel rows in descending price order, because refreshRows starts at the top
   * price and steps down one tick per row; reads and writes of the item list synchronize on the
   * table itself.
   */
  TableView table;
  private TotalsBar footer;
  private BorderPane layout;

  private ComboBox orderComboBox;
  private AccountSelector accountSelector;
  private Button flattenButton, buyMktButton, sellMktButton, cancelAllButton, reverseButton;

  private Label positionLabel;
  private Label spreadLabel, pnlLabel;
  private QuantityControl quantityField;
  private ToolBar toolBar=new ToolBar();

  private InstrumentPicker instrumentSelector;

  private QuickSizeBar quickSizeBar;
  private OrderSummary orderSummary;

  /**
   * Starts locked; while locked, updateCursor shows only the default cursor over the ladder,
   * whatever column the mouse is in.
   */
  private BooleanProperty lockedProperty=new SimpleBooleanProperty(true);

  private BooleanProperty toolBarVisibleProperty=new SimpleBooleanProperty(true);
  private BooleanProperty usePipsProperty=new SimpleBooleanProperty(AppSettings.getDefaultUsePips());
  private BooleanProperty showQsProperty=new SimpleBooleanProperty(true);
  private BooleanProperty showExtraProperty=new SimpleBooleanProperty(false);


  private boolean showGrid=AppSettings.getDefaultShowGrid(), showEntryExit=AppSettings.getDefaultShowEntryExit();
  private int rowCount=AppSettings.getDefaultRows();
  private boolean showOrderTicket=AppSettings.getDefaultShowOrderTicket(), doubleClickOrder=AppSettings.getDefaultDoubleClickOrder();
  private TIF timeInForce=AppSettings.getDefaultTif();
  private OrderExpiry orderExpiry=AppSettings.getDefaultOrderExpiry();
  /**
   * -1 means no layout has been made yet, which makes layoutPanel's skip test fail so the first
   * call always builds the bottom area.
   */
  private double lastWidth=-1;
  boolean destroyed=false;
  private Chart container=null;

  private ObjectProperty<FxCursor> hoverCursorProperty=new SimpleObjectProperty();
  private ObjectProperty<MWInstrument> instrumentProperty=new SimpleObjectProperty();
  ObjectProperty<Ticker> tickerProperty=new SimpleObjectProperty();
  /**
   * Holds the same PriceLevel objects as the table, keyed by the rounded price refreshRows gave
   * each row; findRow and flashRows look up by exact float equality, so callers must round prices
   * the same way. Access synchronizes on the map.
   */
  private Map<Float, PriceLevel> rowsByPrice=new HashMap<>();
  private DOMTotals totals;
  private DepthBook depthBook;
  /**
   * Time of the last book update actually drawn; bookUpdate compares it with the clock to throttle
   * bursts to one draw per 300 ms.
   */
  private long lastBookUpdate=0;
  /**
   * True while a delayed bookUpdate is queued, so a burst queues one delayed call and not one per
   * update.
   */
  private boolean bookPending;
  /**
   * Set by scheduleRefresh; while true, bid and ask changes in propertyChange schedule no further
   * refresh.
   */
  boolean suppressUpdates=false;
  /**
   * Set when the ticker enters replay, so the first bid or ask change afterwards rebuilds the rows
   * instead of testing the drift.
   */
  private boolean skipNextRefresh=false;

  /**
   * Standalone panel: with no chart it gets its own InstrumentPicker and takes its ticker from
   * LiveTicker when the instrument changes.
   */
  public DomPanel(MWInstrument instrument) {
    this((Chart)null, instrument);
  }

  /**
   * With a chart the panel follows the chart's instrument, ticker and account through bindings and
   * adds a close button; without one it owns an instrument picker. Instance field initializers
   * such as accountListener and plListener run before this body, so they are already set when it
   * registers them.
   */
  public DomPanel(Chart chart, MWInstrument instrument) {
    setMinWidth(scaled(300));
    if (chart!=null) setPrefWidth(scaled(400));
    container=chart;

    totals=new DOMTotals(this);
    layout=new BorderPane();
    table=createTable(false);
    // Rows cannot be selected; clicks and drags are left to the DomMouseHandler added below.
    table.setSelectionModel(null);
    table.setFocusTraversable(false);
    table.setPlaceholder(new Label());
    new ColumnSet(LadderColumns.ALL).apply(table);
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    // Sorting is turned off because the row order is the price order that findRow, the drift check
    // in propertyChange and the scroll centring rely on.
    for(TableColumn tc:(List<TableColumn>)table.getColumns()) {
      tc.setSortable(false);
    }
    table.setRowFactory(view -> {
      TableRow row=new TableRow();
      row.getStyleClass().add("dom");
      return row;
    });
    // Acts only when the old width is null or not positive, that is when the table first gets a
    // size and its header labels and scroll bar exist: headers are centred, the scroll bars
    // centred after 2 seconds, and scrolling then updates the row under the mouse.
    table.widthProperty().addListener((p, oldValue, newValue) -> Platform.runLater(() -> {
      if (oldValue!=null && oldValue.intValue()>0) return;
      for(Label hl:(List<Label>)UIUtil.getHeaderLabels(table)) hl.setAlignment(Pos.CENTER);
      UIUtil.runLaterDelayed(() -> UIUtil.centerScrollBars(table), 2000);
      ScrollBar sb=UIUtil.getVerticalScrollBar(table);
      if (sb!=null) sb.valueProperty().addListener((p2, oldValue2, newValue2) -> {
        UIUtil.runOnFxThread(() -> updateRow(UIUtil.getRowAt(table, UIUtil.getMouseLocation())));
      });
    }));
    // One handler receives every mouse event on the table and is given the panel to act on.
    table.addEventHandler(MouseEvent.ANY, new DomMouseHandler(this));
    footer=new TotalsBar(table, totals);
    layout.setCenter(table);
    layout.setBottom(footer);
    UIUtil.setHoverCrosshair(table);

    accountSelector=new AccountSelector();
    accountSelector.instrumentProperty().bind(instrumentProperty);
    // After the two-way binding the chart's current account is also set explicitly so both sides
    // start on the same value.
    if (container!=null) {
      accountSelector.valueProperty().bindBidirectional(container.accountProperty());
      accountSelector.setValue(container.getAccount());
    }
    // Any later account change goes to reloadAccount, which moves the P&L listener and redraws
    // positions, orders and buttons for the new account.
    accountSelector.valueProperty().addListener(accountListener);

    List<OrderCombo> combos=new ArrayList<>();
    combos.add(OrderCombo.LIMIT);
    combos.add(OrderCombo.STOP);
    // Trailing stops are offered only if the account selected at construction supports them; the
    // list is not rebuilt when the account changes later.
    if (ServiceHome.supportsTrailingStops(getAccount())) combos.add(OrderCombo.TRAIL);
    combos.add(OrderCombo.LIMIT_S);
    combos.add(OrderCombo.LIMIT_T);
    combos.add(OrderCombo.STOP_S);
    combos.add(OrderCombo.STOP_T);
    combos.add(OrderCombo.LIMIT_SL);
    combos.add(OrderCombo.LIMIT_TL);
    combos.add(OrderCombo.STOP_SL);
    combos.add(OrderCombo.STOP_TL);
    combos.add(OrderCombo.MKT_S);
    combos.add(OrderCombo.MKT_T);
    combos.add(OrderCombo.MKT_SL);
    combos.add(OrderCombo.MKT_TL);
    combos.add(OrderCombo.OCO_LIMIT_STOP);
    combos.add(OrderCombo.OCO_LIMIT);
    combos.add(OrderCombo.OCO_STOP);
    orderComboBox=createComboBox(combos);
    orderComboBox.setMinWidth(scaled(50));
    orderComboBox.setPrefWidth(scaled(135));

    quantityField=new QuantityControl(getInstrument());
    quantityField.instrumentProperty().bind(instrumentProperty);
    quickSizeBar=new QuickSizeBar(quantityField);

    String padding="-fx-padding: 0.333333em;";

    // Cancel-all calls OrderHelper directly, flatten and reverse go through runAction (background
    // thread, a refusal shown as an error), and the market buttons use the overloads below that
    // queue their action through execute.
    cancelAllButton=createCancelButton("BTN_CANCEL_ALL", (e) -> OrderHelper.cancelOpenOrdersFor(getEffectiveInstrument(), getAccount(), this));
    cancelAllButton.setMinWidth(scaled(80));
    cancelAllButton.setStyle(padding);
    flattenButton=createButton("BTN_FLATTEN", (e) -> runAction(() -> ServiceHome.flattenPosition(getAccount(), getEffectiveInstrument(), this)));
    flattenButton.setMinWidth(scaled(65));
    flattenButton.setStyle(padding);
    reverseButton=createButton("BTN_REVERSE", (e) -> runAction(() -> ServiceHome.reversePosition(getAccount(), getEffectiveInstrument(), this)));
    reverseButton.setMinWidth(scaled(70));
    reverseButton.setStyle(padding);
    // The ticker, account and quantity are read when the button is clicked, not when it is made,
    // so they follow later instrument and account changes.
    buyMktButton=createBuyButton("BTN_BUY_MKT", (e) -> ServiceHome.buyMarket(tickerProperty.get(), getAccount(), quantityField.getQuantity(), this));
    buyMktButton.setMinWidth(scaled(75));
    buyMktButton.setStyle(padding);
    sellMktButton=createSellButton("BTN_SELL_MKT", (e) -> ServiceHome.sellMarket(tickerProperty.get(), getAccount(), quantityField.getQuantity(), this));
    sellMktButton.setMinWidth(scaled(70));
    sellMktButton.setStyle(padding);

    positionLabel=createValueLabel("LBL_NA");
    positionLabel.setPadding(insets(2, 2, 2, 5));
    pnlLabel=createValueLabel("LBL_NA");
    pnlLabel.setPadding(insets(2, 2, 2, 5));
    spreadLabel=createValueLabel("LBL_NA");
    spreadLabel.setPadding(insets(1, 2, 1, 2));
    // With dark icons, a change of the P&L label's fill re-applies the black or white text style
    // from the current position and P&L; with light icons nothing is done.
    pnlLabel.textFillProperty().addListener((p, ov, nv) -> {
      if (UIUtil.useLightIcons) return;
      UIUtil.runLaterOnFx(() -> {
        MWInstrument instr=getEffectiveInstrument();
        Account account=getAccount();
        updateLabelColors(PositionDirectory.getPosition(instr, account), PositionDirectory.getPL(instr, account));
      });
    });
    // A chart-hosted panel shares the chart's entry/exit settings; a standalone one passes null.
    orderSummary=new OrderSummary(container==null?null:container.getEntryExitSettings());
    orderSummary.accountProperty().bind(accountSelector.valueProperty());
    orderSummary.instrumentProperty().bind(instrumentProperty);
    orderSummary.tickerProperty().bind(tickerProperty);

    // The toolbar holds, in order: the instrument picker (standalone only), the order type combo,
    // the quantity, a filler, then centre, lock, preferences and, inside a chart, close.
    List<Node> items=new ArrayList<>();
    items.add(createSpacer(2));
    if (container==null) {
      instrumentSelector=new InstrumentPicker();
      instrumentSelector.setMinWidth(scaled(80));
      instrumentSelector.setPrefWidth(scaled(100));
      instrumentSelector.instrumentProperty().bindBidirectional(instrumentProperty);
      items.add(instrumentSelector);
      items.add(createSpacer(2));
    }
    items.add(orderComboBox);
    items.add(createSpacer(2));
    items.add(quantityField);
    items.add(createFiller());
    // Centring rebuilds every row around the current mid or last price.
    items.add(createIconButton(Icon.CENTER, "CENTER_DOM", (EventHandler<ActionEvent>)(ae) -> refreshRows()));
    items.add(createToggleButton(Icon.LOCK, Icon.UNLOCK, "LOCK_DOM", lockedProperty));
    items.add(createIconButton(Icon.PREFERENCES, "DOM_PREFERENCES", (EventHandler<ActionEvent>)(ae) -> new DomPreferencesDialog(this).show()));
    if (container!=null) {
      items.add(createIconButton(Icon.CLOSE, "CLOSE_PANEL", (EventHandler<ActionEvent>)(ae) -> chart.setDomVisible(false)));
    }
    toolBar.getItems().setAll(items);

    setCenter(layout);

    // Every width change calls layoutPanel, which rebuilds the bottom area only when the width
    // crosses 510.
    widthProperty().addListener((p, oldValue, newValue) -> layoutPanel(false));
    updateTop();
    updateButtons();

    // Registered for order and position events of every instrument; isOtherOrder and
    // isOtherPosition filter out those of other instruments or accounts, and destroy removes both
    // registrations.
    OrderDirectory.addListener(this);
    PositionDirectory.addListener(this);

    toolBarVisibleProperty.addListener((o, ov, nv) -> updateTop());
    // A standalone panel sets its ticker from the new instrument here, which fires the ticker
    // listener below; a chart-hosted one gets its ticker through the chart binding. The quick
    // sizes, account listeners and labels are then refreshed on the FX thread.
    instrumentProperty.addListener((p, ov, newInstrument) -> UIUtil.runOnFxThread(() -> {
      if (chart==null) tickerProperty.set(LiveTicker.get(newInstrument));
      quickSizeBar.refresh();
      reloadAccount();
      updatePositionLabels();
    }));
    // Acts only while showExtra is on: market-data services are stopped while the listeners move
    // from the old ticker to the new one and restarted in finally, even if attaching throws; the
    // rows, spread and labels are then redrawn on the FX thread.
    tickerProperty.addListener((p, ov, t) -> {
      if (!isShowExtra()) return;
      ServiceHome.stopAll();
      try {
        if (ov!=null) { // clean up old Ticker
          detachTicker(ov);
        }
        if (t!=null) {
          attachTicker(t);
        }
      } finally {
        ServiceHome.startAll();
      }
      UIUtil.runOnFxThread(() -> {
        refreshRows();
        updateSpread();
        updatePositionLabels();
      });
    });
    // The depth-listener check makes setting the same value twice do nothing, so listeners are
    // never attached twice. With no ticker yet, attaching happens later in the ticker listener.
    // Turning it off detaches and returns without redrawing.
    showExtraProperty.addListener((p, ov, nv) -> {
      if (getInstrument()==null) return;
      LiveTicker lt=LiveTicker.get(getInstrument());
      if (nv && lt.hasDepthListener(this)) return;
      if (!nv && !lt.hasDepthListener(this)) return;
      Ticker ticker=getTicker();
      if (ticker!=null) { // if null, we'll attach when a ticker is assigned
        ServiceHome.stopAll();
        try {
          if (nv) attachTicker(ticker);
          else detachTicker(ticker);
        } finally {
          ServiceHome.startAll();
        }
      }
      if (!nv) return;
      UIUtil.runOnFxThread(() -> {
        refreshRows();
        updateSpread();
        updatePositionLabels();
      });
    });

    // Bound or set only after the listeners above exist, so the first instrument and ticker pass
    // through them; createFactory then sets showExtra, which attaches the ticker.
    if (container!=null) {
      instrumentProperty.bind(container.instrumentProperty());
      tickerProperty.bind(container.tickerProperty());
    } else {
      setInstrument(instrument);
    }
    usePipsProperty.addListener((p, ov, nv) -> refreshRows());
    showQsProperty.addListener((p, ov, nv) -> Platform.runLater(() -> updateTop()));

    // Registers the P&L listener for the account present at construction; reloadAccount moves it
    // when the account or instrument changes.
    if (getAccount()!=null) {
      PositionDirectory.addPLListener(getEffectiveInstrument(), getAccount().getAccountID(), plListener);
    }
    // The property holds the platform cursor and the table gets its JavaFX form; null resets the
    // table to the default cursor.
    hoverCursorProperty.addListener((p, old, h) -> {
      if (h==null) table.setCursor(null);
      else table.setCursor(h.toCursor());
    });
  }


  /**
   * Profit-or-loss pushes for the panel's instrument and account go to the P&L label on the FX
   * thread.
   */
  private PLListener plListener=(instrument, accountId, plValue) -> {
    Platform.runLater(() -> setPnL(pnlLabel, plValue));
  };
  /**
   * Every account change reloads positions, orders, P&L listener and buttons for the new account.
   */
  private ChangeListener<Account> accountListener=(accountData, oldAccount, account) -> reloadAccount();
  /**
   * Entering replay empties the ladder's sizes and volume and arms skipNextRefresh; leaving it
   * redraws rows, the last stored book (bookUpdate keeps storing it during replay) and the
   * histogram on the FX thread.
   */
  private ChangeListener<Boolean> replayListener=(ChangeListener<Boolean>)(p, ov, newValue) -> {
    if (newValue) { // clear the book
      skipNextRefresh=true; // skip the next refresh
      clearBook();
    } else if (depthBook!=null) {
      UIUtil.runOnFxThread(() -> {
        refreshRows();
        bookUpdate(depthBook);
        updateHistogram();
      });
    }
  };

  /**
   * The destroyed flag makes a second call a no-op and makes getAccount return null. The steps
   * undo the constructor's work: pane contents cleared, bindings and listeners removed from the
   * ticker, live ticker, account selector and directories, child controls destroyed, then the
   * fields nulled.
   */
  @Override
  public void destroy() {
    if (destroyed) return;
    destroyed=true;
    cleanup(this);
    cleanup(layout);
    instrumentProperty.unbind();
    if (instrumentSelector!=null) {
      instrumentSelector.instrumentProperty().unbindBidirectional(instrumentProperty);
      instrumentSelector.destroy();
    }

    Ticker ticker=tickerProperty.get();
    if (ticker!=null) {
      if (ticker instanceof InstrumentImpl) {
        ((InstrumentImpl)ticker).replayProperty().removeListener(replayListener);
      }
      ticker.removePropertyChangeListener(this);
      LiveTicker lt=LiveTicker.get(ticker.getInstrument());
      if (lt!=null) lt.removeDepthListener(this);
    }
    if (container!=null) accountSelector.valueProperty().unbindBidirectional(container.accountProperty());
    accountSelector.valueProperty().removeListener(accountListener);
    accountSelector.destroy();

    PositionDirectory.removePLListener(plListener);
    quickSizeBar.destroy();
    quantityField.destroy();
    orderSummary.destroy();

    OrderDirectory.removeListener(this);
    PositionDirectory.removeListener(this);
    for(Position p:(List<Position>)PositionDirectory.getAll()) {
      p.removePropertyChangeListener(this);
    }
    if (totals!=null) totals.destroy();
    if (footer!=null) footer.destroy();
    hoverCursorProperty.unbind();
    usePipsProperty.unbind();
    showQsProperty.unbind();
    tickerProperty.unbind();
    toolBarVisibleProperty.unbind();
    lockedProperty.unbind();

    instrumentSelector=null;
    totals=null;
    footer=null;
    container=null;
    accountSelector=null;
    quickSizeBar=null;
    quantityField=null;
    orderSummary=null;
    rowsByPrice=null;
    depthBook=null;
  }

  /** Takes a pane's content out of the scene graph, so a closed panel keeps no nodes alive. */
  static void cleanup(Node node) {
    // A BorderPane has all five slots emptied and any other Pane has its children removed; a node
    // of any other kind is left as it is.
    if (node instanceof BorderPane) {
      BorderPane pane=(BorderPane)node;
      pane.setTop(null);
      pane.setCenter(null);
      pane.setBottom(null);
      pane.setLeft(null);
      pane.setRight(null);
    }
    else if (node instanceof Pane) ((Pane)node).getChildren().clear();
  }

  /**
   * Undoes attachTicker: removes the replay, property-change and depth listeners; callers stop and
   * restart the services around it.
   */
  private void detachTicker(Ticker ticker) {
    if (ticker==null) return;
    if (ticker instanceof InstrumentImpl) {
      ((InstrumentImpl)ticker).replayProperty().removeListener(replayListener);
    }
    ticker.removePropertyChangeListener(this);
    LiveTicker.get(ticker.getInstrument()).removeDepthListener(this);
  }

  /**
   * Listens for replay switches, ticker property changes and depth updates, and keeps the live
   * depth book so bookUpdate and refreshRows can redraw it later. When the service has tick data
   * but supplies no histogram, the histogram is computed from ticks on a background task and then
   * drawn.
   */
  private void attachTicker(Ticker t) {
    if (t==null) return;
    if (t instanceof InstrumentImpl) {
      ((InstrumentImpl)t).replayProperty().addListener(replayListener);
    }
    t.addPropertyChangeListener(this);
    LiveTicker lt=LiveTicker.get(t.getInstrument());
    lt.addDepthListener(this);
    depthBook=lt.getDepthBook();
    if (ServiceHome.supportsTickData(lt.getInstrument()) && !ServiceHome.providesHistogram(lt.getInstrument())) {
      CommonContext.addTask(() -> {
        lt.calcHistogramFromTickData();
        updateHistogram();
      });
    }
  }

  /**
   * A null element only locks the panel. Each attribute is applied only when present and not
   * blank, so a missing one keeps the current value; an unknown tif, orderExpiry or orderCombo
   * name makes the enum valueOf throw IllegalArgumentException out of this method.
   */
  public void readXml(Element element) {
    if (element==null) {
      setLocked(true);
      return;
    }
    String val;
    if (!CollectionUtil.isBlank((val=element.getAttribute("rows")))) setRowCount(CollectionUtil.toInt(val));
    if (!CollectionUtil.isBlank((val=element.getAttribute("showOrderTicket")))) setShowOrderTicket(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("doubleClickOrder")))) setDoubleClickOrder(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("showQS")))) setShowQs(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("usePips")))) setUsePips(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("locked")))) setLocked(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("showGrid")))) setShowGrid(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("showTotals")))) setShowTotals(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("showEntryExit")))) setShowEntryExit(CollectionUtil.toBoolean(val)); // NOSONAR
    if (!CollectionUtil.isBlank((val=element.getAttribute("tif")))) setTimeInForce(TIF.valueOf(val));
    if (!CollectionUtil.isBlank((val=element.getAttribute("orderExpiry")))) setOrderExpiry(OrderExpiry.valueOf(val));
    if (!CollectionUtil.isBlank((val=element.getAttribute("orderCombo")))) {
      orderComboBox.setValue(OrderCombo.valueOf(val));
    }
    if (!CollectionUtil.isBlank((val=element.getAttribute("accountID")))) accountSelector.setValue(ServiceHome.findAccount(val));
    // Layout and rows are rebuilt once on the FX thread after every setting is in place; the
    // layout is forced because a width check alone would skip it.
    Platform.runLater(() -> {
      layoutPanel(true);
      refreshRows();
    });
  }

  /**
   * Unlike readXml, a missing key resets the setting to the default given here (25 rows, most
   * flags false), while a missing or unknown tif, expiry or order combo leaves the current value
   * because the lookup failure is caught.
   */
  @Override
  public void fromJSON(JSONObject json) {
    setRowCount(json.getInt("rows", 25));
    setShowOrderTicket(json.is("showOrderTicket", false));
    setDoubleClickOrder(json.is("doubleClickOrder", false));
    setShowQs(json.is("showQS"));
    setUsePips(json.is("usePips", false));
    setLocked(json.is("locked"));
    setShowGrid(json.is("showGrid", false));
    setShowTotals(json.is("showTotals"));
    setShowEntryExit(json.is("showEntryExit", false));
    try {
      setTimeInForce(TIF.valueOf(json.str("tif")));
    } catch (Exception e) {/**/}
    try {
      setOrderExpiry(OrderExpiry.valueOf(json.str("orderExpiry")));
    } catch (Exception e) {/**/}
    try {
      orderComboBox.setValue(OrderCombo.valueOf(json.str("orderCombo")));
    } catch (Exception e) {/**/}
    // The account is changed only when the stored id still resolves to an account.
    String str=json.str("accountID");
    if (!CollectionUtil.isBlank(str) && ServiceHome.findAccount(str)!=null) accountSelector.setValue(ServiceHome.findAccount(str));

    // Restores the saved column order and widths, limited to the ladder's known columns; a null
    // result leaves the columns as built.
    if (json.has("table")) {
      ColumnSet columnSet=columnSetFromJSON(json.obj("table"), CollectionUtil.toList(LadderColumns.ALL));
      if (columnSet!=null) columnSet.apply(table);
    }
    Platform.runLater(() -> {
      layoutPanel(true);
      refreshRows();
    });
  }

  /**
   * Each entry carries its default, and the defaults for rows and the plain boolean flags match
   * the ones fromJSON falls back to, so a value written here reads back the same.
   */
  @Override
  public List getNVPs() {
    return CollectionUtil.toList(new String[] {
        intNVP("rows", rowCount, 25), tableNVP("table", table), boolNVP("showOrderTicket", isShowOrderTicket(), false), boolNVP("doubleClickOrder", isDoubleClickOrder(), false),
        flagNVP("showQS", isShowQs()), boolNVP("usePips", usePipsProperty.get(), false),
        flagNVP("locked", isLocked()), boolNVP("showGrid", isShowGrid(), false), flagNVP("showTotals", isShowTotals()), boolNVP("showEntryExit", isShowEntryExit(), false),
        valueNVP("tif", timeInForce, TIF.DAY),
        valueNVP("orderExpiry", orderExpiry, OrderExpiry.ONE_DAY),
        valueNVP("orderCombo", orderComboBox.getValue(), OrderCombo.LIMIT),
        stringNVP("accountID", getAccountId())
    });
  }

  public void setLocked(boolean lock) {
    lockedProperty.set(lock);
  }

  public boolean isLocked() {
    return lockedProperty.get();
  }

  public BooleanProperty lockedProperty() {
    return lockedProperty;
  }


  /** Whether the grid is visible on the order book */
  public void setShowGrid(boolean show) {
    // Adds or removes the grid-table style class on the table.
    showGrid=show;
    if( showGrid) table.getStyleClass().add("grid-table");
    else  table.getStyleClass().remove("grid-table");
  }

  /** Whether the grid is visible on the order book */
  public boolean isShowGrid() {
    return showGrid;
  }


  /**
   * Read from the layout's bottom slot, so right after setShowTotals, which changes that slot
   * later on the FX thread, it still returns the old state.
   */
  public boolean isShowTotals() {
    return layout.getBottom()!=null;
  }

  public void setShowTotals(boolean show) {
    Platform.runLater(() -> layout.setBottom(show?footer:null));
  }


  /** Whether the entry/exit panel is shown below the order book */
  public void setShowEntryExit(boolean showEntryExit) {
    // An unchanged value returns early so the bottom area is not rebuilt for nothing.
    if (this.showEntryExit==showEntryExit) return;
    this.showEntryExit=showEntryExit;
    Platform.runLater(() -> layoutPanel(true));
  }

  /** Whether the entry/exit panel is shown below the order book */
  public boolean isShowEntryExit() {
    return showEntryExit;
  }

  public void setRiskVisible(boolean val) {
    orderSummary.setRiskVisible(val);
  }

  public MWInstrument getInstrument() {
    return instrumentProperty.get();
  }

  public void setInstrument(MWInstrument instrument) {
    instrumentProperty.set(instrument);
  }

  public ObjectProperty getInstrumentProperty() {
    return instrumentProperty;
  }

  public Ticker getTicker() {
    return tickerProperty.get();
  }

  public int getRowCount() {
    return rowCount;
  }

  public void setRowCount(int rows) {
    if (rowCount==rows) return;
    rowCount=rows;
    refreshRows();
  }

  /**
   * Null after destroy, since the account selector is gone by then.
   */
  public Account getAccount() {
    return (destroyed)?null:(Account)accountSelector.getValue();
  }

  /**
   * With no account selected, the instrument's default account id is returned, so saved settings
   * still name an account.
   */
  public String getAccountId() {
    Account account=getAccount();
    if (account!=null) return account.getAccountID();
    // default account
    return ServiceHome.getDefaultAccountIdForInstrument(getInstrument());
  }

  public boolean isShowOrderTicket() {
    return showOrderTicket;
  }

  public void setShowOrderTicket(boolean show) {
    showOrderTicket=show;
  }

  /**
   * Pips apply only to cash instruments, whatever the property holds; the instrument is
   * dereferenced, so there must be one.
   */
  public boolean isUsePips() {
    return usePipsProperty.get() && getInstrument().isCash();
  }

  public void setUsePips(boolean val) {
    usePipsProperty.set(val);
  }

  public BooleanProperty getUsePipsProperty() {
    return usePipsProperty;
  }

  public BooleanProperty getToolBarVisibleProperty() {
    return toolBarVisibleProperty;
  }

  public boolean isShowQs() {
    return showQsProperty.get();
  }

  public void setShowQs(boolean v) {
    showQsProperty.set(v);
  }

  public BooleanProperty getShowQsProperty() {
    return showQsProperty;
  }

  public boolean isShowExtra() {
    return showExtraProperty.get();
  }

  public void setShowExtra(boolean val) {
    showExtraProperty.set(val);
  }

  public BooleanProperty getShowExtraProperty() {
    return showExtraProperty;
  }

  public boolean isDoubleClickOrder() {
    return doubleClickOrder;
  }

  public void setDoubleClickOrder(boolean doubleClickOrder) {
    this.doubleClickOrder=doubleClickOrder;
  }

  public TIF getTimeInForce() {
    return timeInForce;
  }

  public void setTimeInForce(TIF timeInForce) {
    this.timeInForce=timeInForce;
  }

  public OrderExpiry getOrderExpiry() {
    return orderExpiry;
  }

  public void setOrderExpiry(OrderExpiry orderExpiry) {
    this.orderExpiry=orderExpiry;
  }

  public OrderSummary getOrderSummary() {
    return orderSummary;
  }

  public float getQuantity() {
    return quantityField.getQuantity();
  }

  public void setStatus(String status) {
  }

  /** Runs a trading action off the FX thread; a refusal is shown to the user. */
  public void execute(ThrowingTask action) {
    // The action runs on a background task; any Exception it throws is shown on the FX thread with
    // the message of the exception itself, and success is not reported.
    CommonContext.addTask(() -> {
      try {
        action.run();
      } catch (Exception e) {
        UIUtil.runOnFxThread(() -> showError("TITLE_E_SUBMIT_ORDER", e.getMessage()));
      }
    });
  }

  /** Order work the broker may refuse; run as a plain Runnable, a refusal is thrown unchecked. */
  public interface OrderTask extends Runnable {
    /**
     * The body that may throw; run rethrows runtime exceptions as they are and wraps checked ones
     * in IllegalStateException with the same message and cause.
     */
    void call() throws Exception;

    @Override
    default void run() {
      try { call(); }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }
  }

  /** A button's order action the broker may refuse. */
  public interface OrderAction extends EventHandler<ActionEvent> {
    void act(ActionEvent e) throws Exception;

    /**
     * Runs act at once on the calling thread; a checked exception therefore surfaces as
     * IllegalStateException from handle.
     */
    @Override
    default void handle(ActionEvent e) {
      ((OrderTask)() -> act(e)).run();
    }
  }

  /** Runs order work as execute does: off the FX thread, a refusal shown to the user. */
  public void runAction(OrderTask action) {
    // Passing call and not run keeps a checked exception unwrapped, so execute shows its own
    // message.
    execute(action::call);
  }

  /**
   * Overloads the helper's buy button: the click queues the action through execute, so it runs off
   * the FX thread and a refusal is shown as an error.
   */
  public Button createBuyButton(String key, OrderAction action) {
    return DialogHelper.super.createBuyButton(key, e -> execute(() -> action.act((ActionEvent)e)));
  }

  public Button createSellButton(String key, OrderAction action) {
    return DialogHelper.super.createSellButton(key, e -> execute(() -> action.act((ActionEvent)e)));
  }

  /** The console dock's DOM panels: made on the saved instrument and settings, saved with its layout. */
  public static DockLayoutStore createFactory() {
    return new PanelFactory() {
      @Override
      public Dockable readJson(JSONObject obj) {
        // The saved instrument is resolved past an expired contract before the panel is built;
        // showExtra is turned on before the settings so the depth listeners attach to the first
        // ticker.
        DomPanel panel=new DomPanel(MWInstrument.resolveExpiredContract(readMWInstrument(obj, "instr")));
        panel.setShowExtra(true);
        // Settings are optional; without them the panel keeps the defaults from AppSettings.
        if (obj.obj("settings")!=null) panel.fromJSON(obj.obj("settings"));
        Dockable dockable=new Dockable(Messages.getString("LBL_DOM"), panel);
        // The factory name ties the saved dockable back to this factory when the layout is read
        // again.
        dockable.setFactoryName("domFactory");
        return dockable;
      }

      @Override
      public String writeXml(Dockable dockable) {
        DomPanel panel=(DomPanel)dockable.getContent();
        // Writes the two keys readJson reads: the instrument under instr and the getSettings text
        // under settings.
        return join(new String[] { nvp("instr", panel.getInstrument()), nvpJson("settings", panel.getSettings()) });
      }
    };
  }

  /** The panel's settings as its window saves them (read back by fromJSON). */
  public String getSettings() {
    return JsonText.joinPairs(getNVPs());
  }

  /** Redraw the full depth of book. */
  @Override
  public synchronized void bookUpdate(DepthBook book) {
    // Synchronized, so the throttle fields and the book are updated by one thread at a time.
    // During replay only the book is stored, to be drawn when replay ends.
    Ticker ticker=tickerProperty.get();
    if (book==null || ticker==null || destroyed) return;
    if (ticker.isReplay()) { // skip updates when replaying
      depthBook=book;
      return;
    }
    MWInstrument instr=getInstrument();
    if (instr==null) return;
    LiveTicker t=LiveTicker.get(instr); // use the live ticker and NOT the replay ticker
    // Throttle: a book update arriving within 300 ms of the last applied one is drawn 300 ms later,
    // once for all that come meanwhile, so the ladder shows the last book of a burst of updates.
    if (lastBookUpdate>(System.currentTimeMillis()-300)) {
      // Only one delayed call is queued per burst; when it runs at least 300 ms have passed since
      // lastBookUpdate, so the check no longer holds and the book is drawn.
      if (!bookPending) { bookPending=true; CommonContext.runDelayed(() -> { bookPending=false; bookUpdate(book); }, 300); }
      return;
    }
    lastBookUpdate=System.currentTimeMillis();

    depthBook=book;
    // Bid and ask come from the live ticker, so the levels hidden inside the spread below follow
    // live prices.
    float bidPrice=t.getBidPrice(), askPrice=t.getAskPrice();

    Map<Float, Float> askPrices=new HashMap<>();
    Map<Float, Float> bidPrices=new HashMap<>();
    float askSizeMax=0, bidSizeMax=0;
    float aTot=0, bTot=0;

    for(DOMRow row:(List<DOMRow>)book.getAskRows()) {
      float p=row.getPrice();
      if (p<askPrice) continue; // ignore asks below the current ask
      // In pips mode an ask between two points is rounded up to the next point and a bid is
      // rounded down, so partial pips never land inside the spread; for example, if roundToPoint
      // gives 1.2345 for an ask at 1.23456, the ask is moved to 1.2346. Sizes landing on the same
      // point are added.
      if (isUsePips()) {
        p=instr.roundToPoint(row.getPrice());
        if (row.getPrice()>p) p=instr.roundToPoint((float)(p+instr.getPointSize()));
      }
      Float v=askPrices.get(p);
      if (v==null) v=row.getSize();
      else v=v+row.getSize();
      askPrices.put(p, v);
      if (v>askSizeMax) askSizeMax=v;
      aTot+=row.getSize();
    }
    for(DOMRow row:(List<DOMRow>)book.getBidRows()) {
      float p=row.getPrice();
      if (p>bidPrice) continue; // ignore bids above the current bid
      if (isUsePips()) {
        p=instr.roundToPoint(row.getPrice());
        if (row.getPrice()<p) p=instr.roundToPoint((float)(p-instr.getPointSize()));
      }
      Float v=bidPrices.get(p);
      if (v==null) v=row.getSize();
      else v=v+row.getSize();
      bidPrices.put(p, v);
      if (v>bidSizeMax) bidSizeMax=v;
      bTot+=row.getSize();
    }

    // Rows read from a snapshot; the largest aggregated level on each side is given to every row
    // so the size bars share one scale, and the totals sum all kept levels, including those off
    // the ladder.
    List<PriceLevel> rows=getRows();
    for(PriceLevel row:rows) {
      row.setAskSize(CollectionUtil.toFloat(askPrices.get(row.getPrice())));
      row.setBidSize(CollectionUtil.toFloat(bidPrices.get(row.getPrice())));
      row.setMaxAskSize(askSizeMax);
      row.setMaxBidSize(bidSizeMax);
    }
    totals.setAskTotal(aTot);
    totals.setBidTotal(bTot);
    totals.fireUpdate();
  }

  /**
   * Zeroes sizes, their scales and volume on every row and zeroes the totals; used when replay
   * starts so no live data is shown.
   */
  private void clearBook() {
    List<PriceLevel> rows=getRows();
    for(PriceLevel row:rows) {
      row.setAskSize(0f);
      row.setBidSize(0f);
      row.setMaxBidSize(0f);
      row.setMaxAskSize(0f);
      row.setVolume(0f, 0f);
    }
    totals.setAskTotal(0f);
    totals.setBidTotal(0f);
    totals.fireUpdate();
  }

  @Override
  public void removeAllOrders() {
    // Not filtered: clearing all orders always redraws this ladder's orders.
    updateOrders();
  }

  @Override
  public void orderCancelled(MWOrder order) {
    // Each order event for this panel's instrument and account redraws all orders from the
    // directory rather than patching one row.
    if (isOtherOrder(order)) return;
    updateOrders();
  }

  @Override
  public void orderRejected(MWOrder order) {
    if (isOtherOrder(order)) return;
    updateOrders();
  }

  @Override
  public void orderRemoved(MWOrder order) {
    if (isOtherOrder(order)) return;
    updateOrders();
  }

  @Override
  public void orderFilled(MWOrder order) {
    if (isOtherOrder(order)) return;
    updateOrders();
  }

  @Override
  public void orderCreated(MWOrder order) {
    if (isOtherOrder(order)) return;
    updateOrders();
  }

  @Override
  public void orderModified(MWOrder order) {
    if (isOtherOrder(order)) return;
    updateOrders();
  }

  @Override
  public void positionAdded(Position pos) {
    // Only open positions of this instrument and account are listened to, so their avgPrice and
    // position changes reach propertyChange; closed and removed positions are dropped below.
    if (isOtherPosition(pos)||pos.isClosed()) return;
    pos.addPropertyChangeListener(this);
    refreshLater();
  }

  @Override
  public void positionUpdated(Position pos) {
    if (!isOtherPosition(pos)) refreshLater();
  }

  @Override
  public void positionClosed(Position pos) {
    if (isOtherPosition(pos)) return;
    pos.removePropertyChangeListener(this);
    refreshLater();
  }

  @Override
  public void positionRemoved(Position pos) {
    if (isOtherPosition(pos)) return;
    pos.removePropertyChangeListener(this);
    refreshLater();
  }

  /**
   * Batches row P&L, the position labels and the buttons into one FX-thread pass.
   */
  private void refreshLater() {
    Platform.runLater(() -> {
      updateRowPnl();
      updatePositionLabels();
      updateButtons();
    });
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Receives changes from both the ticker and the listened-to positions and dispatches on the
    // property name; nothing is done until there is an instrument and a ticker.
    Ticker ticker=tickerProperty.get();
    String propName=evt.getPropertyName();
    MWInstrument instrument=getInstrument();

    if (instrument==null || ticker==null) return;
    if (CollectionUtil.equalsAny(propName,  "avgPrice", "position")) {
      updateRowPnl();
    } else if (CollectionUtil.isEqual(propName,  "spread")) {
      Platform.runLater(() -> updateSpread());
    } else if (CollectionUtil.equalsAny(propName,  "histogram")) {
      updateHistogram();
    } else if (CollectionUtil.equalsAny(propName,  "bidPrice", "askPrice")) {
      flashRows(
          instrument.round(CollectionUtil.toFloat(evt.getOldValue()), isUsePips()),
          instrument.round(CollectionUtil.toFloat(evt.getNewValue()), isUsePips())
      );
      // The book is drawn again against the new best bid and ask: levels that an older one hid show.
      if (depthBook!=null) bookUpdate(depthBook);
      // The first bid or ask change after replay starts rebuilds the rows and skips the drift
      // check.
      if (ticker.isReplay() && skipNextRefresh) { // skip the first update after switching to replay
        skipNextRefresh=false;
        Platform.runLater(() -> refreshRows()); // refresh with new data
        return;
      }
      // While a refresh is scheduled no second one is queued.
      if (suppressUpdates) return;
      List<PriceLevel> rows=getRows();
      if (CollectionUtil.isEmpty(rows)) {
        Platform.runLater(() -> refreshRows());
      } else {
        // The ladder's centre is halfway between first and last row. Example: 25 rows at 0.01
        // built around 101.00 run from 101.12 to 100.88, centre 101.00; if the mid or last reaches
        // 101.06 the offset is 6 ticks, over 5, so a refresh is scheduled.
        float mid=instrument.round( (rows.get(0).getPrice()+rows.get(rows.size()-1).getPrice())/2, isUsePips());
        float off=Math.abs(instrument.round(ticker.getMidOrLast(), isUsePips())-mid);
        double multiplier=(isUsePips())?instrument.getPointSize():ticker.getTickSize();
        int ticks=(int)Math.round(off/multiplier);
        if (ticks>5) scheduleRefresh();
      }
    } else if (CollectionUtil.equalsAny(propName,  "high", "low", "lastPrice")) {
      flashRows(
          instrument.round(CollectionUtil.toFloat(evt.getOldValue()), isUsePips()),
          instrument.round(CollectionUtil.toFloat(evt.getNewValue()), isUsePips())
      );
    } else if (CollectionUtil.equalsAny(propName,  "lastSize")) {
      // A new trade size flashes the row at the last price, which may not have changed.
      flashRows(instrument.round(ticker.getLastPrice(), isUsePips()));
    }
  }

  /**
   * Rebuilds the ladder around the ticker's mid or last price, with rowCount/2 rows above it by
   * integer division: 25 rows at tick 0.01 and price 101.00 start at 101.12. Each price is rounded
   * after each step so map keys match later lookups. With no price at all the table is emptied.
   * Histogram, book (not during replay), row P&L and orders are then filled and the scroll bars
   * centred after 500 ms.
   */
  void refreshRows() {
    Ticker ticker=tickerProperty.get();
    if (ticker==null || destroyed) return;
    for(PriceLevel row:rowsByPrice.values()) {
      row.destroy();
    }
    float price=ticker.getMidOrLast();
    if (price==0) {
      synchronized (table) {
        table.getItems().clear();
      }
      totals.clear();
      return;
    }

    MWInstrument instr=getInstrument();
    if (instr==null) return;
    price=instr.round(price+((rowCount/2)*(getTickSize())), isUsePips());
    float tickSize=getTickSize();
    List<PriceLevel> rows=new ArrayList<>();

    synchronized (rowsByPrice) {
      rowsByPrice.clear();
      for(int i=0; i<rowCount; i++) {

        PriceLevel row=new PriceLevel(this, ticker, price);
        rows.add(row);
        rowsByPrice.put(price, row);
        price=instr.round(price-tickSize, isUsePips());
      }
    }
    synchronized (table) {
      table.getItems().setAll(rows);
    }
    updateHistogram();
    totals.clear();
    if (depthBook!=null && !ticker.isReplay()) bookUpdate(depthBook);
    updateRowPnl();
    updateOrders();
    UIUtil.runLaterDelayed(() -> UIUtil.centerScrollBars(table), 500);
  }

  /**
   * Copies the items under the table lock, so callers iterate without holding it.
   */
  private List getRows() {
    synchronized (table) {
      return new ArrayList<>(table.getItems());
    }
  }

  /**
   * In pips mode the price is first rounded to a point to match refreshRows' keys; otherwise an
   * exact float match is needed, and a price off the ladder gives null.
   */
  private PriceLevel findRow(float price) {
    synchronized (rowsByPrice) {
      return rowsByPrice.get(isUsePips()?getInstrument().roundToPoint(price):price);
    }
  }

  /**
   * Trading is gated only by the trading feature flag; the buttons and order entry check it.
   */
  final boolean isReady() {
    if (!FeatureFlags.isTradingEnabled()) return false;
    return true;
  }

  /**
   * Runs on a background task with a wait cursor set directly on the table. An order carrying a
   * stop/trail or limit child goes through modifyOrder3 together with them, any other through a
   * plain submit; afterwards the cursor is recomputed for the current mouse position.
   */
  void submitOrder(MWOrder order) {
    CommonContext.addTask(() -> {
      Platform.runLater(() -> table.setCursor(javafx.scene.Cursor.WAIT));
      try {
        if (order.getStopTrailOrder()!=null || order.getLimitOrder()!=null) {
          ServiceHome.modifyOrder3(order, order.getStopTrailOrder(), order.getLimitOrder(), this);
        } else ServiceHome.submitOrder(order, this);
      } catch (MWException e) {
        // a refused order is not left in the ladder, and the refusal is shown
        OrderDirectory.discardOrder(order);
        UIUtil.runOnFxThread(() -> showError("TITLE_E_SUBMIT_ORDER", e.getMessage()));
      } finally {
        Platform.runLater(() -> {
          updateCursorAt(UIUtil.getMouseLocation());
        });
      }
    });
  }

  @Override
  public void setWaiting(boolean waiting) {
    // Order-service callback: true shows the wait cursor, false works the cursor out again for the
    // cell now under the mouse.
    UIUtil.runOnFxThread(() -> {
      if (waiting) setHoverCursor(Cursor.WAIT);
      else {
        updateCursorAt(UIUtil.getMouseLocation());
      }
    });
  }


  private void updateRow(TableRow row) {
  }

  @Override
  public void onMouseMoved(MouseEvent event) {
    // Outside any filled row the default cursor is used; the x passed on is in cell coordinates so
    // order cells can test whether it is over their button.
    TableCell cell=UIUtil.findClickedCell(event);
    if (cell==null || cell.getTableRow().getItem()==null) {
      setHoverCursor(Cursor.DEFAULT);
      return;
    }
    updateCursor(cell, cell.screenToLocal(event.getScreenX(), event.getScreenY()).getX());
  }

  /** Look for a cursor at the given screen location. */
  private void updateCursorAt(Point2D loc) {
    // Same as onMouseMoved but for a given screen point, used after an order is sent when no mouse
    // event is at hand.
    TableCell cell=UIUtil.getCellAt(table, loc);
    if (cell==null || cell.getTableRow().getItem()==null) {
      setHoverCursor(Cursor.DEFAULT);
      return;
    }
    updateCursor(cell, cell.screenToLocal(loc).getX());
  }

  /**
   * Chooses the hover cursor from the column and the row's price against the market; with no bid
   * and ask the last price stands in for all three. Example with bid 100.00, ask 100.02 and a
   * LIMIT combo: the price column at 100.03 (at or above mid) shows SELL_LIMIT, the bid-size
   * column at 100.03 (at or above ask) shows BUY_STOP.
   */
  private void updateCursor(TableCell cell, double x) {
    Ticker ticker=tickerProperty.get();
    if (cell==null || cell.getTableRow().getItem()==null || isLocked() || ticker==null) {
      setHoverCursor(Cursor.DEFAULT);
      return;
    }
    PriceLevel row=(PriceLevel)cell.getTableRow().getItem();
    Column tc=(Column)cell.getTableColumn().getUserData();

    OrderCombo orderCombo=(OrderCombo)orderComboBox.getValue();
    float mkt=row.getPrice();
    float mid=ticker.getMidpoint();
    float ask=ticker.getAskPrice();
    float bid=ticker.getBidPrice();
    if (mid==0) { // no bid/ask but a last price?
      float lp=ticker.getLastPrice();
      mid=lp;
      ask=lp;
      bid=lp;
    }
    OrderCursor ordCursor=null;

    switch (tc.getId()) {
      case "price":
        ordCursor=orderCursorFor(orderCombo, mkt>=mid, false, false);
        setHoverCursor((ordCursor==null)?Cursor.DEFAULT:ordCursor.get());
        break;
      case "bidSize":
        ordCursor=orderCursorFor(orderCombo, mkt>=ask, true, false);
        setHoverCursor((ordCursor==null)?Cursor.DEFAULT:ordCursor.get());
        break;
      case "askSize":
        ordCursor=orderCursorFor(orderCombo, mkt>bid, false, true);
        setHoverCursor((ordCursor==null)?Cursor.DEFAULT:ordCursor.get());
        break;
      case "leftOrder":
        setHoverCursor(row.getBuyOrder()==null || ((OrderCell)cell).isOverButton(x)?Cursor.DEFAULT:Cursor.MOVE);
        break;
      case "rightOrder":
        setHoverCursor(row.getSellOrder()==null || ((OrderCell)cell).isOverButton(x)?Cursor.DEFAULT:Cursor.MOVE);
        break;
      default:
        setHoverCursor(Cursor.DEFAULT);
        break;
    }
  }

  /**
   * Clearing first makes the listener fire even when the cursor is the same, which restores it
   * after submitOrder has put WAIT on the table directly without going through this property.
   */
  private void setHoverCursor(FxCursor hoverCursor) {
    hoverCursorProperty.set(null); // force a change
    hoverCursorProperty.set(hoverCursor);
  }

  /**
   * Returns the order cursor for a cell without the lock check, with its own side rules: the price
   * and ask-size columns count as sell at or above the ask or above the mid, the bid-size column
   * above the bid. Other columns give null.
   */
  OrderCursor cursorFor(TableCell cell) {
    Ticker ticker=tickerProperty.get();
    if (cell==null || cell.getTableRow().getItem()==null || ticker==null) return null;
    PriceLevel row=(PriceLevel)cell.getTableRow().getItem();
    Column tc=(Column)cell.getTableColumn().getUserData();

    OrderCombo orderCombo=(OrderCombo)orderComboBox.getValue();
    float mkt=row.getPrice();
    float mid=ticker.getMidpoint();
    float ask=ticker.getAskPrice();
    float bid=ticker.getBidPrice();
    if (mid==0) { // no bid/ask but a last price?
      float lp=ticker.getLastPrice();
      mid=lp;
      ask=lp;
      bid=lp;
    }

    switch (tc.getId()) {
      case "price":
        return orderCursorFor(orderCombo, mkt>=ask || mkt>mid, false, false);
      case "bidSize":
        return orderCursorFor(orderCombo, mkt>bid, true, false);
      case "askSize":
        return orderCursorFor(orderCombo, mkt>=ask || mkt>mid, false, true);
      default:
        return null;
    }
  }

  /** Picks the order cursor for the selected order combo, the side of the market and the column (bid size, ask size or price). */
  private OrderCursor orderCursorFor(OrderCombo orderCombo, boolean sell, boolean bidSizeCol, boolean askSizeCol) {
    // The boolean means the row is on the upper side of the market: limit combos then sell and
    // stop or market combos buy. In the size columns a LIMIT becomes a stop on the far side, for
    // example a bid-size click above the market gives BUY_STOP.
    switch (orderCombo) {
      case LIMIT:
        if (bidSizeCol || askSizeCol) {
          if (bidSizeCol) {
            return (sell)?OrderCursor.BUY_STOP:OrderCursor.BUY_LIMIT;
          } else {
            return (sell)?OrderCursor.SELL_LIMIT:OrderCursor.SELL_STOP;
          }
        } else {
          return (sell)?OrderCursor.SELL_LIMIT:OrderCursor.BUY_LIMIT;
        }
      case STOP:
        return (sell)?OrderCursor.BUY_STOP:OrderCursor.SELL_STOP;
      case STOP_LIMIT:
        return (sell)?OrderCursor.BUY_STOPLMT:OrderCursor.SELL_STOPLMT;
      case TRAIL:
        return (sell)?OrderCursor.BUY_TRAIL:OrderCursor.SELL_TRAIL;

      case LIMIT_S:
        return (sell)?OrderCursor.SELL_LIMIT_S:OrderCursor.BUY_LIMIT_S;
      case LIMIT_T:
        return (sell)?OrderCursor.SELL_LIMIT_T:OrderCursor.BUY_LIMIT_T;
      case LIMIT_SL:
        return (sell)?OrderCursor.SELL_LIMIT_SL:OrderCursor.BUY_LIMIT_SL;
      case LIMIT_TL:
        return (sell)?OrderCursor.SELL_LIMIT_TL:OrderCursor.BUY_LIMIT_TL;
      case STOP_S:
        return (sell)?OrderCursor.BUY_STOP_S:OrderCursor.SELL_STOP_S;
      case STOP_T:
        return (sell)?OrderCursor.BUY_STOP_T:OrderCursor.SELL_STOP_T;
      case STOP_SL:
        return (sell)?OrderCursor.BUY_STOP_SL:OrderCursor.SELL_STOP_SL;
      case STOP_TL:
        return (sell)?OrderCursor.BUY_STOP_TL:OrderCursor.SELL_STOP_TL;

      case MKT_S:
        return (sell)?OrderCursor.BUY_MKT_S:OrderCursor.SELL_MKT_S;
      case MKT_T:
        return (sell)?OrderCursor.BUY_MKT_T:OrderCursor.SELL_MKT_T;
      case MKT_SL:
        return (sell)?OrderCursor.BUY_MKT_SL:OrderCursor.SELL_MKT_SL;
      case MKT_TL:
        return (sell)?OrderCursor.BUY_MKT_TL:OrderCursor.SELL_MKT_TL;

      case OCO_LIMIT:
        return (sell)?OrderCursor.SELL_OCO_LIMIT:OrderCursor.BUY_OCO_LIMIT;
      case OCO_STOP:
        return (sell)?OrderCursor.BUY_OCO_STOP:OrderCursor.SELL_OCO_STOP;
      case OCO_LIMIT_STOP:
        return (sell)?OrderCursor.SELL_OCO_LIMIT_STOP:OrderCursor.BUY_OCO_LIMIT_STOP;

      default:
        return null;
    }
  }


  /**
   * Returns the buy order in the left order column, the sell order in the right one, and null
   * anywhere else.
   */
  final MWOrder orderAt(MouseEvent e) {
    TableCell cell=UIUtil.findClickedCell(e);
    if (cell==null || cell.getTableRow().getItem()==null) return null;
    PriceLevel row=(PriceLevel)cell.getTableRow().getItem();
    Column tc=(Column)cell.getTableColumn().getUserData();
    switch (tc.getId()) {
      case "leftOrder":
        return row.getBuyOrder();
      case "rightOrder":
        return row.getSellOrder();
      default:
        return null;
    }
  }


  /**
   * Shows the toolbar, the quick-size bar, both stacked in a new VBox, or nothing, from the two
   * visibility settings.
   */
  private void updateTop() {
    boolean showToolBar=toolBarVisibleProperty.get();
    if (showToolBar && !isShowQs()) setTop(toolBar);
    else if (isShowQs() && !showToolBar) setTop(quickSizeBar);
    else if (showToolBar && isShowQs()) {
      setTop(new VBox(toolBar, quickSizeBar));
    } else setTop(null);
  }

  /**
   * 510 is the width that switches between a narrow 3 by 3 grid and two wide rows. Without force,
   * staying on one side only records the width: 400 to 450 does nothing, 450 to 520 rebuilds. The
   * same label and button nodes are reused, and JavaFX moves each to its new parent.
   */
  private void layoutPanel(boolean force) {
    final double THRESHOLD=510;
    double width=getWidth();
    if (!force &&
        ((lastWidth>0 && lastWidth<THRESHOLD && width<THRESHOLD) || (lastWidth>=THRESHOLD && width>=THRESHOLD))
    ) {
      lastWidth=width;
      return;
    }
    lastWidth=width;
    if (width<THRESHOLD) {
      int row=0;
      GridPane grid=createGridPane();
      grid.setVgap(scaled(2));
      grid.setAlignment(Pos.CENTER);
      UIUtil.setHAlignment(HPos.RIGHT, positionLabel, pnlLabel, spreadLabel);
      UIUtil.setHAlignment(HPos.CENTER, buyMktButton, sellMktButton, accountSelector, flattenButton, cancelAllButton, reverseButton);
      grid.addRow(row++, positionLabel, buyMktButton, flattenButton);
      grid.addRow(row++, pnlLabel, sellMktButton, cancelAllButton);
      grid.addRow(row++, spreadLabel, accountSelector, reverseButton);
      // The entry/exit summary spans all three columns and needs both the panel setting and the
      // feature flag.
      if (isShowEntryExit() && FeatureFlags.isEntryExitEnabled()) {
        grid.add(orderSummary, 0, row++, 3, 1);
      }
      grid.setMaxWidth(Double.MAX_VALUE);
      grid.setPadding(insets(5, 0, 5, 0));
      setBottom(grid);
    } else {
      HBox topRow=createHBox(createLabel("LBL_POSITION"), positionLabel, createLabel("LBL_PNL"), pnlLabel, createLabel("LBL_SPREAD"), spreadLabel);
      topRow.setAlignment(Pos.CENTER);
      topRow.setPadding(insets(3, 0, 3, 0));
      HBox.setMargin(positionLabel, insets(0, 5, 0, 0));
      HBox.setMargin(pnlLabel, insets(0, 5, 0, 0));
      HBox bRow=createHBox(accountSelector, flattenButton, cancelAllButton, reverseButton, createFiller(), buyMktButton, sellMktButton);
      bRow.setSpacing(scaled(3));
      bRow.setPadding(insets(2, 5, 3, 5));
      bRow.setAlignment(Pos.CENTER);
      VBox.setMargin(orderSummary, insets(5, 10, 5, 10));
      if (isShowEntryExit() && FeatureFlags.isEntryExitEnabled()) {
        setBottom(new VBox(topRow, bRow, orderSummary));
      } else setBottom(new VBox(topRow, bRow));
    }
  }

  /**
   * Shows the spread's absolute value to 2 decimals and skips the update when the text is
   * unchanged.
   */
  private void updateSpread() {
    Ticker ticker=tickerProperty.get();
    if (spreadLabel==null|| ticker==null) return;
    String s=CollectionUtil.format(Math.abs(ticker.getSpread()), 2);
    if (CollectionUtil.isEqual(s, spreadLabel.getText())) return;
    spreadLabel.setText(s);
  }

  /**
   * Each row gets the P&L the current position would have if closed at that row's price, in the
   * account's currency; with no average price every row gets 0.
   */
  private void updateRowPnl() {
    if (destroyed) return;
    Account account=getAccount();
    MWInstrument instr=getEffectiveInstrument();
    if (instr==null || account==null) return;
    float avgPrice=PositionDirectory.getAvgPrice(instr, account);
    float position=PositionDirectory.getPosition(instr, account);
    String posType=BarSizeUtil.getCurrency(account);

    for(PriceLevel row:(List<PriceLevel>)getRows()) {
      row.setPnl((avgPrice==0)?0:instr.calcPnLAndConvert(avgPrice, row.getPrice(), position, posType));
    }
  }

  private void updatePositionLabels() {
    if (destroyed) return;
    MWInstrument instr=getEffectiveInstrument();
    Account account=getAccount();
    String na=getString("LBL_NA");

    if (instr!=null && account!=null) {
      float position=PositionDirectory.getPosition(instr, account);
      double pl=PositionDirectory.getPL(instr, account);
      if (position==0) setNeutral(positionLabel);
      else if (position>0) setPositive(positionLabel);
      else setNegative(positionLabel);
      // A flat position shows the n/a text; otherwise quantity and average price joined by @.
      positionLabel.setText((position==0)?na:(BarSizeUtil.formatQuantity(position)+"@"+instr.formatValue(PositionDirectory.getAvgPrice(instr, account))));
      if (pl==0 || position==0) setNeutral(pnlLabel);
      else if (pl<0) setNegative(pnlLabel);
      else setPositive(pnlLabel);
      pnlLabel.setText((position==0)?na:(BarSizeUtil.formatPnL(pl)));
      updateLabelColors(position, pl);
    } else {
      setNeutral(positionLabel);
      setNeutral(pnlLabel);
      positionLabel.setText(na);
      pnlLabel.setText(na);
      updateLabelColors(0, 0);
    }
  }

  /**
   * Applies only with dark icons: black text when the value is zero, white otherwise.
   */
  private void updateLabelColors(float position, double pl) {
    if (UIUtil.useLightIcons) return;
    positionLabel.setStyle((position==0)?"-fx-text-fill: black;":"-fx-text-fill: white;");
    pnlLabel.setStyle((pl==0)?"-fx-text-fill: black;":"-fx-text-fill: white;");
  }

  /**
   * Re-matches position listeners after an account or instrument change: positions of other
   * instruments or accounts are dropped and matching ones are listened to.
   */
  private void refreshPositionListeners() {
    for(Position p:(List<Position>)PositionDirectory.getAll()) {
      if (isOtherPosition(p)) p.removePropertyChangeListener(this);
      else p.addPropertyChangeListener(this);
    }
  }

  /**
   * Flashes the rows at the given prices; prices with no row are ignored, and callers round them
   * the way refreshRows keyed the map.
   */
  private void flashRows(float... prices) {
    synchronized (rowsByPrice) {
      for(float p:prices) {
        PriceLevel row=rowsByPrice.get(p);
        if (row!=null) row.flash();
      }
    }
  }

  /**
   * Sets suppressUpdates before scheduling so later bid and ask changes do not queue more refresh
   * tasks.
   */
  private void scheduleRefresh() {
    suppressUpdates=true;
    long scheduleTime=System.currentTimeMillis()+REFRESH_DELAY_MS;
    CommonContext.scheduleTask(new RefreshTask(this, scheduleTime), REFRESH_DELAY_MS/10);
  }

  private boolean isOtherPosition(Position pos) {
    if (pos==null || destroyed) return true;
    Account account=getAccount();
    if (account==null) return true;
    // Positions are matched by Account object, orders below by account id.
    if (!(matchesInstrument(pos.getInstrument())) || !CollectionUtil.isEqual(pos.getAccount(), account)) return true;
    return false;
  }

  private boolean isOtherOrder(MWOrder order) {
    if (order==null || destroyed) return true;
    Account account=getAccount();
    if (account==null) return true;
    if (!(matchesInstrument(order.getInstrument())) || !CollectionUtil.isEqual(order.getAccountID(), account.getAccountID())) return true;
    return false;
  }

  /**
   * Compared by identity against both the panel's instrument and the account's variant of it.
   */
  private boolean matchesInstrument(MWInstrument instr) {
    if (instr==getInstrument()) return true;
    if (instr==getEffectiveInstrument()) return true;
    return false;
  }

  /**
   * With no ticker the step is 0.01; in pips mode it is the instrument's point size, otherwise the
   * ticker's tick size.
   */
  private float getTickSize() {
    Ticker ticker=tickerProperty.get();
    if (ticker==null) return 0.01f;
    if (isUsePips()) return (float)ticker.getInstrument().getPointSize();
    else return (float)ticker.getTickSize();
  }

  /**
   * The instrument as the account's service type sees it; positions, orders and P&L use this one
   * while market data uses getInstrument.
   */
  final MWInstrument getEffectiveInstrument() {
    Account account=getAccount();
    MWInstrument instr=getInstrument();
    if (account!=null && instr!=null) instr=instr.getInstrument(account.getServiceType());
    return instr;
  }

  /**
   * Two passes over the rows: the first finds the largest volume so the second can scale every
   * row's volume bar against it. Skipped during replay.
   */
  private void updateHistogram() {
    Ticker ticker=tickerProperty.get();
    if (ticker==null || ticker.isReplay() || destroyed) return;
    LiveTicker lt=LiveTicker.get(ticker.getInstrument());
    float maxVol=0;
    List<PriceLevel> rows=getRows();
    for(PriceLevel row:rows) {
      float vol=lt.getVolumeAtPrice(row.getPrice(), isUsePips());
      if (vol>maxVol) maxVol=vol;
    }
    for(PriceLevel row:rows) {
      row.setVolume(lt.getVolumeAtPrice(row.getPrice(), isUsePips()), maxVol);
    }
  }


  /**
   * Clears every row's orders and places the working ones again: those of the effective instrument
   * plus, when it differs, those of the plain instrument, without duplicates.
   */
  private void updateOrders() {
    if (destroyed) return;
    MWInstrument instr=getEffectiveInstrument();
    if (instr==null) return;
    for(PriceLevel row:(List<PriceLevel>)getRows()) {
      row.setBuyOrder(null);
      row.setSellOrder(null);
    }
    List<MWOrder> ords=OrderDirectory.findOrders(instr);
    if (instr!=getInstrument()) {
      for (MWOrder o : (List<MWOrder>)OrderDirectory.findOrders(getInstrument())) {
        if (!ords.contains(o))ords.add(o);
      }
    }
    for(MWOrder order:ords) {
      if (order.isFilled() || order.isCancelled()) continue;
      // Accounts are compared by id: a login makes the account of an id anew.
      if (getAccount()==null || !CollectionUtil.isEqual(order.getAccountID(), getAccount().getAccountID())) continue;
      // Limit orders sit at their limit price, stops at the stop price, trailing orders at the
      // trigger price; any other order keeps 0 and is placed only if a row exists at that price.
      float priceLevel=0;
      if (order.isLimit()) {
        priceLevel=order.getLimitPrice();
      } else if (order.isStop()) {
        priceLevel=order.getStopPrice();
      } else if (order.isTrail()) {
        priceLevel=order.getTriggerPrice();
      }
      PriceLevel row=findRow(priceLevel);
      if (row==null) continue;
      // A row holds one order per side, so of two buy orders at the same price the one later in
      // the list is shown.
      if (order.isBuy()) row.setBuyOrder(order);
      else row.setSellOrder(order);
    }
    Platform.runLater(() -> updateButtons());
  }

  @Override
  public void updateButtons() {
    // Market buttons need only trading enabled; cancel-all also needs an open order and flatten or
    // reverse a non-zero position for this instrument and account.
    if (destroyed) return;
    buyMktButton.setDisable(!isReady());
    sellMktButton.setDisable(!isReady());
    cancelAllButton.setDisable(!isReady() || CollectionUtil.isEmpty(OrderHelper.getOpenOrdersFor(getEffectiveInstrument(), getAccount(), false)));
    float pos=PositionDirectory.getPosition(getEffectiveInstrument(), getAccount());
    flattenButton.setDisable(!isReady() || pos==0);
    reverseButton.setDisable(!isReady() || pos==0);
  }

  /**
   * Moves the P&L listener to the current account and instrument, then redraws position listeners,
   * row P&L, labels, orders and buttons on the FX thread.
   */
  private void reloadAccount() {
    PositionDirectory.removePLListener(plListener);
    Account account=getAccount();
    MWInstrument instr=getEffectiveInstrument();
    if (account!=null && instr!=null) {
      PositionDirectory.addPLListener(instr, account.getAccountID(), plListener);
    }
    UIUtil.runOnFxThread(() -> {
      refreshPositionListeners();
      updateRowPnl();
      updatePositionLabels();
      updateOrders();
      updateButtons();
    });
  }

}
