/*
 * Lets the user create or edit one order and its limit and stop-or-trail exit orders, as a JavaFX
 * vertical box. The panel edits the order held in orderProperty, built from the order, the
 * instrument and the selected account. Control listeners write each edit straight into the order's
 * adjusted fields. The order, its ticker and its exits report changes back through propertyChange,
 * which replays them into the controls on the FX thread. refreshFromOrder rebuilds every control
 * and both grids from the order, and applyToOrder pushes all control values into it, creating and
 * linking its exit orders. The updating flag is shared state: while set, every control listener
 * returns at once, so the panel's own writes to controls do not echo back into the order. destroy
 * must be called to detach the panel from the chart, the order, its ticker and its exits.
 */
package app.dom;

import app.window.DialogHelper;
import app.window.QuantityControl;
import app.window.AccountSelector;
import app.chart.Chart;
import app.ui.fonts.UIUtil;
import app.util.Destroyable;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.OrderHelper;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.TradeRoute;
import com.melsanex.platform.ui.draw.CompositeGraph;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/** Panel for entering and editing an order and its bracket orders. */
public class OrderEntryPanel extends VBox implements DialogHelper, PropertyChangeListener, Destroyable
{
  /**
   * Set while the panel itself fills controls or the order (refreshFromOrder, applyToOrder, an
   * order swap, an instrument change). Control listeners return early while it is true, so only
   * user edits reach the order. The instrument listener saves and restores it rather than clearing
   * it, because that listener can fire while another of these holds it.
   */
  private boolean updating=false;
  /** Set once the panel is destroyed: a change of its order queued before then no longer reaches its controls. */
  private boolean destroyed;
  /**
   * True only around the setAdjustedUsePips calls in the pip check handlers. propertyChange drops
   * every event while it is set, so the usePips event is never queued. If it were, a later
   * refreshBracketControls would overwrite the spinner value that the handler has just converted.
   */
  private boolean ignoreOrderChanges=false;  
  /**
   * Lets only one market-price update wait on the FX queue at a time; ticker events that arrive
   * while one is pending are skipped.
   */
  private boolean priceSyncing=false;
  /**
   * Set by rebuildMainGrid when the market price and range controls sit in the type row. Ticker
   * events update the market price only while this is true.
   */
  private boolean marketBoxShown=false;
  
  /**
   * Quantity editor; its instrument follows instrumentProperty.
   */
  private QuantityControl quantityControl;
  /**
   * Entry-side spinners: the market price (display only, never enabled), the market range, the
   * limit price and the stop or trigger price.
   */
  private Spinner marketPriceSpinner, marketRangeSpinner, entryLimitSpinner, entryStopSpinner;
  private CheckBox marketRangeCheck, outsideRthCheck;
  private ToggleButton buyButton, sellButton;
  private ComboBox orderTypeCombo;
  private AccountSelector accountSelector;
  private ComboBox tifCombo, tradeRouteCombo, expiryCombo;
  private DatePicker gtdDatePicker;
  private HBox buySellBox;
  private GridPane mainGrid, bracketGrid;
  
  /**
   * One check per exit kind. Stop and trail are kept mutually exclusive by their handlers, since
   * the order has a single stop-or-trail slot.
   */
  private CheckBox limitCheck, stopCheck, trailCheck;
  /**
   * Each pip check chooses which of the two spinners for its exit is shown, read and written: the
   * pip spinner or the price spinner.
   */
  private CheckBox limitPipsCheck, stopPipsCheck, trailPipsCheck, trailFixedCheck;
  /**
   * Exit values as prices, plus the trail point count used with a fixed trail.
   */
  private Spinner limitAmountSpinner, stopAmountSpinner, trailAmountSpinner, trailPointsSpinner;
  /**
   * Exit values as pip distances. Stop and trail pip values are seeded negative and limit pip
   * values positive.
   */
  private Spinner limitPipsSpinner, stopPipsSpinner, trailPipsSpinner;
  /**
   * P&L preview labels, filled by updatePnlLabels.
   */
  private Label stopLabel, trailLabel, limitLabel;
  
  /**
   * The chart the panel trades from, or null. With a chart, the instrument is bound to the
   * chart's, and the account follows the chart's. Only then does notifyListeners apply edits to
   * the order. A rejected order is also cleared from a chart's panel.
   */
  private Chart tradingContext;
  /**
   * When true, rebuildMainGrid leaves out the account row and the market controls, and
   * rebuildBracketGrid leaves out the P&L labels and the fixed-trail row. It has no listener, so a
   * change shows only at the next rebuild.
   */
  private BooleanProperty accountSelectorHidden = new SimpleBooleanProperty(false);
  /**
   * The selected account. Its listener syncs the selector, the order's account (new orders only)
   * and the chart.
   */
  private ObjectProperty<Account> accountProperty = new SimpleObjectProperty<>();
  private ObjectProperty<MWInstrument> instrumentProperty = new SimpleObjectProperty<>();  
  /**
   * The order being edited. Its listener moves the panel's listeners from the old order to the new
   * one and refills the controls.
   */
  private ObjectProperty<MWOrder> orderProperty = new SimpleObjectProperty<>();
  /**
   * Held so destroy can remove it from the chart's account property.
   */
  private ChangeListener<Account> accountListener;
  
  /**
   * Builds a panel without a chart; its instrument then comes from setInstrument or from each
   * order that is set.
   */
  public OrderEntryPanel()
  {
    this(null);
  }
  
  /**
   * Builds every control, wires its listener and builds the grids, then calls refreshFromOrder to
   * fill them with defaults, because no order is set yet.
   */
  public OrderEntryPanel(Chart tradingContext)
  {
    setSpacing(getDefaultSpacing());
    this.tradingContext=tradingContext;

    if (tradingContext !=null)
    {
      // A chart account change flows into accountProperty, whose listener updates the selector and
      // the order.
      accountListener = ( b, o, n) -> accountProperty.set( n);
      tradingContext.accountProperty().addListener( accountListener);
      // Once bound, instrumentProperty cannot be set directly; that is why the order listener
      // calls setInstrument only when there is no chart.
      instrumentProperty.bind( tradingContext.instrumentProperty());
      accountProperty.set( tradingContext.getAccount());
    }

    ToggleGroup bsToggleGroup = new ToggleGroup();
    // The selected side uses a smaller left padding to leave room for the circle icon its listener
    // adds.
    String off = "-fx-font-weight: bold; -fx-padding: 0.333333em 1.5em 0.333333em 1.5em;";
    String on = "-fx-font-weight: bold; -fx-padding: 0.333333em 1em 0.333333em 0.5em;";
    buyButton = new ToggleButton( getString( "LBL_BUY"));
    buyButton.setStyle( off);
    buyButton.setToggleGroup( bsToggleGroup);
    buyButton.selectedProperty().addListener( ( ChangeListener<Boolean>) ( b, o, n) -> {
      boolean s = n;
      // The buy icon is green or blue depending on AppSettings.useGreenForBuy; the sell icon is
      // always red.
      buyButton.setGraphic( s?Icon.CIRCLE.createNode( AppSettings.useGreenForBuy()?Color.GREEN:Color.BLUE):null);
      buyButton.setStyle( s?on:off);
    });
    sellButton = new ToggleButton( getString( "LBL_SELL"));
    sellButton.setStyle( off);
    sellButton.setToggleGroup( bsToggleGroup);
    sellButton.selectedProperty().addListener( ( ChangeListener<Boolean>) ( b, o, n) -> {
      boolean s = n;
      sellButton.setGraphic( s?Icon.CIRCLE.createNode( Color.RED):null);
      sellButton.setStyle( s?on:off);
    });
    
    // Handles three cases. With no live order, it creates a new order on the clicked side. With an
    // unsent order, it flips that order's side and re-prices its entry. With an order already
    // sent, it restores the button of the order's own side, because a sent order's side cannot
    // change here.
    EventHandler<ActionEvent> buySellHandler=( evnt) -> {
      // A click on the side already selected leaves it selected (the group lets it go)
      ((ToggleButton) evnt.getSource()).setSelected( true);
      // The click still leaves its button selected; only the order logic is skipped while the
      // panel is filling itself.
      if (updating) return;
      MWOrder order = getOrder();
      // A filled or cancelled order counts as no order, so a click starts a fresh one.
      if (order!=null && (order.isFilled() || order.isCancelled())) order=null;
      
      if (order==null) 
      {
        MWInstrument i = getInstrument();
        if (i==null) return;

        OrderAction action = buyButton.isSelected()?OrderAction.BUY:OrderAction.SELL;
        Account account=(Account) accountSelector.getValue();
        if (account==null)
        {
          showError("TITLE_NO_ACCOUNT", "MSG_NO_ACCOUNT");
          return;
        }
        OrderPreset preset = i.getOrderPreset();
        // Without an instrument preset the new order is 1 unit of LMT. With a preset, it takes the
        // instrument's default quantity and the preset's order type.
        float qty=1;
        OrderType type=OrderType.LMT;
        if (preset!=null)
        {
          qty = i.getDefaultQuantity();
          type = preset.getOrderType();
        }
        Ticker ticker = LiveTicker.get( i);
        
        // Use the context ticker if available, else the default ticker for the quick trader case.
        if (tradingContext!=null) ticker = tradingContext.getGraph().getTicker();        
        order = new MWOrder( account.getAccountID(), ticker, action, type);
        order.setFromDefaults();
                        
        // The TIF comes from the combo, then from the preset, then falls back to GTC. The GTD date
        // is read from the picker only when that TIF requires a date.
        if (ServiceHome.supportsTif( account))
        {
          TIF tif = (TIF) tifCombo.getValue();
          if (tif==null && preset!=null) tif = preset.getTif();
          if (tif==null) tif=TIF.GTC;
          order.setTif( tif);
          if (tif.requiresDate()) order.setGTD( CollectionUtil.toDate( gtdDatePicker.getValue()));
        }

        order.setExpiryDate( getExpiryTime());
        order.setQuantity( qty);
        // The order is registered in the directory before it is set. Setting it fires the order
        // listener, which attaches the panel and refills the controls.
        OrderDirectory.createOrder( order);
        orderProperty.set( order);
      }
      else
      {
        if (order.isNew())
        {
          // Only an actual change of side re-prices the entry. getDefaultPrice subtracts the limit
          // offset from the ask for a buy and adds it to the bid for a sell. Example: ask 100.5,
          // bid 100.0, offset 2 gives a buy limit of 98.5, and after a switch to sell, 102.0.
          if (buyButton.isSelected() != order.isBuy())
          {
            order.setAction( buyButton.isSelected() ? OrderAction.BUY : OrderAction.SELL);
            if (order.isLimit())
            {
              order.setAdjustedLimitPrice( (float) getDefaultPrice());
              entryLimitSpinner.getValueFactory().setValue( (double) order.getAdjustedLimitPrice());
            }
            if (order.isStop() || order.isTrail())
            {
              order.setAdjustedAuxPrice( (float) getDefaultPrice());
              entryStopSpinner.getValueFactory().setValue( (double) order.getAdjustedAuxPrice());
            }
          }
        }
        else
        {
          // Selecting the order's own side re-syncs the group. The return skips refreshState and
          // fireChanged, because nothing in the order changed.
          if (order.isBuy()) buyButton.setSelected( true);
          else sellButton.setSelected( true);
          return;
        }
      }

      // canTrade depends on the selected side, so the exit controls are enabled again before
      // listeners are told.
      refreshState();
      fireChanged();
    };
    
    buyButton.setOnAction( buySellHandler);
    sellButton.setOnAction( buySellHandler);
    
    accountSelector = new AccountSelector();
    accountSelector.instrumentProperty().bind( instrumentProperty);

    // Created with the chart's instrument when bound, or null without a chart.
    quantityControl = new QuantityControl( getInstrument());
    // The control takes a new instrument's default quantity under updating: the order the panel
    // holds keeps its own quantity, shown again
    instrumentProperty.addListener( ( b, o, n) -> {
      // The previous value is restored, so a call inside refreshFromOrder or the order listener
      // keeps updating set for the rest of that work.
      boolean u = updating;
      updating = true;
      quantityControl.setInstrument( n);
      if (getOrder()!=null) quantityControl.setQuantity( getOrder().getAdjustedQuantity());
      updating = u;
    });
    orderTypeCombo = createComboBox();

    // Entry and exit price spinners start at 0. The instrument listener and refreshFromOrder
    // configure them for the ticker and fill them.
    entryLimitSpinner = createTickerSpinner( getTicker(), 0.);    
    entryStopSpinner = createTickerSpinner( getTicker(), 0.);    
    // Date picker for GTD, defaulting to tomorrow.
    gtdDatePicker = new DatePicker( LocalDate.now().plusDays( 1));    
    gtdDatePicker.setPrefWidth( scaled( 100));
    
    outsideRthCheck = createActionCheckBox( "", true, ( evnt) -> {
      // Written to the order directly on click; applyToOrder writes it again only when the order
      // supports trading outside regular hours.
      if (updating || getOrder()==null) return;
      getOrder().setAdjustedOutsideRTH( outsideRthCheck.isSelected());
    });
    
    tifCombo = new ComboBox();
    expiryCombo = new ComboBox();
    tradeRouteCombo = new ComboBox();
    
    marketPriceSpinner = createTickerSpinner( getTicker(), 0.);    
    // Shows the live bid or ask only; propertyChange keeps it current.
    marketPriceSpinner.setDisable( true);
    
    // Market range starts at 0.1 and spans 0 to 100 in steps of 0.1.
    marketRangeSpinner = createNumberSpinner( 0.1, 0, 100, 0.1);    
    marketRangeSpinner.setPrefWidth( scaled( 60));
    marketRangeCheck = createCheckBox( "LBL_MARKET_RANGE", false);
    
    stopCheck = createCheckBox( "LBL_STOP_ORDER", false);
    trailCheck = createCheckBox( "LBL_TRAIL_ORDER", false);
    limitCheck = createCheckBox( "LBL_LIMIT_ORDER", false);
    stopLabel=createPriceLabel();
    trailLabel=createPriceLabel();
    limitLabel=createPriceLabel();
    
    stopPipsCheck = createCheckBox("LBL_PIPS", false);
    trailPipsCheck = createCheckBox("LBL_PIPS", false);
    limitPipsCheck = createCheckBox("LBL_PIPS", false);
    trailFixedCheck = createCheckBox("LBL_TRAIL_FIXED", false);
    
    trailPointsSpinner = createIntegerSpinner( 10, 10, 1000, 1);
    trailPointsSpinner.setPrefWidth( scaled( 90));
    
    limitAmountSpinner = createTickerSpinner( getTicker(), 0.);
    stopAmountSpinner = createTickerSpinner( getTicker(), 0.);
    trailAmountSpinner = createTickerSpinner( getTicker(), 0.);
    // Pip spinners step by 1 when the instrument's point size equals its minimum tick, else by
    // 0.1; see createPriceSpinner.
    limitPipsSpinner = createPriceSpinner( getInstrument(), 0.);
    stopPipsSpinner = createPriceSpinner( getInstrument(), 0.);
    trailPipsSpinner = createPriceSpinner( getInstrument(), 0.);
    
    // A user's account pick is pushed into accountProperty, which updates the order and the chart,
    // and listeners are told.
    accountSelector.valueProperty().addListener( ( ChangeListener<Account>) ( b, o, n) -> {
      if (updating) return;
      accountProperty.set( n);
      onControlChanged(accountSelector);
    });
    
    if (tradingContext!=null) accountSelector.setValue( tradingContext.getAccount());
    // Runs on the FX thread. It sets the selector, moves an unsent order to the account, then
    // calls refreshFromOrder so the order types, TIFs, expiries and grids match the account's
    // service.
    accountProperty.addListener( (ChangeListener<Account>) ( b, o, n) -> {
      Account a = n;
      UIUtil.runOnFxThread( () -> {
        accountSelector.setValue( a);
        // only an order not yet sent takes the account, as in applyToOrder
        if (a!=null && getOrder()!=null && getOrder().isNew()) getOrder().setAccountID( a.getAccountID());
        refreshFromOrder();
        // a ticket's account is its order's own: the chart keeps its account
        if (tradingContext!=null && !(getOwner() instanceof OrderTicket)) tradingContext.setAccount( a);
      });
    });
    
    // setPrices runs first, and the trail check reads the order's old type, because setType has
    // not yet been called. A switch into a trailing type therefore seeds the aux price from
    // getDefaultPrice, while a switch between trailing types keeps it.
    orderTypeCombo.valueProperty().addListener( (ChangeListener<OrderType>) ( b, o, n) -> {
      OrderType type = n;
      if (updating || getOrder()==null) return;
      getOrder().setPrices( type);
      // A trailing type starts at its default: its first stop, or its trail amount.
      if (type!=null && type.isTrail() && !getOrder().isTrail()) getOrder().setAdjustedAuxPrice( (float) getDefaultPrice());
      getOrder().setType( type);
      refreshFromOrder();
      onControlChanged(orderTypeCombo);
    });
    
    // Entry limit edits go straight into the order. adjustSpinnerBounds then re-clamps the exit
    // price spinners around the new reference price. No change event is fired here.
    entryLimitSpinner.valueProperty().addListener( ( b, o, n) -> {
      if (updating || getOrder()==null) return;
      getOrder().setAdjustedLimitPrice(CollectionUtil.toFloat( entryLimitSpinner.getValue()));
      adjustSpinnerBounds();
      updatePnlLabels();   
    });
    
    entryStopSpinner.valueProperty().addListener( ( b, o, n) -> {
      MWOrder order = getOrder();
      if (updating || order==null) return;
      // Same as the limit spinner, for the order's aux price: the stop, trigger or trail value.
      order.setAdjustedAuxPrice(CollectionUtil.toFloat( entryStopSpinner.getValue()));
      adjustSpinnerBounds();
      updatePnlLabels();
    });    

    tifCombo.valueProperty().addListener( (ChangeListener<TIF>) ( b, o, n) -> {
      MWOrder order=getOrder();
      TIF tif = n;
      // A null TIF, which appears while the item list is being replaced, is ignored.
      if (updating || order==null || tif==null) return;
      
      order.setAdjustedTif( tif);
      // A TIF that needs a date and has none is given the current time. rebuildMainGrid then adds
      // the cancel-date row, since that row depends on the order's adjusted TIF.
      if (tif.requiresDate() && order.getAdjustedGTD()==null)
        order.setAdjustedGTD( new Date( CollectionUtil.currentTime()));
      
      rebuildMainGrid();
      onControlChanged(tifCombo);
      // Only inside an OrderTicket is the window resized to fit the added or removed date
      // row.
      if (getOwner() instanceof OrderTicket) UIUtil.resizeWindowToScene( this);
    });
    
    tradeRouteCombo.valueProperty().addListener( (ChangeListener<TradeRoute>) ( b, o, n) -> {
      if (updating) return;
      if (getOrder()!=null) getOrder().setTradeRoute( n);
    });
    
    // The combo value goes through getExpiryTime, so any of its three value forms becomes a time.
    expiryCombo.valueProperty().addListener( ( b, o, n) -> {
      if (updating)return; 
      if (getOrder()!=null) getOrder().setAdjustedExpiryDate( getExpiryTime());
    });
    
    quantityControl.quantityProperty().addListener( (b, o, n) -> {
      if (updating || getOrder()==null) return;
      getOrder().setAdjustedQuantity( quantityControl.getQuantity());
      updatePnlLabels();
      fireChanged();
    });

    // The picker writes the GTD only while the TIF combo holds GTD.
    gtdDatePicker.setOnAction( (evnt) -> {
      if (updating || getOrder() == null) return;
      if (tifCombo.getValue() != TIF.GTD) return;
      getOrder().setAdjustedGTD(CollectionUtil.toDate( gtdDatePicker.getValue()));
      fireChanged();
    });

    // Checking the limit seeds a value from getCurrentPrice plus the instrument's limit offset for
    // a buy, or minus it for a sell, rounded and floored at 0. Example: buy at 1.2000 with an
    // offset of 0.0020 gives 1.2020. In pip mode the pip spinner gets the instrument's limit pip
    // offset instead. Unchecking zeroes both spinners.
    limitCheck.setOnAction( ( e) -> {
      if (updating) return;
      
      MWInstrument inst = getInstrument();
      if (limitCheck.isSelected() && inst!=null)
      {
        if (limitPipsCheck.isSelected())
          limitPipsSpinner.getValueFactory().setValue( (double) inst.getLimitOffsetPips());
        else
        {
          double price = sellButton.isSelected()?
            getCurrentPrice() - inst.getLimitOffsetAmount():
            getCurrentPrice() + inst.getLimitOffsetAmount();
            
          price = inst.round( price);
          if (price<0) price=0;
          // Setting the spinner runs its listener, which writes the value into an existing limit
          // child. A limit child that does not exist yet is created only by applyToOrder.
          limitAmountSpinner.getValueFactory().setValue( price);
        }
      }
      else
      {
        limitAmountSpinner.getValueFactory().setValue( 0.);
        limitPipsSpinner.getValueFactory().setValue( 0.);
      }

      updateSpinnerEnabled();
      updatePnlLabels();
      fireChanged();
    });
    
    // The stop mirrors the limit on the loss side: a buy subtracts the stop offset from the
    // current price, and a sell adds it. Pip values are seeded negative.
    stopCheck.setOnAction( ( e) -> {
      if (updating) return;
      
      MWInstrument inst = getInstrument();
      if (stopCheck.isSelected() && inst!=null)
      {
        if (stopPipsCheck.isSelected())
          stopPipsSpinner.getValueFactory().setValue( -1.*inst.getStopOffsetPips());
        else
        {
          double price = sellButton.isSelected()?
            getCurrentPrice() + inst.getStopOffsetAmount():
            getCurrentPrice() - inst.getStopOffsetAmount();
          
          price = inst.round( price);
          if (price<0) price=0;
          stopAmountSpinner.getValueFactory().setValue( price);
        }
        // setSelected does not fire the trail check's action, so the trail spinners keep their
        // values; only the check is cleared.
        if (trailCheck.isSelected()) trailCheck.setSelected( false);
      }
      else
      {
        stopAmountSpinner.getValueFactory().setValue( 0.);
        stopPipsSpinner.getValueFactory().setValue( 0.);
      }
      
      updateSpinnerEnabled();
      updatePnlLabels();
      fireChanged();
    });
    
    // Checking the trail clears the stop check, since applyToOrder puts only one of them in the
    // order's stop-or-trail slot.
    trailCheck.setOnAction( ( e) -> {
      if (updating) return;
      
      MWInstrument inst = getInstrument();
      if (trailCheck.isSelected() && inst!=null)
      {
        if (trailPipsCheck.isSelected())
          trailPipsSpinner.getValueFactory().setValue( -1.*inst.getTrailOffsetPips() );
        else
        {
          // For services where the trail value is an offset, the raw offset amount is used.
          // Otherwise it is turned into a price on the loss side of the entry's price (the market's for
          // a market entry), like a stop.
          double price = inst.getTrailOffsetAmount();
          if (!ServiceHome.isTrailOffset( (Account) accountSelector.getValue()))
            price = sellButton.isSelected()?
              getReferencePrice() + inst.getTrailOffsetAmount():
              getReferencePrice() - inst.getTrailOffsetAmount();
          
          if (price<0) price=0;
          // The value is floored at 0 before rounding, so a negative offset result shows as 0.
          trailAmountSpinner.getValueFactory().setValue( (double) inst.round( price));
        }
        if (stopCheck.isSelected()) stopCheck.setSelected( false);
      }
      else
      {
        trailAmountSpinner.getValueFactory().setValue( 0.);
        trailPipsSpinner.getValueFactory().setValue( 0.);
      }

      updateSpinnerEnabled();   
      updatePnlLabels();
      fireChanged();
    });
    
    // Edits reach only an existing limit child. The pip spinner and the price spinner both write
    // the same adjusted limit price, and the child's usePips flag says which meaning it carries.
    limitAmountSpinner.valueProperty().addListener( ( b, o, n) -> {
      if (updating) return;
      if (getLimitOrder2()!=null) getLimitOrder2().setAdjustedLimitPrice(CollectionUtil.toFloat( limitAmountSpinner.getValue()));
      updatePnlLabels();
      fireChanged();
    });

    limitPipsSpinner.valueProperty().addListener( ( b, o, n) -> {
      if (updating) return;
      if (getLimitOrder2()!=null) getLimitOrder2().setAdjustedLimitPrice( CollectionUtil.toFloat( limitPipsSpinner.getValue()));
      updatePnlLabels();
      fireChanged();
    });
    
    // Stop edits go to the stop child's aux price; like the limit, its pip and price spinners
    // share that one field.
    stopAmountSpinner.valueProperty().addListener( ( b, o, n) -> {
      if (updating) return;
      if (getStopOrder2()!=null) getStopOrder2().setAdjustedAuxPrice(CollectionUtil.toFloat( stopAmountSpinner.getValue()));
      updatePnlLabels();
      fireChanged();
    });

    stopPipsSpinner.valueProperty().addListener( ( b, o, n) -> {
      if (updating) return;
      if (getStopOrder2()!=null) getStopOrder2().setAdjustedAuxPrice(CollectionUtil.toFloat( stopPipsSpinner.getValue()));
      updatePnlLabels();
      fireChanged();
    });

    // Trail edits go to the trail child's aux price in the same way.
    trailAmountSpinner.valueProperty().addListener( ( b, o, n) -> {
      if (updating) return;
      if (getTrailOrder2()!=null) getTrailOrder2().setAdjustedAuxPrice(CollectionUtil.toFloat( trailAmountSpinner.getValue()));
      updatePnlLabels();
      fireChanged();
    });

    trailPipsSpinner.valueProperty().addListener( ( b, o, n) -> {
      if (updating) return;
      if (getTrailOrder2()!=null) getTrailOrder2().setAdjustedAuxPrice(CollectionUtil.toFloat( trailPipsSpinner.getValue()));
      updatePnlLabels();
      fireChanged();
    });

    // Converts the limit between a price and a pip distance from the order price. Example: order
    // price 1.2000, limit 1.2050, point size 0.0001 gives (1.2000 − 1.2050) / 0.0001 = −50, shown
    // as 50 pips. Going back, 50 pips becomes an offset of 0.0050: 1.2050 for a buy, 1.1950 for a
    // sell. A zero value falls back to the instrument's limit pip offset.
    limitPipsCheck.setOnAction( ( e) -> {
      final MWOrder order = getOrder();
      if (updating || order==null) return;
      
      MWInstrument inst = order.getInstrument();
      float ps = (float) inst.getPointSize();
      // Suppresses the usePips event the child fires, so no queued refresh resets the spinners
      // converted below.
      ignoreOrderChanges=true;
      if (order.getLimitOrder()!=null) order.getLimitOrder().setAdjustedUsePips( limitPipsCheck.isSelected());
      ignoreOrderChanges=false;
      
      if (limitPipsCheck.isSelected())
      {
        double val = inst.getLimitOffsetPips();
        float price = inst.round( CollectionUtil.toFloat( limitAmountSpinner.getValue()));
        if (price != 0.f) val = CollectionUtil.round( (double) ((order.getOrderPrice() - price) / ps), 2);

        limitPipsSpinner.getValueFactory().setValue( Math.abs( val));
      }
      else
      {
        float pips = CollectionUtil.round( CollectionUtil.toFloat( limitPipsSpinner.getValue()), 2);
        if (pips == 0.f) pips = inst.getLimitOffsetPips();
        float offset = Math.abs( pips * ps);
        if (getOrder().isBuy())
          limitAmountSpinner.getValueFactory().setValue( (double) (order.getOrderPrice() + offset));
        else
          limitAmountSpinner.getValueFactory().setValue( (double) (order.getOrderPrice() - offset));
      }
      // rebuildBracketGrid swaps in the spinner that matches the new pip mode.
      refreshState();          
      rebuildBracketGrid();
      fireChanged();
    });
    
    // Same conversion for the stop, with the sign reversed. The pip value is shown negative, and a
    // pip distance becomes a price below the order price for a buy and above it for a sell.
    stopPipsCheck.setOnAction( ( e) -> {
      if (updating || getOrder()==null) return;
      
      MWInstrument inst = getOrder().getInstrument();
      float ps = (float) inst.getPointSize();
      ignoreOrderChanges=true;
      if (getOrder().getStopOrder() !=null) getOrder().getStopOrder().setAdjustedUsePips( stopPipsCheck.isSelected());
      ignoreOrderChanges=false;
     
      if (stopPipsCheck.isSelected())
      {
        double val = inst.getStopOffsetPips();
        float price = inst.round( CollectionUtil.toFloat( stopAmountSpinner.getValue()));
        if (price != 0.f) val = CollectionUtil.round( (double) ((getOrder().getOrderPrice() - price) / ps), 2);

        stopPipsSpinner.getValueFactory().setValue(  -1. * Math.abs( val));
      }
      else
      {
        float pips = CollectionUtil.round( CollectionUtil.toFloat( stopPipsSpinner.getValue()), 2);
        if (pips == 0.f) pips = inst.getStopOffsetPips();
        float offset = Math.abs( pips * ps);
        if (getOrder().isBuy())
          stopAmountSpinner.getValueFactory().setValue( (double) (getOrder().getOrderPrice() - offset));
        else
          stopAmountSpinner.getValueFactory().setValue( (double) (getOrder().getOrderPrice() + offset));
      }
      refreshState();          
      rebuildBracketGrid();
      fireChanged();
    });
    
    // Trail conversion. Unlike the limit and the stop, the seed value is not rounded before the
    // price test, and only the final pip value is rounded, to 1 place.
    trailPipsCheck.setOnAction( ( e) -> {
      if (updating || getOrder()==null) return;
      
      MWInstrument inst = getOrder().getInstrument();
      float ps = (float) inst.getPointSize();
      // The instrument's trail pip offset seeds the pip value. The value is rounded to 1 place and
      // made negative.
      float tiks = inst.getTrailOffsetPips();
      ignoreOrderChanges=true;
      if (getOrder().getTrailOrder() !=null) getOrder().getTrailOrder().setAdjustedUsePips( trailPipsCheck.isSelected());
      ignoreOrderChanges=false;
      
      if (trailPipsCheck.isSelected())
      {
        float val = tiks;
        float price = CollectionUtil.toFloat( trailAmountSpinner.getValue());
        if (price != 0.f) val = (getOrder().getOrderPrice() - price) / ps;

        trailPipsSpinner.getValueFactory().setValue( CollectionUtil.round((double)(-1.f * Math.abs( val)), 1));
      }
      else
      {
        float pips = CollectionUtil.round( CollectionUtil.toFloat( trailPipsSpinner.getValue()), 2);
        if (pips == 0.f) pips = inst.getTrailOffsetPips();
        float offset = Math.abs( pips * ps);
        if (getOrder().isBuy())
          trailAmountSpinner.getValueFactory().setValue( (double) (getOrder().getOrderPrice() - offset));
        else
          trailAmountSpinner.getValueFactory().setValue( (double) (getOrder().getOrderPrice() + offset));
      }
      refreshState();          
      rebuildBracketGrid();
      fireChanged();
    });
    
    // The points spinner is enabled only when both the fixed check and the trail check are
    // selected.
    trailFixedCheck.setOnAction( ( e) -> {
      if (updating) return;
      trailPointsSpinner.setDisable( !trailFixedCheck.isSelected() || !trailCheck.isSelected());
      if (trailFixedCheck.isSelected() && trailFixedCheck.isDisable()) 
        trailPointsSpinner.getValueFactory().setValue( 10);
      fireChanged();
    });

    buySellBox = createHBox( new Node[] { buyButton, sellButton});
    buySellBox.setAlignment( Pos.CENTER);

    mainGrid = createGridPane();
    bracketGrid = createGridPane();
    // In a chart the grids are centred at the top.
    if (tradingContext!=null)
    {
      mainGrid.setAlignment( Pos.TOP_CENTER);
      bracketGrid.setAlignment( Pos.TOP_CENTER);
    }

    // Reconfigures every price and pip spinner for the new instrument's ticker. Entry spinners get
    // the order's prices, or defaults when there is no order. Each exit price spinner gets its
    // child's price only when the child is not in pip mode, each pip spinner only when it is, and
    // 0 otherwise. Rounding uses the instrument for the selected account's service.
    instrumentProperty.addListener( ( ChangeListener<MWInstrument>) ( b, o, n) -> {
      MWInstrument inst = n;
      if (inst==null) return;
      MWInstrument si = getServiceInstrument();
      MWOrder o2 = getOrder();
      
      Ticker ticker = getTicker();
      BarSizeUtil.configurePriceSpinner( entryLimitSpinner,ticker,o2==null?getDefaultPrice():o2.getAdjustedLimitPrice());
      BarSizeUtil.configurePriceSpinner( entryStopSpinner, ticker, o2==null?getDefaultPrice():o2.getAdjustedAuxPrice());
      // A buy shows the ask and a sell the bid.
      BarSizeUtil.configurePriceSpinner( marketPriceSpinner, ticker, buyButton.isSelected()?(double)ticker.getAskPrice():ticker.getBidPrice());
      
      MWOrder limit = o2==null?null:o2.getLimitOrder();
      MWOrder stop = o2==null?null:o2.getStopOrder();
      MWOrder trail = o2==null?null:o2.getTrailOrder();
      BarSizeUtil.configurePriceSpinner( limitAmountSpinner, ticker, limit!=null && !limit.isAdjustedUsePips()? si.round( (double) limit.getAdjustedLimitPrice()):0);
      BarSizeUtil.configurePriceSpinner( stopAmountSpinner, ticker, stop!=null && !stop.isAdjustedUsePips()? si.round( (double) stop.getAdjustedAuxPrice()):0);
      BarSizeUtil.configurePriceSpinner( trailAmountSpinner, ticker, trail!=null && !trail.isAdjustedUsePips()? si.round( (double) trail.getAdjustedAuxPrice()):0);
      BarSizeUtil.configurePipSpinner( limitPipsSpinner, si, limit!=null && limit.isAdjustedUsePips()?CollectionUtil.round( (double) limit.getAdjustedLimitPrice(),2):0);
      BarSizeUtil.configurePipSpinner( stopPipsSpinner, si, stop!=null && stop.isAdjustedUsePips()?CollectionUtil.round( (double) stop.getAdjustedAuxPrice(),2):0);
      BarSizeUtil.configurePipSpinner( trailPipsSpinner, si, trail!=null && trail.isAdjustedUsePips()?CollectionUtil.round( (double) trail.getAdjustedAuxPrice(),2):0);
    });
    
    // Runs on the FX thread with updating set. It detaches the panel from the old order, its
    // ticker and its exits, then prepares the new order. Next come the instrument (only without a
    // chart), the trade routes and a full refresh. The panel's listeners are attached last.
    // refreshState runs in finally, after updating is cleared.
    orderProperty.addListener( ( ChangeListener<MWOrder>) ( b, o, n) -> {
      final MWOrder o2 = o;
      final MWOrder n2 = n;
      
      UIUtil.runOnFxThread( () -> {
        updating=true;
        try
        {
          if (o2!=null)
          {
            o2.removePropertyChangeListener( this);
            if (o2.getTicker()!=null) o2.getTicker().removePropertyChangeListener( this);
            if (o2.getStopTrailOrder()!=null) o2.getStopTrailOrder().removePropertyChangeListener( this);
            if (o2.getLimitOrder()!=null) o2.getLimitOrder().removePropertyChangeListener( this);
          
            // An unsent order replaced by an unrelated one is discarded, and only for services
            // that discard new orders. A related replacement, as OrderHelper.isRelatedOrder
            // decides, keeps it.
            if (o2.isNew() && !OrderHelper.isRelatedOrder( o2, n2))
              if (ServiceHome.discardsNewOrders( o2.getAccount())) OrderDirectory.discardOrder( o2);
          }
          
          if (n2!=null && n2.exists())
          {
            // Children are looked up only for an order that exists and has none yet; closing
            // orders are always resolved for it.
            if (!n2.hasChildren()) OrderDirectory.resolveChildren( n2);
            n2.resolveClosingOrders();
          }
          
          if (n2!=null)
          {
            if (tradingContext==null) setInstrument( n2.getInstrument());
            
            List<TradeRoute> trRoutes = n2.getTradeRoutes();
            tradeRouteCombo.getItems().setAll( trRoutes);
            // The route list is replaced first. The order's own route is selected when it has one;
            // otherwise the first route is.
            if (!CollectionUtil.isEmpty( trRoutes))
            {
              if (getOrder().getTradeRoute()!=null)
                tradeRouteCombo.setValue( n2.getTradeRoute());
              else
                tradeRouteCombo.getSelectionModel().select( 0);
            }
          }
          refreshFromOrder();
          
          if (n2!=null)
          {
            // The ticker listener feeds the market price in propertyChange, and the exit listeners
            // let exit price changes reach their spinners.
            n2.getTicker().addPropertyChangeListener( this);
            n2.addPropertyChangeListener( this);
            if (n2.getStopTrailOrder()!=null) n2.getStopTrailOrder().addPropertyChangeListener( this);
            if (n2.getLimitOrder()!=null) n2.getLimitOrder().addPropertyChangeListener( this);
          }
          fireChanged();
        }
        finally
        {
          updating=false;
          refreshState();
        }
      });
    });

    // Disabling or enabling the whole panel recomputes each control's state.
    disableProperty().addListener( (b,o,n) -> refreshState());
    // First fill with no order: defaults from the instrument and account.
    refreshFromOrder();
  }
  
  /**
   * Detaches from the chart's account, unbinds the instrument and destroys the sub-controls. It
   * then removes the panel from the order, its ticker and its exits. orderProperty is left
   * unchanged, so the order listener's discard step does not run.
   */
  @Override
  public void destroy()
  {
    // Set first, so a propertyChange runnable already queued stops before touching the controls.
    destroyed = true;
    if (tradingContext !=null)tradingContext.accountProperty().removeListener( accountListener);
    instrumentProperty.unbind();
    quantityControl.destroy();
    accountSelector.destroy();
    
    MWOrder order = getOrder();
    if (order==null) return;
    
    Ticker t = order.getTicker();
    if (t!=null) t.removePropertyChangeListener( this);
    order.removePropertyChangeListener( this);
    if (order.getStopTrailOrder()!=null) order.getStopTrailOrder().removePropertyChangeListener( this);
    if (order.getLimitOrder()!=null) order.getLimitOrder().removePropertyChangeListener( this);
  }

  
  /**
   * The expiry combo holds a Long time, a NameValuePair whose value is a Long, or an OrderExpiry.
   * Each form is turned into a long time.
   */
  private long getExpiryTime()
  {
    Object value = expiryCombo.getValue();
    if (value instanceof Long) return CollectionUtil.toLong( value);
    else
    if (value instanceof NameValuePair) return (Long)((NameValuePair)value).getValue();
    else
    return ((OrderExpiry)expiryCombo.getValue()).toLong();
  }

  // Properties //
  public void setAccount( Account a) { accountProperty.set( a); }

  public Account getAccount() { return accountProperty.get(); }

  public ObjectProperty accountProperty() { return accountProperty; }

  /**
   * If true, the account section of the order entry panel will be hidden.
   */
  public void setAccountSelectorHidden( boolean hide)
  {
    accountSelectorHidden.set( hide);
  }

  public boolean getAccountSelectorHidden()
  {
    return accountSelectorHidden.get();
  }
  
  public BooleanProperty accountSelectorHiddenProperty()
  {
    return accountSelectorHidden;
  }
  
  public void setOrder( MWOrder o) { orderProperty.set(o); }

  /**
   * The order being edited, or null when none is set.
   */
  public MWOrder getOrder() { return orderProperty.get(); }

  public ObjectProperty orderProperty() { return orderProperty; }

  /**
   * Null-safe access to the current order's stop, trail and limit children, used by the exit
   * spinner listeners.
   */
  private MWOrder getStopOrder2() { return getOrder()==null ? null : getOrder().getStopOrder(); }

  private MWOrder getTrailOrder2() { return getOrder()==null ? null : getOrder().getTrailOrder(); }

  private MWOrder getLimitOrder2() { return getOrder()==null ? null : getOrder().getLimitOrder(); }

  public MWInstrument getInstrument() { return instrumentProperty.get(); }

  public void setInstrument(MWInstrument i) {  instrumentProperty.set( i); }

  public ObjectProperty instrumentProperty() { return instrumentProperty; }  

  public float getQuantity() { return quantityControl.getQuantity(); }

  public TIF getTif() { return (TIF) tifCombo.getValue(); }

  /**
   * Returns null when the combo holds a time or a name-value pair rather than an OrderExpiry.
   */
  public OrderExpiry getExpiry() { return expiryCombo.getValue() instanceof OrderExpiry ? (OrderExpiry)expiryCombo.getValue() : null; }  
  
  // Methods //
  /** Returns the instrument for the service of the selected account. */
  private MWInstrument getServiceInstrument()
  {
    Account account = (Account) accountSelector.getValue();
    MWInstrument inst = instrumentProperty.get();
    // Without an account or an instrument, the plain instrument, which may be null, is returned.
    if (account == null || inst == null) return inst;
    return inst.getInstrument( account.getServiceType());
  }

  /** A control the user changed: the panel's listeners are told. */
  private void onControlChanged(Object control)
  {
    // The control argument is not used; every caller simply fires the panel's change event.
    fireChanged();
  }

  /** A change in a chart's panel is applied to its order not yet sent, exits included, which its line sends. */
  @Override
  public void notifyListeners()
  {
    MWOrder order = getOrder();
    // Requires a chart, a new order, an idle panel and a selected account. applyToOrder reads the
    // account's ID when the order is new.
    if (tradingContext!=null && !updating && order!=null && order.isNew() && accountSelector.getValue()!=null)
    {
      applyToOrder();
      // Its exits are not sent either: the values typed are their own, at which their lines and a ticket on them show them.
      for (MWOrder exit : new MWOrder[] { order.getLimitOrder(), order.getStopTrailOrder() }) if (exit!=null && exit.isNew()) exit.commitChanges();
    }
  }

  /** Apply the values in this panel to the current order. */
  public void applyToOrder()
  {
    // Writes the entry fields first, then syncs the adjusted state, then creates or updates each
    // exit child and links it to the order. The exit slots are replaced last, and the panel's
    // listeners are moved from the dropped exits to the kept ones. updating is set throughout, so
    // control listeners that run during the call return early.
    MWOrder order = getOrder();
    if (order==null) return;
    updating=true;

    try
    {
      Account account = (Account) accountSelector.getValue();
      OrderType type = (OrderType) orderTypeCombo.getValue();
      order.setType( type);
      order.setAction( buyButton.isSelected() ? OrderAction.BUY : OrderAction.SELL);
      // The account's ID is read only for a new order, so a new order needs an account selected.
      if (order.isNew()) order.setAccountID( account.getAccountID());
      order.setAdjustedQuantity( quantityControl.getQuantity());
      
      // Market orders take the ticker's rate ID, the shown price and the optional range. Each
      // spinner is committed before its value is read.
      if (type == OrderType.MKT)
      { 
        order.setRateId( order.getTicker().getRateId());
        commitSpinner( marketPriceSpinner);
        commitSpinner( marketRangeSpinner);
        order.setRate(CollectionUtil.toFloat( marketPriceSpinner.getValue()));
        order.setMarketRange(CollectionUtil.toFloat( marketRangeSpinner.getValue()));
        order.setUseMarketRange( marketRangeCheck.isSelected());
      }

      if (type.isLimit())
      {
        commitSpinner( entryLimitSpinner);
        order.setAdjustedLimitPrice(CollectionUtil.toFloat( entryLimitSpinner.getValue()));
      }
      
      // Stop types and MIT keep their trigger in the aux price.
      if (type.isStop() || type == OrderType.MIT)
      {
        commitSpinner( entryStopSpinner);
        order.setAdjustedAuxPrice( CollectionUtil.toFloat( entryStopSpinner.getValue()));
      }

      if (order.supportsOTH())
      {
        order.setAdjustedOutsideRTH( outsideRthCheck.isSelected());
      }

      order.setAdjustedTif((TIF) tifCombo.getValue());
      if (order.getAdjustedTif().requiresDate())
        order.setAdjustedGTD( CollectionUtil.toDate( gtdDatePicker.getValue()));
      
      order.setAdjustedExpiryDate( getExpiryTime());
        
      TradeRoute rte = (TradeRoute) tradeRouteCombo.getValue();
      if (rte!=null) order.setTradeRoute( rte);

      order.updateAdjustedState(); // Sync up the top level order with adjustments
      MWOrder stopOrder = order.getStopOrder(), trailOrder=order.getTrailOrder(), limitOrder=order.getLimitOrder();
      // Exits take the opposite side of the entry: a buy entry gets sell exits.
      OrderAction action = (buyButton.isSelected() ? OrderAction.SELL : OrderAction.BUY);
      // When canTrade is false, every exit is dropped from the order, whatever the checks show.
      boolean canTrade = canTrade();
      
      if (stopCheck.isSelected() && canTrade)
      {
        Spinner spinner = stopPipsCheck.isSelected() ? stopPipsSpinner : stopAmountSpinner;
        float value = CollectionUtil.toFloat( spinner.getValue());
        // A missing child is created with both base and adjusted values. An existing child gets
        // only adjusted values. Pip mode applies only when the account's service supports pips.
        if (stopOrder==null)
        {
          stopOrder = new MWOrder( order.getAccountID(), order.getTicker(), action, OrderType.STP);
          stopOrder.setQuantity( quantityControl.getQuantity());
          stopOrder.setUsePips(stopPipsCheck.isSelected() && ServiceHome.supportsPips( account));
          stopOrder.setAuxPrice( value);
          stopOrder.setEntryOrder( false);
        }
        
        stopOrder.setAdjustedUsePips( stopPipsCheck.isSelected() &&  ServiceHome.supportsPips( account));
        stopOrder.setAdjustedAuxPrice( value);
        linkChildOrder( order, stopOrder);        
      }
      else stopOrder = null;
      
      if (trailCheck.isSelected() && canTrade)
      {
        Spinner spinner = trailPipsCheck.isSelected() ? trailPipsSpinner : trailAmountSpinner;
        float value = CollectionUtil.toFloat( spinner.getValue());
        if (trailOrder==null)
        {
          trailOrder = new MWOrder( order.getAccountID(), order.getTicker(), action, OrderType.TRAIL);
          trailOrder.setQuantity( quantityControl.getQuantity());
          // The trail's pip flag follows its check without the pips-support test that the stop and
          // limit use.
          trailOrder.setUsePips( trailPipsCheck.isSelected());
          trailOrder.setAuxPrice( value);
          trailOrder.setEntryOrder( false);
        }
        
        trailOrder.setAdjustedUsePips( trailPipsCheck.isSelected());
        trailOrder.setAdjustedAuxPrice( value);

        // Fixed trailing and its point count are sent only to services that support them.
        if (ServiceHome.supportsTrailFixed( account))
        {
          trailOrder.setAdjustedTrailFixed( trailFixedCheck.isSelected());
          trailOrder.setAdjustedTrailPoints(CollectionUtil.toInt( trailPointsSpinner.getValue()));
        }
        linkChildOrder( order, trailOrder);
      } else  trailOrder = null;
         
      if (limitCheck.isSelected() && canTrade)
      {
        Spinner spinner=limitPipsCheck.isSelected() ? limitPipsSpinner : limitAmountSpinner;
        float value = CollectionUtil.toFloat( spinner.getValue());
        if (limitOrder==null)
        {
          limitOrder = new MWOrder( order.getAccountID(), order.getTicker(), action, OrderType.LMT);
          limitOrder.setQuantity( quantityControl.getQuantity());
          limitOrder.setUsePips(limitPipsCheck.isSelected() && ServiceHome.supportsPips( account));
          limitOrder.setLimitPrice( value);
          limitOrder.setEntryOrder( false);
        }
        
        limitOrder.setAdjustedUsePips(limitPipsCheck.isSelected() && ServiceHome.supportsPips( account));
        limitOrder.setAdjustedLimitPrice( value);
        linkChildOrder( order, limitOrder);
        order.setLimitOrder( limitOrder);
      } else limitOrder = null; 
      
      // The panel follows the exits it makes, as it does those its order had, and leaves those it drops.
      for (MWOrder exit : new MWOrder[] { order.getLimitOrder(), order.getStopTrailOrder() }) if (exit!=null) exit.removePropertyChangeListener( this);
      order.setLimitOrder( limitOrder);
      // The single stop-or-trail slot takes the stop when both exist; the check handlers normally
      // keep only one selected.
      order.setStopTrailOrder(stopOrder==null?trailOrder:stopOrder);
      for (MWOrder exit : new MWOrder[] { order.getLimitOrder(), order.getStopTrailOrder() }) if (exit!=null) exit.addPropertyChangeListener( this);
      // Without native OCO support the limit and stop/trail children are linked on the client side.
      if (order.getLimitOrder()!=null && order.getStopTrailOrder()!=null && !ServiceHome.supportsNativeOCO( account))
        OrderDirectory.createClientOCO( CollectionUtil.asList( new MWOrder[] { order.getLimitOrder(), order.getStopTrailOrder()}));      
    }
    finally
    {
      updating=false;
    }
  }
  
  /**
   * Makes the child follow its parent. The parent's order ID becomes the child's parent and trade
   * IDs, and the child takes the parent's account, quantity, TIF and outside-hours flag. The
   * expiry is copied only when the parent's adjusted expiry differs from its base one.
   * updateAdjustedState runs last, after every adjusted field is set.
   */
  private void linkChildOrder( MWOrder o, MWOrder child)
  {
    child.setParentId( o.getOrderId());
    child.setTradeId( o.getOrderId());
    child.setAccountID( o.getAccountID());
    child.setAdjustedGTD( o.getAdjustedGTD());
    child.setAdjustedQuantity( o.getAdjustedQuantity());
    if (!CollectionUtil.isEqual( (Object) o.getExpiryDate(), (Object) o.getAdjustedExpiryDate()))
      child.setAdjustedExpiryDate( o.getAdjustedExpiryDate());
    child.setAdjustedTif( o.getAdjustedTif());
    if (child.getAdjustedTif().requiresDate() && !CollectionUtil.isEqual( o.getGTD(), o.getAdjustedGTD()))
      child.setAdjustedGTD(o.getAdjustedGTD());
    child.setAdjustedOutsideRTH( o.isAdjustedOutsideRTH());          
    child.updateAdjustedState(); 
  }

  /** Keeps the bracket price spinners within valid ranges around the reference price. */
  private void adjustSpinnerBounds()
  {
    MWOrder order = getOrder();
    if (order==null) return;

    // Bounds are relative to the entry price that the exits will be measured from; see
    // getReferencePrice.
    float refPrice = getReferencePrice();
    boolean isBuy = buyButton.isSelected();
    double tk = order.getTicker().getTickSize();
    
    Account account = (Account) accountSelector.getValue();
    boolean usePips = ServiceHome.supportsPips( account);
    // With pips supported and both stop and limit in pip mode, there is no price range to set.
    if (usePips && stopPipsCheck.isSelected() && limitPipsCheck.isSelected()) return;
    
    OrderPreset preset = order.getInstrument().getOrderPreset();
    // Default distances are the preset's offsets in ticks times the tick size. Anything under one
    // tick becomes 10 ticks. Example: tick 0.25 with no preset gives 2.5.
    float defStopAmount = preset==null ? 0 : (float) Math.abs( preset.getStopOffset()) * (float)tk;
    float defLimitAmount = preset==null ? 0 : (float) Math.abs( preset.getLimitOffset()) * (float)tk;    
    if (defLimitAmount < tk) defLimitAmount = (float)(10 * tk);
    if (defStopAmount < tk) defStopAmount = (float)(10 * tk);
    
    float stopPrice = CollectionUtil.toFloat( stopAmountSpinner.getValue());
    float limitPrice = CollectionUtil.toFloat( limitAmountSpinner.getValue());
    // The spinner maximum is 9999 for ticks of 0.0001 or finer, else 999999.
    int max = 999999;
    if (tk <= 0.0001) max = 9999;
    
    if (isBuy)
    {
      // A buy's stop must sit at least one tick below the reference price. Otherwise it moves to
      // the reference price minus the default distance. Example: reference 100, tick 0.25 and stop
      // 100 give 97.5, and a limit of 100 becomes 102.5.
      if (stopPrice >= refPrice - tk || stopPrice <= 0) stopPrice = refPrice-defStopAmount;
      if (stopPrice >= refPrice - tk) stopPrice = (float) (refPrice-tk);
      if (stopPrice <= 0) stopPrice = 0;

      if (limitPrice <= refPrice + tk) limitPrice = refPrice+defLimitAmount;
      if (limitPrice <= refPrice + tk) limitPrice = (float) (refPrice+tk);
      if (limitPrice <= 0) limitPrice = 0;

      // The stop's upper bound is one tick under the reference price. A reference price of one
      // tick or less makes that non-positive, so the large cap is used instead.
      double upperStopLimit = refPrice-tk;
      if (upperStopLimit <= 0)
      {
        upperStopLimit = (tk <= 0.0001 ? 9999d : 999999d);
      }

      if (stopPrice < 0) stopPrice = 0;
      if (stopPrice >  upperStopLimit) stopPrice = (float)upperStopLimit;
      if (limitPrice > 999999) limitPrice = 999999;
      
      // Only spinners showing prices get a new range; pip spinners keep theirs.
      if (!usePips || !stopPipsCheck.isSelected())
        UIUtil.setDoubleSpinnerFactory( stopAmountSpinner, stopPrice, 0, upperStopLimit, tk);
      if (!usePips || !limitPipsCheck.isSelected())
        UIUtil.setDoubleSpinnerFactory( limitAmountSpinner, limitPrice, refPrice+tk, max, tk);
    }
    else
    {
      // A sell mirrors a buy: the stop must be at least one tick above the reference price and the
      // limit at least one tick below it.
      if (stopPrice <= refPrice+tk) stopPrice = refPrice+defStopAmount;
      if (stopPrice <= refPrice+tk) stopPrice = (float) (refPrice+tk);

      if (limitPrice >= refPrice-tk || limitPrice <= 0)  limitPrice = refPrice-defLimitAmount;
      if (limitPrice >= refPrice-tk)  limitPrice = (float) (refPrice-tk);

      double upperLimit = refPrice-tk;
      if (upperLimit <= 0)
      {
        upperLimit = (tk <= 0.0001 ? 9999d : 999999d);
      }
      
      if (limitPrice < 0 ) limitPrice = 0;
      if (limitPrice > upperLimit) limitPrice = (float) upperLimit;
      if (stopPrice > 999999) stopPrice = 999999;
      
      if (!usePips || !stopPipsCheck.isSelected())
        UIUtil.setDoubleSpinnerFactory( stopAmountSpinner, stopPrice, refPrice+tk, max, tk);
      if (!usePips || !limitPipsCheck.isSelected())
        UIUtil.setDoubleSpinnerFactory( limitAmountSpinner, limitPrice, 0, upperLimit, tk);
    }
 
    // The ticker's tick size is applied to the price spinners after their ranges are set.
    if (!usePips || !limitPipsCheck.isSelected()) BarSizeUtil.applyTickSize( limitAmountSpinner, order.getTicker());
    if (!usePips || !stopPipsCheck.isSelected()) BarSizeUtil.applyTickSize( stopAmountSpinner, order.getTicker());
  }

  /**
   * Label for a P&L preview, in white text over the profit or loss background set later.
   */
  private Label createPriceLabel()
  {
    Label label=createLabel( "");
    label.setMinWidth( scaled( 50));
    label.setPrefWidth( scaled( 70));
    label.setStyle( "-fx-text-fill: white;");
    return label;
  }

  /**
   * Reads the value each exit shows and turns pip values into prices around the reference price.
   * The labels then show signed P&L: the limit as a profit and the stop and trail as losses, using
   * absolute values, so a pip value's sign does not flip a label. Example: buy, reference 1.2000,
   * limit of 50 pips at 0.0001 gives a price of 1.2050.
   */
  private void updatePnlLabels()
  {
    MWInstrument inst = getInstrument();
    if (inst ==null) return;

    Account account = (Account) accountSelector.getValue();
    String currency = BarSizeUtil.getCurrency( account);

    float refPrice = getReferencePrice();
    float stopPrice = CollectionUtil.toFloat( stopPipsCheck.isSelected() ? stopPipsSpinner.getValue() : stopAmountSpinner.getValue());
    float limitPrice = CollectionUtil.toFloat( limitPipsCheck.isSelected() ? limitPipsSpinner.getValue() : limitAmountSpinner.getValue());
    float trailPrice = CollectionUtil.toFloat( trailPipsCheck.isSelected() ? trailPipsSpinner.getValue() : trailAmountSpinner.getValue());
    
    // Convert pip offsets into prices
    if (stopPipsCheck.isSelected())
      stopPrice =  inst.round( (float)(buyButton.isSelected()  ? refPrice - stopPrice * inst.getPointSize() : refPrice + stopPrice * inst.getPointSize()));
        
    if (limitPipsCheck.isSelected())
      limitPrice = inst.round( (float)(buyButton.isSelected() ? refPrice + limitPrice * inst.getPointSize() : refPrice - limitPrice * inst.getPointSize()));
              
    if (trailPipsCheck.isSelected())
      trailPrice =  inst.round( (float)(buyButton.isSelected() ? refPrice - trailPrice * inst.getPointSize() : refPrice + trailPrice * inst.getPointSize()));
    
    // For offset-style trails the value is a distance, so it is applied to the reference price
    // here (pips are already a price).
    else if (ServiceHome.isTrailOffset( account))
      trailPrice = inst.round( buyButton.isSelected()?refPrice-trailPrice:refPrice+trailPrice);
        
    // The quantity comes from the quantity control, and the result is converted into the account's
    // currency.
    double stopPnl = -1 * Math.abs( inst.calcPnLAndConvert( stopPrice, refPrice, quantityControl.getQuantity(), currency));

    double limitPnl = Math.abs( inst.calcPnLAndConvert( limitPrice, refPrice, quantityControl.getQuantity(), currency));
    
    double trailPnl = -1 * Math.abs( inst.calcPnLAndConvert( trailPrice, refPrice, quantityControl.getQuantity(), currency));
        
    // An unchecked exit gets no background and an empty label.
    if (limitCheck.isSelected())
      setProfitBackground( limitLabel);
    else
      limitLabel.setBackground( null);

    if (stopCheck.isSelected())
      setLossBackground( stopLabel);
    else
      stopLabel.setBackground( null);

    if (trailCheck.isSelected())
      setLossBackground( trailLabel);
    else
      trailLabel.setBackground( null);

    limitLabel.setText( limitCheck.isSelected() ? BarSizeUtil.formatPnL( limitPnl) : "");
    stopLabel.setText( stopCheck.isSelected() ? BarSizeUtil.formatPnL( stopPnl) : "");
    trailLabel.setText( trailCheck.isSelected() ? BarSizeUtil.formatPnL( trailPnl) : "");
  }

  /**
   * Enables each exit's controls only when its check is selected, the panel is enabled and
   * canTrade allows the side. The points spinner also needs the fixed check. Unlike refreshState,
   * it ignores whether the order can be edited.
   */
  private void updateSpinnerEnabled()
  {
    boolean canTrade = canTrade(), enabled;
    
    enabled = stopCheck.isSelected() && !isDisable() && canTrade;
    stopAmountSpinner.setDisable( !enabled);
    stopPipsSpinner.setDisable( !enabled);
    stopPipsCheck.setDisable( !enabled);
    
    enabled = limitCheck.isSelected() && !isDisable() && canTrade;
    limitAmountSpinner.setDisable( !enabled);
    limitPipsSpinner.setDisable( !enabled);
    limitPipsCheck.setDisable( !enabled);
    
    enabled = trailCheck.isSelected() && !isDisable() && canTrade;
    trailAmountSpinner.setDisable( !enabled);
    trailPipsSpinner.setDisable( !enabled);
    trailPipsCheck.setDisable( !enabled);
    trailFixedCheck.setDisable( !enabled);
    trailPointsSpinner.setDisable( !enabled || !trailFixedCheck.isSelected());
  }

  /** Updates the enabled state of the controls. */
  @Override
  public void refreshState()
  {
    Account account = (Account) accountSelector.getValue();
    buyButton.setDisable( isDisable());
    sellButton.setDisable( isDisable());
    
    MWOrder order = getOrder();
    boolean isNew = order!=null && order.isNew();
    // A panel with no order counts as neither new nor filled, so isEditable is false and most
    // inputs stay disabled until an order is set.
    boolean filled = order==null?false:order.isFilled();
    boolean isEditable = order!=null && !filled && !isDisable();
    
    // The order type, the outside-hours flag and the account can change only before the order is
    // sent.
    if (isNew)
    {
      orderTypeCombo.setDisable( isDisable());
      outsideRthCheck.setDisable( isDisable());
      accountSelector.setDisable( isDisable());
    }
    else
    {
      accountSelector.setDisable(true);
      orderTypeCombo.setDisable( true);
      outsideRthCheck.setDisable( true);
    }

    quantityControl.setDisable( !isEditable);
    entryLimitSpinner.setDisable( !isEditable);
    entryStopSpinner.setDisable( !isEditable);
    gtdDatePicker.setDisable( !isEditable);

    // For these accounts, TIF, expiry and quantity can be edited only on an entry order; an exit
    // takes them from its parent through linkChildOrder.
    if (ServiceHome.isAccountReady( account))
    {
      if (order!=null && order.isEntryOrder())
      {
        tifCombo.setDisable( !isEditable);
        quantityControl.setDisable( !isEditable);
        expiryCombo.setDisable( !isEditable);
      }
      else
      {
        tifCombo.setDisable( true);
        expiryCombo.setDisable( true);
        quantityControl.setDisable( true);
      }
    }
    else if (ServiceHome.canModifyTif( account) || isNew)
    {
      tifCombo.setDisable( !isEditable);
      expiryCombo.setDisable( !isEditable);
      quantityControl.setDisable( !isEditable);
    }
    else
    {
      tifCombo.setDisable( true);
      expiryCombo.setDisable( true);
      quantityControl.setDisable( !isEditable);
    }
    
    marketRangeCheck.setDisable( !isMarketOrder() || !isEditable);
    marketRangeSpinner.setDisable( !isMarketOrder() || !marketRangeCheck.isSelected() || !isEditable);
    // The trade route is fixed once the order is sent.
    tradeRouteCombo.setDisable( !isNew);

    // Hedging limits lock every exit control when the side would trade against the open position.
    boolean cant = !canTrade();
    
    limitCheck.setDisable( !isEditable || cant);
    stopCheck.setDisable( !isEditable || cant);
    trailCheck.setDisable( !isEditable || cant);
    
    trailAmountSpinner.setDisable( !trailCheck.isSelected() || !isEditable || cant);
    trailPipsSpinner.setDisable( !trailCheck.isSelected() || !isEditable || cant);
    trailPipsCheck.setDisable( !trailCheck.isSelected() || !isEditable || cant);
    trailFixedCheck.setDisable( !trailCheck.isSelected() || !isEditable || cant);
    trailPointsSpinner.setDisable( !trailCheck.isSelected() || !trailFixedCheck.isSelected() || !isEditable || cant);
    
    limitAmountSpinner.setDisable( !limitCheck.isSelected() || !isEditable || cant);
    limitPipsSpinner.setDisable( !limitCheck.isSelected() || !isEditable || cant);
    limitPipsCheck.setDisable( !limitCheck.isSelected() || !isEditable || cant);
    
    if (stopCheck.isSelected())
    {
      stopAmountSpinner.setDisable( !isEditable || cant);
      stopPipsSpinner.setDisable( !isEditable || cant);
      stopPipsCheck.setDisable( !isEditable || cant);      
    }
    else
    {
      stopAmountSpinner.setDisable( true);
      stopPipsSpinner.setDisable( true);
      stopPipsCheck.setDisable( true);
    }
  }

  /**
   * True unless the account's service prevents hedging and the selected side opposes the position.
   * Example: a position of −5 with Buy selected returns false, while a flat position allows either
   * side. No account means true.
   */
  private boolean canTrade()
  {
    Account account=(Account) accountSelector.getValue();
    if (account==null) return true;
    
    if (ServiceHome.preventsHedging( account))
    {
      float qty = PositionDirectory.getPosition( getInstrument(), account);
      if (buyButton.isSelected() && qty < 0) return false;
      if (sellButton.isSelected() && qty > 0) return false;
    }
    return true;
  }
  
  private boolean isMarketOrder()
  {
    return orderTypeCombo.getValue() == OrderType.MKT;
  }

  /** Rebuild the main grid. */
  private void rebuildMainGrid()
  {
    final Account account = (Account) accountSelector.getValue();
    final OrderType type = (OrderType) orderTypeCombo.getValue();
    final MWOrder order = getOrder();
    int row = 0;

    mainGrid.getChildren().clear();
    mainGrid.add( buySellBox, 0, row++, 2, 1);
    if (!getAccountSelectorHidden()) mainGrid.addRow( row++, createFieldLabel( "LBL_ACCOUNT"), accountSelector);
    mainGrid.addRow( row++, createFieldLabel( "LBL_QUANTITY"), quantityControl);
    HBox box = createHBox( new Node[] { orderTypeCombo});
    mainGrid.addRow( row++, createFieldLabel( "LBL_TYPE"), box);

    // The market price and range controls join the type row only when the account row is shown,
    // the type is MKT and the service supports a market range.
    if (!getAccountSelectorHidden() && isMarketOrder() && ServiceHome.supportsMarketRange( account))
    {
      box.getChildren().addAll( marketPriceSpinner, marketRangeSpinner, marketRangeCheck);
      marketBoxShown=true;
    }
    else marketBoxShown=false;
    
    if (type.isLimit()) mainGrid.addRow( row++, createFieldLabel( "LBL_LMT_PRICE"), entryLimitSpinner);
    // Trigger types show the entry stop spinner under a label chosen by getTriggerLabelText.
    if (type.isTrigger()) mainGrid.addRow( row++, createFieldLabel( getTriggerLabelText()), entryStopSpinner);

    if (ServiceHome.supportsTif( account))
    {
      mainGrid.addRow( row++, createFieldLabel( "LBL_EXPIRES"), tifCombo);
      // The cancel-date row depends on the order's adjusted TIF, so with no order it is never
      // shown.
      if (order!=null && order.getAdjustedTif()!=null && order.getAdjustedTif().requiresDate())
        mainGrid.addRow( row++, createFieldLabel( "LBL_CANCEL_DATE"), gtdDatePicker);
    }

    if (ServiceHome.supportsExpiry( account))
      mainGrid.addRow( row++, createFieldLabel( "LBL_EXPIRES"), expiryCombo);
    if (ServiceHome.supportsTradeRoute( account))
    mainGrid.addRow( row++, createFieldLabel( "LBL_TRADE_ROUTE"), tradeRouteCombo);
    
    if (order!=null && order.supportsOTH())
    mainGrid.addRow( row++, createFieldLabel( "LBL_TRIGGER_OTH"), outsideRthCheck);
    
    if (order!=null && order.getStatus() == OrderStatus.PENDING_REVIEW)
    {
      Label label = createMessageLabel( "MSG_ORDER_PENDING_REVIEW");
      label.setBackground( Colors.getPendingReviewBG());
      // The pending-review note spans four columns under the fields.
      mainGrid.add( label, 0, row++, 4, 1);
    }
  }

  /**
   * Each row holds the exit's check and the spinner for its current pip mode. The pip check
   * appears when the service supports pips, and the P&L label unless the account selector is
   * hidden. The trail row needs both trail orders and trail brackets.
   */
  private void rebuildBracketGrid()
  {
    Account account = (Account) accountSelector.getValue();
    GridPane g = bracketGrid;
    int row, col;
    g.getChildren().clear();
    
    // Rows are limit, stop, trailing stop.
    col=0;
    row=0;
    g.add( limitCheck, col++, row);
    g.add( limitPipsCheck.isSelected() ? limitPipsSpinner : limitAmountSpinner, col++, row);    
    if (ServiceHome.supportsPips( account)) g.add( limitPipsCheck, col++, row);
    if (!getAccountSelectorHidden()) g.add( limitLabel, col++, row);

    row++;
    col=0;
    g.add( stopCheck, col++, row);
    g.add( stopPipsCheck.isSelected() ? stopPipsSpinner : stopAmountSpinner, col++, row);    
    if (ServiceHome.supportsPips( account)) g.add( stopPipsCheck, col++, row);
    if (!getAccountSelectorHidden()) g.add( stopLabel, col++, row);
        
    col=0;
    row++;

    if (ServiceHome.supportsTrailOrders( account) && ServiceHome.supportsTrailBrackets( account))
    {
      g.add( trailCheck, col++, row);
      g.add( trailPipsCheck.isSelected() ? trailPipsSpinner : trailAmountSpinner, col++, row);
      // The trail pip check is shown only for ready accounts. Otherwise, where pips are supported,
      // its column is skipped so the trail's label lines up with the rows above.
      if (ServiceHome.isAccountReady( account))
        g.add( trailPipsCheck, col++, row);
      else if (ServiceHome.supportsPips( account)) col++;
      
      if (!getAccountSelectorHidden())
      {
        g.add( trailLabel, col++, row);
        if (ServiceHome.supportsTrailFixed( account))
        {
          // The fixed-trail check and its points spinner take an extra row below the trail.
          row++;
          g.addRow( row, trailFixedCheck, trailPointsSpinner);
        }
      }
    }
  }

  /**
   * Ticker events update only the market price. Any other event seen on a filled or cancelled
   * order, or on a rejected one outside a ticket, clears the order. The remaining order events are
   * filtered to the listed properties and applied to the controls later, on the FX thread.
   */
  @Override
  public void propertyChange( PropertyChangeEvent evnt)
  {
    final MWOrder order = getOrder();
    if (order == null || ignoreOrderChanges) return;
    
    // Keep the market price in sync with the ticker.
    if (marketBoxShown && evnt.getSource() instanceof Ticker)
    {
      Ticker t = (Ticker)evnt.getSource();
      // Events from a ticker for another instrument are ignored.
      if (t.getInstrument() != order.getInstrument()) return;
      if (isMarketOrder() && !priceSyncing)
      {
        priceSyncing=true;
        Platform.runLater( () -> {
          // A sell shows the bid and a buy the ask; priceSyncing is cleared inside the runnable,
          // so the next tick may queue another.
          marketPriceSpinner.getValueFactory().setValue( order.isSell()?(double)t.getBidPrice():t.getAskPrice());
          priceSyncing=false;
        });
      }
      return;
    }
    
    // Any event seen while the order is filled or cancelled clears it from the panel, and a refused one from a chart's panel, which has no Submit to send it again.
    if (order.isFilled() || order.isCancelled() || order.isRejected() && !(getOwner() instanceof OrderTicket))
    {
      setOrder( null);
      return;
    }

    if (!(evnt.getSource() instanceof MWOrder)) return;

    final String key = evnt.getPropertyName();
    // Only these properties affect the controls; every other order event is dropped here.
    if (!CollectionUtil.isOneOf( key, new String[] {"status", "action", "limitPrice", "adjustedLimitPrice",
                                  "accountID", "auxPrice", "adjustedAuxPrice", "usePips", "adjustedUsePips",
                                  "trailPoints", "adjustedTrailPoints", "quantity", "adjustedQuantity",
                                  "tif", "adjustedTif", "GTD", "adjustedGTD", "type", "limitOrder", "stopTrailOrder",
                                  "expiryDate", "adjustedExpiryDate"}))
      return;
    
    final MWOrder change = (MWOrder) evnt.getSource();

    // By the time the runnable runs, the order may have changed or the panel been destroyed, so
    // both are checked again.
    Platform.runLater( () -> {
      final MWOrder order2 = getOrder();
      if (order2==null || destroyed) return;
      
      // A change of pip mode re-reads every exit control from the children and swaps the shown
      // spinners.
      if (CollectionUtil.isOneOf( key, new String[] {"usePips", "adjustedUsePips"}))
      {
        refreshBracketControls();
        rebuildBracketGrid();
        return;
      }
      
      // Exit children are matched by identity. Only their price keys update a spinner, the one for
      // the child's pip mode, and other keys from a child end here.
      if (change == order2.getStopOrder())
      {
        if (CollectionUtil.isOneOf( key, new String[] {"auxPrice", "adjustedAuxPrice"}))
          (change.isAdjustedUsePips() ? stopPipsSpinner : stopAmountSpinner).getValueFactory().setValue( (double) order2.getStopOrder().getAdjustedAuxPrice());
      }
      else
      if (change == order2.getTrailOrder())
      {
        if (CollectionUtil.isOneOf( key, new String[] {"auxPrice", "adjustedAuxPrice"}))
          (change.isAdjustedUsePips() ? trailPipsSpinner : trailAmountSpinner).getValueFactory().setValue( (double) order2.getTrailOrder().getAdjustedAuxPrice());
      }
      else
      if (change == order2.getLimitOrder())
      {
        if (CollectionUtil.isOneOf( key, new String[] {"limitPrice", "adjustedLimitPrice"}))
          (change.isAdjustedUsePips() ? limitPipsSpinner : limitAmountSpinner).getValueFactory().setValue( (double) order2.getLimitOrder().getAdjustedLimitPrice()); 
      }
  
      else
      // a refused order stays, to be corrected and sent again
      if (key.equals( "status") && order2.isCancelled() && !order2.isRejected())
      {
        setOrder( null);
        return;
      }
      else
      if (CollectionUtil.isOneOf( key, new String[] {"limitPrice", "adjustedLimitPrice"}))
        entryLimitSpinner.getValueFactory().setValue( (double) order2.getAdjustedLimitPrice());

      else
      if (CollectionUtil.isOneOf( key, new String[] {"auxPrice", "adjustedAuxPrice"}))
        entryStopSpinner.getValueFactory().setValue( (double) order2.getAdjustedAuxPrice());

      else
      if (CollectionUtil.isOneOf( key, new String[] {"quantity", "adjustedQuantity"}))
        quantityControl.setQuantity( order2.getAdjustedQuantity());

      else
      if (CollectionUtil.isOneOf( key, new String[] {"tif", "adjustedTif"}))
        tifCombo.setValue( order2.getAdjustedTif());
      else
      if (CollectionUtil.isOneOf( key, new String[] {"expiryDate", "adjustedExpiryDate"}))
      {
        // With no adjusted expiry the instrument's default is shown. Otherwise the options are
        // rebuilt around the order's date and the first is selected.
        if (order2.getAdjustedExpiryDate()==null)
          expiryCombo.setValue( order2.getInstrument().getDefaultExpiry());
        else
        {
          expiryCombo.getItems().setAll( BarSizeUtil.getExpiryOptions( order2.getAdjustedExpiryDate(), order2.getAccount(), order2.getInstrument()));
          expiryCombo.getSelectionModel().select( 0);
        }
      }
      else
      if (CollectionUtil.isOneOf( key, new String[] {"GTD", "adjustedGTD"}))
      {
        if (order2.getAdjustedGTD()!=null)
          gtdDatePicker.setValue( CollectionUtil.toLocalDate( order2.getAdjustedGTD()));
        else gtdDatePicker.setValue( LocalDate.now().plusDays( 1)); 
      }
      else
      if (CollectionUtil.isOneOf( key, new String[] {"type", "action", "limitOrder", "stopTrailOrder"}))
        refreshFromOrder();
      else
      if (key.equals( "accountID"))
        accountSelector.setValue( order2.getAccount());
    });
  }
 
  /**
   * With updating set, refills every control from the order, or from defaults without one, then
   * rebuilds both grids. It shows or hides the bracket grid and updates each control's enabled
   * state. The instrument falls back to the order's own when none is set.
   */
  private void refreshFromOrder()
  {
    updating = true;
    try
    {
      MWInstrument inst = getInstrument();
      MWOrder order = getOrder();      
      if (inst==null && order!=null) inst = order.getInstrument();
      if (order!=null) accountSelector.setValue( order.getAccount());
      
      Account account = (Account) accountSelector.getValue();

      buyButton.setSelected( order!=null && order.isBuy());
      sellButton.setSelected( order!=null && order.isSell());      
      
      final OrderType curType = order==null ? (OrderType) orderTypeCombo.getValue() : order.getType();
      // The types on offer come from the account's service. The current type, the order's or else
      // the combo's, is kept, and the first type is used when there is none.
      orderTypeCombo.getItems().setAll( ServiceHome.getOrderTypes( account));

      if (curType!=null) orderTypeCombo.setValue( curType);
      else orderTypeCombo.getSelectionModel().select( 0);

      // The TIF is DAY, then the instrument's default, then the order's adjusted TIF. A null TIF
      // selects the first entry in the account's TIF list.
      TIF tif = TIF.DAY;
      if (inst!=null) tif = inst.getDefaultTIF();
      if (order!=null) tif = order.getAdjustedTif();      
      tifCombo.getItems().setAll( ServiceHome.getTIFs( account, inst, (OrderType)orderTypeCombo.getValue()));

      if (tif!=null) tifCombo.setValue( tif);
      else tifCombo.getSelectionModel().select( 0);

      // With no order the expiry is ONE_DAY. With an order that has no expiry, the instrument's
      // default is used.
      Object expiry = order == null ? OrderExpiry.ONE_DAY : order.getAdjustedExpiryDate();
      if (expiry==null && inst!=null) expiry = inst.getDefaultExpiry();
      
      expiryCombo.getItems().setAll( BarSizeUtil.getExpiryOptions( order == null ? null : order.getAdjustedExpiryDate(), account, inst));
      // The order's own expiry time is the first choice, shown as its date.
      if (expiry instanceof Long) expiry = expiryCombo.getItems().get( 0);
      if (expiry!=null) expiryCombo.setValue( expiry);
      else expiryCombo.getSelectionModel().select( 0);
      
      float qty = 1;
      if (inst!=null) qty = inst.getDefaultQuantity();
      if (order!=null) qty = order.getAdjustedQuantity();
      // Quantity is set only when an instrument is known; for an order this is its adjusted
      // quantity.
      if (inst!=null) quantityControl.setQuantity( qty);      
      
      if (order!=null && order.getTradeRoute()!=null) tradeRouteCombo.setValue( order.getTradeRoute());
      outsideRthCheck.setSelected( order == null ? false : order.isAdjustedOutsideRTH());

      // Market range defaults to 0.1 when the order has none.
      marketRangeSpinner.getValueFactory().setValue( order!=null && order.getMarketRange() > 0 ? 
                                                     (double) order.getMarketRange() : 0.1);
      marketRangeCheck.setSelected( order == null ? false : order.isUseMarketRange());
      
      entryLimitSpinner.getValueFactory().setValue( order == null ? getDefaultPrice() : (double)order.getAdjustedLimitPrice());      
      entryStopSpinner.getValueFactory().setValue( order==null? getDefaultPrice():(double)order.getAdjustedAuxPrice());

      // The picker shows the order's adjusted GTD when the order has a base GTD; otherwise it
      // shows tomorrow.
      if (order!=null && order.getGTD()!=null)
        gtdDatePicker.setValue( CollectionUtil.toLocalDate( order.getAdjustedGTD()));
      else gtdDatePicker.setValue( LocalDate.now().plusDays( 1));
      
      // Bracket controls are filled before the grids are rebuilt, because rebuildBracketGrid picks
      // each spinner from its pip check.
      refreshBracketControls();
      rebuildMainGrid();
      rebuildBracketGrid();

      // Brackets are shown only for these entry types and never for child orders.
      boolean showBracket=true;
      boolean bracketableType = CollectionUtil.isOneOf( (OrderType)orderTypeCombo.getValue(), 
                                    new Object[] { OrderType.LMT, OrderType.STP,
                                      OrderType.MKT, OrderType.MIT, OrderType.STPLMT});
      if (!bracketableType) showBracket=false;
      if (order!=null && order.hasParent()) showBracket=false;
      // Children are replaced only when the layout actually changes, so repeated refreshes keep
      // the same nodes in place.
      if (!getChildren().contains( mainGrid) || 
           showBracket != getChildren().contains( bracketGrid))
      {
        List<Node> n = new ArrayList<>();
        n.add( mainGrid);
        if (showBracket) n.add( bracketGrid);
        getChildren().setAll( n);
      }

      // refreshState runs while updating is still set; the order listener calls it again after
      // clearing it.
      refreshState();
    }
    finally
    {
      updating=false;
    }
  }

  /** Reset the bracket order controls based on the current order. */
  private void refreshBracketControls()
  {
    // Pip checks are set first, because they decide which spinner receives each child's price.
    // Absent children give unchecked exits and 0 values.
    MWOrder order = getOrder();
    MWOrder limit = order==null?null:order.getLimitOrder();
    MWOrder stop = order==null?null:order.getStopOrder();
    MWOrder trail = order==null?null:order.getTrailOrder();
      
    Account account = (Account) accountSelector.getValue();
    
    // Without pip support, the limit and stop use prices, and the trail uses pips only if the
    // service says so. With support, each check follows the child's flag, or the app default when
    // there is no child; the trail does this only for ready accounts.
    if (!ServiceHome.supportsPips( account))
    {
      limitPipsCheck.setSelected( false);
      stopPipsCheck.setSelected( false);          
      trailPipsCheck.setSelected( ServiceHome.usesTrailPips( account));
    }
    else
    {
      limitPipsCheck.setSelected(  limit==null? AppSettings.isUsePipsDefault() : limit.isAdjustedUsePips() );
      stopPipsCheck.setSelected( stop==null ? AppSettings.isUsePipsDefault() : stop.isAdjustedUsePips() );
  
      if (ServiceHome.isAccountReady( account))
        trailPipsCheck.setSelected( trail==null ? AppSettings.isUsePipsDefault() : trail.isAdjustedUsePips());
      else
        trailPipsCheck.setSelected( ServiceHome.usesTrailPips( account));
    }
    
    limitCheck.setSelected( limit!=null);
    stopCheck.setSelected( stop!=null);
    trailCheck.setSelected( trail!=null);
    double limitPrice = limit==null? 0 : limit.getAdjustedLimitPrice();
    double stopPrice = stop==null? 0 : stop.getAdjustedAuxPrice();
    double trailPrice = trail==null? 0 : trail.getAdjustedAuxPrice();

    (limitPipsCheck.isSelected() ? limitPipsSpinner : limitAmountSpinner).getValueFactory().setValue( limitPrice);
    (stopPipsCheck.isSelected() ? stopPipsSpinner : stopAmountSpinner).getValueFactory().setValue( stopPrice);

    (trailPipsCheck.isSelected() ? trailPipsSpinner : trailAmountSpinner).getValueFactory().setValue( trailPrice);
    // Trail points and the fixed flag are loaded only from an existing trail child; otherwise they
    // keep their last values.
    if (trail!=null)
    {
      trailPointsSpinner.getValueFactory().setValue( trail.getTrailPoints());
      trailFixedCheck.setSelected( trail.isTrailFixed());
    }
    
    updatePnlLabels();
  }
  
  /**
   * STP, TRAIL and STPLMT entries measure exits from the entry stop spinner. MKT with an order
   * uses the live ask for a buy or bid for a sell. Everything else, including LMT, MIT and MKT
   * without an order, uses the entry limit spinner.
   */
  private float getReferencePrice()
  {
    final OrderType type = (OrderType) orderTypeCombo.getValue();
    final MWOrder order = getOrder();
    
    if (CollectionUtil.isOneOf( type, new Object[] { OrderType.STP, OrderType.TRAIL, OrderType.STPLMT}))
      return CollectionUtil.toFloat( entryStopSpinner.getValue());
    else
    if (type==OrderType.MKT && order!=null)
      return buyButton.isSelected() ? order.getTicker().getAskPrice() : order.getTicker().getBidPrice();
    return CollectionUtil.toFloat( entryLimitSpinner.getValue());    
  }
  

  /**
   * The label depends on the type. A trail shows a price label when the account's service treats
   * the trail as a price, and a trail-amount label otherwise.
   */
  private String getTriggerLabelText()
  {
    Account account = (Account) accountSelector.getValue();
    OrderType type = (OrderType)orderTypeCombo.getValue();
    if (type==null) return getString( "LBL_AUX_PRICE");

    switch (type)
    {
      case STP:
      case STPLMT:
        return getString( "LBL_STOP_PRICE");
      case TRAIL:
        return ServiceHome.isTrailPrice( account) ? getString( "LBL_PRICE") : getString( "LBL_TRAIL_AMT");        
      case MIT:
      case LIT:
        return getString( "LBL_TRIGGER_PRICE");
      default:
        return getString( "LBL_AUX_PRICE");
    }
  }

  /**
   * Uses the order's ticker. Without an order it uses the chart graph's ticker, then the live
   * ticker for the instrument, or null when there is no instrument.
   */
  private Ticker getTicker()
  {
    MWOrder order = getOrder();
    if (order==null)
    {
      // Prefer the chart ticker when one is available.
      if (tradingContext!=null)
      {
        CompositeGraph cg = tradingContext.getGraph();
        if (cg!=null && cg.getTicker()!=null)
          return cg.getTicker();
      }

      MWInstrument i = getInstrument();
      if (i==null) return null;
      return LiveTicker.get( i);
    }
    return order.getTicker();
  }
  
  /**
   * Picks the offset by type: limit, trail or stop. When a trail is not a price, the offset itself
   * is returned, in pips where the service uses trail pips. Otherwise a buy starts from the ask
   * and a sell from the bid with the offset negated. Stops and trails add the offset and limits
   * subtract it. Example: buy, ask 100, stop offset 2 gives 102, and the limit with offset 2 gives
   * 98.
   */
  private double getDefaultPrice()
  {
    double val;
    OrderType type = (OrderType) orderTypeCombo.getValue();
    MWInstrument inst = getInstrument();
    // With no instrument the default is 0.
    if (inst==null) return 0;
    
    Ticker ticker = getTicker();
    double mul = inst.isCash() ? 100 : 10;
    double ts = mul * ticker.getTickSize();
    
    if (type.isLimit())
      val = inst.getLimitOffsetAmount();
    else if (type.isTrail())
      val = inst.getTrailOffsetAmount(); 
    else
      val = inst.getStopOffsetAmount();
      
    // Where the trail is not a price, the trail amount itself (in pips where the trail is in pips).
    Account account = (Account) accountSelector.getValue();
    if (type.isTrail() && !ServiceHome.isTrailPrice( account)) return ServiceHome.usesTrailPips( account) ? inst.getTrailOffsetPips() : inst.round( val);
    double price = buyButton.isSelected() ? ticker.getAskPrice() : ticker.getBidPrice();
    if (sellButton.isSelected()) val*=-1;

    if (type.isStop() || type.isTrail())
      return inst.round( price + val);
    else if (type.isLimit())
      return inst.round( price - val);
    else
      return inst.round( price);
  }

  /** Price of the current order as the panel shows it, or the market price when there is no order. */
  private float getCurrentPrice()
  {
    if (getOrder()==null)
    {
      Ticker ticker = getTicker();
      if (ticker==null) return 0;
      return buyButton.isSelected() ? ticker.getAskPrice() : ticker.getBidPrice();
    }
    // The entry's price in its spinners, where an edit goes before the order takes it (the market's for a market entry).
    return getReferencePrice();
  }
  
  /** Order Entry Specific Price Spinner Creator. */
  private static Spinner createPriceSpinner( MWInstrument inst, double defaultValue)
  {
    double tick = 0.1;
    if (inst!=null) tick = inst.getPointSize()==inst.getMinTick() ? 1 : 0.1;
    double maxVal = 99999;
    if (defaultValue > maxVal) defaultValue=maxVal;
    if (defaultValue < -maxVal) defaultValue=-maxVal;      
    Spinner spin =  UIUtil.createDoubleSpinner( CollectionUtil.roundToIncrement(defaultValue,tick), -maxVal, maxVal, tick);
    spin.setPrefWidth( UIUtil.scaleToFont( 90));
    return spin;
  }
}
