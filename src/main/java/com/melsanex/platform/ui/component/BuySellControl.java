/*
 * Shows a live bid/ask panel for one ticker: a canvas with sell and buy areas, an instrument label
 * whose quantity sizes orders, a time text and an optional close button. Ticker property changes
 * are grouped into 200-unit time buckets and redrawn on the FX thread, and a changed price is
 * redrawn again without its comparison marker after FLASH_DURATION. Mouse movement sets an order
 * cursor from the area and modifier keys, and BuySellClickHandler then calls placeOrder, which
 * builds the order type the cursor names. initFonts needs to run before the constructor and
 * setSize, which read the static font sets.
 */
package com.melsanex.platform.ui.component;

import static com.melsanex.common.CommonContext.putCached;
import static com.melsanex.common.Util.toFloat;
import static com.melsanex.platform.common.Enums.MouseClick.DOUBLE_CLICK;
import static com.melsanex.platform.common.Enums.OrderAction.BUY;
import static com.melsanex.platform.common.Enums.OrderAction.SELL;
import static java.lang.System.currentTimeMillis;
import static javafx.application.Platform.runLater;

import app.dom.OrderTicket;

import app.ui.fonts.ResourceLoader;

import app.window.DialogHelper;
import app.window.KeyActionHandler;
import app.window.QuantityControl;

import com.melsanex.common.CommonContext;
import com.melsanex.common.Util;
import com.melsanex.common.ui.fx.FxCursor;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.Size;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.service.ServiceHome;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Registers itself as a PropertyChangeListener on whichever ticker the ticker property currently
 * holds.
 */
public class BuySellControl extends StackPane implements KeyActionHandler, DialogHelper, PropertyChangeListener
{
  /**
   * Delay passed to putCached before a flashed price is redrawn with no comparison marker.
   */
  static final int FLASH_DURATION = 1500;

  /**
   * Package-visible so BuySellClickHandler can hit-test the sell and buy areas.
   */
  BidAskCanvas pricePane;

  private Pane container;

  private QuantityControl instrumentLabel;

  private Text timeText;
  private Button closeButton;

  // Settings
  FontSet fontSet;
  /**
   * Null means unsized: applySizeConstraints then lets the width grow, while setSize uses LARGE
   * for the label and fonts.
   */
  Size size=null;
  private boolean showCloseButton=true;
  /**
   * Each shown row adds one row height in applySizeConstraints.
   */
  boolean showSecondRow=true, showThirdRow=false, showFirstRow=false;
  /**
   * These hold the last handled time bucket per property; propertyChange drops updates that fall
   * in the same or an earlier bucket.
   */
  private long lastBidTime=0;
  private long lastAskTime=0;
  private long lastPriceTime=0;
  private long lastTimestampTime=0;
  private long lastSpreadTime=0;

  /**
   * When false, clicks are ignored and updateCursor clears the order cursor.
   */
  private boolean enabled=true;

  /**
   * Changing the ticker moves this control's listener from the old ticker to the new one.
   */
  private ObjectProperty<Ticker> tickerProperty=new SimpleObjectProperty<>();
  /**
   * Null means placeOrder falls back to the default account for the instrument.
   */
  private ObjectProperty<Account> accountProperty=new SimpleObjectProperty<>();
  /**
   * placeOrder reads this to choose the order type, so a click acts as whatever cursor the last
   * mouse movement set.
   */
  private ObjectProperty<FxCursor> cursorProperty=new SimpleObjectProperty<>();

  public BuySellControl(Ticker ticker, boolean closeButton, WatchList watchList)
  {
    getStyleClass().add("buy-sell");
    fontSet=tinyFonts;
    pricePane=new BidAskCanvas(this);
    container=new Pane();
    instrumentLabel=new QuantityControl(ticker==null ? null : ticker.getInstrument());
    instrumentLabel.setEditable(false);
    timeText=new Text("00:00:00");

    showCloseButton=closeButton;

    if (closeButton)
    {
      this.closeButton=new Button();
      this.closeButton.setGraphic(new ImageView(ResourceLoader.loadImage("images/function/close_buy_sell_fx.png")));
      this.closeButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
      this.closeButton.getStyleClass().add("buy-sell-close-button");
      this.closeButton.setFocusTraversable(false);
      container.getChildren().addAll(new Node[] {instrumentLabel, this.closeButton, timeText});
      // Only wired when a watch list is given; the current instrument's live ticker is removed
      // from it and the list is refreshed.
      if (watchList!=null) this.closeButton.setOnAction(e-> { watchList.removeTicker(LiveTicker.get(getTicker().getInstrument())); WatchListDirectory.updateInline(watchList); });
    }
    else
      container.getChildren().addAll(new Node[] {instrumentLabel, timeText});

    // Added before tickerProperty.set(ticker) below, so the initial ticker also gets the listener
    // and the label instrument.
    tickerProperty.addListener((ov,oldValue,newValue)->
    {
      if (oldValue!=null) oldValue.removePropertyChangeListener(this);
      if (newValue!=null)
      {
        newValue.addPropertyChangeListener(this);
        instrumentLabel.setInstrument(newValue.getInstrument());
      }
      pricePane.reset();
    });

    timeText.setFill(Color.BLACK);
    updateTimeText();

    Pane pane=new Pane();
    pane.getChildren().add(pricePane);
    getChildren().addAll(new Node[] {pane, container});

    // Label, close button and time positions depend on the canvas bounds, so they are recomputed
    // on every resize.
    pricePane.widthProperty().addListener(o-> layoutLabels());
    pricePane.heightProperty().addListener(o-> layoutLabels());

    setOnMouseMoved(event-> updateCursor(event));
    for(Node node: instrumentLabel.getChildren()) node.setOnMouseMoved(event-> setOrderCursor(null));

    // Whether the handler detects double clicks is read from the settings once, here; later
    // setting changes do not reach it.
    setOnMouseClicked(new BuySellClickHandler(this, AppSettings.getPrimaryMouseClick()==DOUBLE_CLICK || AppSettings.getSecondaryMouseClick()==DOUBLE_CLICK));

    tickerProperty.set(ticker);
    refreshFromSettings();
    // A null order cursor clears the node's own cursor.
    cursorProperty.addListener((ov,oldValue,newValue)-> { if (newValue==null) setCursor(null); else setCursor(newValue.getCursor()); });
  }

  @Override
  public void updateCursor(MouseEvent e)
  {
    // Same gate as BuySellClickHandler, so no order cursor shows where a click would be ignored.
    if (getTicker()==null || !ServiceHome.isInstrumentTradable(getTicker().getInstrument()) || !AppSettings.isOrderEntryEnabled() || !getEnabled())
    {
      setOrderCursor((FxCursor)null);
      return;
    }
    Point2D p=screenToLocal(e.getScreenX(), e.getScreenY());
    // Ctrl or Meta wins over Shift. In the sell area Ctrl gives BUY_STOP, Shift gives SELL_LIMIT
    // and no modifier gives SELL_MKT; the buy area mirrors this.
    if (pricePane.isInSellArea(p))
    {
      if (e.isControlDown() || e.isMetaDown()) setOrderCursor(Enums.OrderCursor.BUY_STOP.get());
      else if (e.isShiftDown()) setOrderCursor(Enums.OrderCursor.SELL_LIMIT.get());
      else setOrderCursor(Enums.OrderCursor.SELL_MKT.get());
    }
    else if (pricePane.isInBuyArea(p))
    {
      if (e.isControlDown() || e.isMetaDown()) setOrderCursor(Enums.OrderCursor.SELL_STOP.get());
      else if (e.isShiftDown()) setOrderCursor(Enums.OrderCursor.BUY_LIMIT.get());
      else setOrderCursor(Enums.OrderCursor.BUY_MKT.get());
    }
    else setOrderCursor((FxCursor)null);
  }

  private void setOrderCursor(FxCursor c)
  {
    cursorProperty.set(c);
  }

  /**
   * First and third rows also depend on the instrument's service state, so a null ticker is passed
   * through as a null instrument.
   */
  public void refreshFromSettings()
  {
    MWInstrument inst=getTicker()==null ? null : getTicker().getInstrument();
    setShowFirstRow(AppSettings.isShowFirstRowEnabled() && ServiceHome.anyServiceTickData(inst));
    setShowSecondRow(AppSettings.isShowSecondRowEnabled());
    setShowThirdRow(AppSettings.isShowThirdRowEnabled() && ServiceHome.isInstrumentReady(inst));
    instrumentLabel.setVisible(AppSettings.isShowLabelEnabled());
    applySizeConstraints();
  }

  public void setShowFirstRow(boolean showFirstRow) { this.showFirstRow=showFirstRow; }

  public boolean getShowFirstRow() { return showFirstRow; }

  public void setShowSecondRow(boolean showSecondRow) { this.showSecondRow=showSecondRow; }

  public boolean getShowSecondRow() { return showSecondRow; }

  public void setShowThirdRow(boolean showThirdRow) { this.showThirdRow=showThirdRow; }

  public boolean getShowThirdRow() { return showThirdRow; }

  public void setEnabled(boolean b) { enabled=b; }

  public boolean getEnabled() { return enabled; }

  public ObjectProperty getAccountProperty() { return accountProperty; }

  public Ticker getTicker() { return tickerProperty.get(); }

  public ObjectProperty tickerProperty() { return tickerProperty; }

  public float getLabelPrice() { return instrumentLabel.getQuantity(); }

  @Override
  public void destroy()
  {
    // Detaches the listener that the ticker property's listener attached.
    if (getTicker()!=null) getTicker().removePropertyChangeListener(this);
    accountProperty.unbind();
    tickerProperty.unbind();
  }

  /**
   * Builds one order from the current cursor. For example, with Shift held over the buy area the
   * cursor is BUY_LIMIT, and a click makes a limit buy at the ask price. Market orders ignore
   * price. A primary click submits the order through CommonContext.addTask. Otherwise, when
   * confirmation is enabled, an OrderTicket is shown for it.
   */
  void placeOrder(float price, boolean primary)
  {
    Ticker ticker=getTicker();
    if (ticker==null) return;
    FxCursor cursor=cursorProperty.get();
    // A click with no order cursor, or any other cursor, places nothing.
    if (!Util.contains(cursor, Enums.OrderCursor.BUY_LIMIT.get(), Enums.OrderCursor.SELL_LIMIT.get(), Enums.OrderCursor.BUY_STOP.get(), Enums.OrderCursor.SELL_STOP.get(),
        Enums.OrderCursor.BUY_MKT.get(), Enums.OrderCursor.SELL_MKT.get())) return;

    // The quantity comes from the instrument label's editable quantity.
    float quantity=instrumentLabel.getQuantity();

    MWInstrument instr=ticker.getInstrument();
    TIF tif=instr.getDefaultTIF();
    MWOrder order=null;
    Account account=this.accountProperty.get()==null ? ServiceHome.getDefaultAccountForInstrument(instr) : this.accountProperty.get();
    if (cursor==Enums.OrderCursor.BUY_LIMIT.get())
    {
      order=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, BUY, tif, quantity, price);
    }
    else if (cursor==Enums.OrderCursor.SELL_LIMIT.get())
    {
      order=OrderDirectory.createLimitOrder(account.getAccountID(), ticker, SELL, tif, quantity, price);
    }
    else if (cursor==Enums.OrderCursor.BUY_STOP.get())
    {
      order=OrderDirectory.createStopOrder(account.getAccountID(), ticker, BUY, tif, quantity, price);
    }
    else if (cursor==Enums.OrderCursor.SELL_STOP.get())
    {
      order=OrderDirectory.createStopOrder(account.getAccountID(), ticker, SELL, tif, quantity, price);
    }
    else if (cursor==Enums.OrderCursor.BUY_MKT.get())
    {
      order=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, BUY, tif, quantity);
    }
    else if (cursor==Enums.OrderCursor.SELL_MKT.get())
    {
      order=OrderDirectory.createMarketOrder(account.getAccountID(), ticker, SELL, tif, quantity);
    }

    if (primary && order!=null)
    {
      final MWOrder o=order;
      CommonContext.addTask(()-> ServiceHome.submitOrder(o, this));
    }
    else if (AppSettings.isConfirmationEnabled()) new OrderTicket(order).show();
  }

  @Override
  public void propertyChange(PropertyChangeEvent e)
  {
    // Skips events until the control has a width and is in a scene.
    if (getWidth()<=0 || getScene()==null) return;  // Not showing yet
    Ticker t=getTicker();
    // The time is the ticker's last update for this property, rounded down to a multiple of 200.
    // For example, 12345 becomes 12200.
    long time=(t==null ? currentTimeMillis() : t.getLastUpdate(e.getPropertyName()))/200*200; // rounded down to 200ms
    switch (e.getPropertyName())
    {
      case "askPrice":
        // Drops the update when the last handled bucket is greater than time-200. For example,
        // with lastAskTime 12200, an update at 12399 rounds to 12200 and is dropped, while 12400
        // passes because 12200 is not greater than 12200.
        if (lastAskTime>time-200) return;
        lastAskTime=time;
        updateAsk(toFloat(e.getNewValue()));
        break;
      case "bidPrice":
        if (lastBidTime>time-200) return;
        lastBidTime=time;
        updateBid(toFloat(e.getNewValue()));
        break;
      case "lastPrice":
        if (lastPriceTime>time-200) return;
        lastPriceTime=time;
        updateLast(toFloat(e.getNewValue()));
        break;
      case "lastTimestamp":
        if (lastTimestampTime>time-200) return;
        lastTimestampTime=time;
        runLater(()-> updateTimeText());
        break;
      // High, low and roll updates are not throttled.
      case "high":
        runLater(()-> pricePane.drawHighValue());
        break;
      case "low":
        runLater(()-> pricePane.drawLowValue());
        break;
      case "rollBuy":
        runLater(()-> pricePane.drawRollBuy());
        break;
      case "rollSell":
        runLater(()-> pricePane.drawRollSell());
        break;
      case "spread":
        if (lastSpreadTime>time-200) return;
        lastSpreadTime=time;
        // The spread is read from the ticker when the FX task runs, not taken from the event
        // value.
        runLater(()-> pricePane.drawSpread(getTicker().getSpread()));
        break;
    }
  }

  /**
   * Draws the new bid with a marker from comparing it with the canvas's sellPrice. After
   * FLASH_DURATION the bid is redrawn without a marker, but only if sellPrice still equals this
   * price, so a newer bid is not overwritten.
   */
  private void updateBid(float price)
  {
    runLater(()-> pricePane.drawSellButton(price, pricePane.comparePrice(price, pricePane.sellPrice)));
    putCached(()-> {
      if (price==pricePane.sellPrice) runLater(()-> pricePane.drawSellButton(price, null));
    }, FLASH_DURATION);
  }

  /**
   * Same flash-and-reset sequence as updateBid, for the ask against buyPrice.
   */
  private void updateAsk(float price)
  {
    runLater(()-> pricePane.drawBuyButton(price, pricePane.comparePrice(price, pricePane.buyPrice)));
    putCached(()-> {
      if (price==pricePane.buyPrice) runLater(()-> pricePane.drawBuyButton(price, null));
    }, FLASH_DURATION);
  }

  /**
   * Same flash-and-reset sequence, for the last price against lastPrice.
   */
  private void updateLast(float price)
  {
    runLater(()-> pricePane.drawLastPrice(price, pricePane.comparePrice(price, pricePane.lastPrice)));
    putCached(()-> {
      if (price==pricePane.lastPrice) runLater(()-> pricePane.drawLastPrice(price, null));
    }, FLASH_DURATION);
  }

  /**
   * Converts canvas bounds to this control's coordinates. The label goes 1 pixel inside the sell
   * button's top-left corner. The close button is right-aligned in the bar, and the time text sits
   * just left of the close button, or of the bar's right edge when there is none.
   */
  private void layoutLabels()
  {
    Bounds barBounds=pricePane.localToParent(pricePane.getBarBounds());
    Bounds sellBounds=pricePane.localToParent(pricePane.getSellButtonBounds());

    instrumentLabel.relocate(sellBounds.getMinX() + 1, sellBounds.getMinY() + 1);
    instrumentLabel.setMaxWidth(sellBounds.getWidth() - 1);

    double rightSide=barBounds.getMaxX() - 2;
    double topSide=barBounds.getMinY();
    double bottomSide=barBounds.getMaxY();

    // showCloseButton is set together with creating closeButton, so closeButton is non-null here.
    if (showCloseButton)
    {
      double margin=5;
      double ty=2;
      if (size==Size.TINY)
      {
        margin=3;
        ty=1;
      }
      double bw=closeButton.getBoundsInParent().getWidth();
      double bh=closeButton.getBoundsInParent().getHeight();
      // For example, with bar maxX 140, button width 16 and margin 5, x is floor(119) = 119.
      // Vertically the button is centred in the bar, then raised by ty.
      closeButton.relocate(Math.floor(barBounds.getMaxX() - bw - margin), Math.floor(topSide + (bottomSide - topSide - bh) / 2)-ty);
      rightSide=closeButton.getLayoutX();
    }

    double ty=timeText.getLayoutBounds().getHeight();
    double tw=timeText.getLayoutBounds().getWidth();
    // Right-aligned with a 2 pixel gap, centred vertically, with floor plus .5 placing it on
    // half-pixel coordinates.
    timeText.relocate(Math.floor(rightSide - tw - 2) + .5, Math.floor(topSide + (bottomSide - topSide - ty) / 2) + .5);
  }

  public void updateTimeText()
  {
    Ticker t=getTicker();
    if (t==null) return;
    String time="";
    // TINY uses the short time format to fit the narrower bar.
    if (size==Size.TINY) time=BarSizeUtil.formatTimeShort(t.getLastTimestamp(), AppSettings.getTimeZone());
    else time=BarSizeUtil.formatTime(t.getLastTimestamp(), AppSettings.getTimeZone());

    timeText.setText(time);
  }

  public void setSize(Size size)
  {
    // Returns when the size is unchanged, so repeated calls do not restyle or relayout.
    if (this.size==size) return;
    this.size=size;
    Size s=size;
    if (size==null) s=Size.LARGE;
    instrumentLabel.setSize(s);
    pricePane.updateGradients();

    // The tiny style is removed first so that switching away from TINY drops it and switching back
    // does not add it twice.
    if (closeButton!=null) closeButton.getStyleClass().removeAll("buy-sell-tiny-close-button");
    switch (s)
    {
      case TINY:
        if (closeButton!=null) closeButton.getStyleClass().add("buy-sell-tiny-close-button");
        fontSet=tinyFonts;
        break;
      case SMALL:
        fontSet=smallFonts;
        break;
      case MEDIUM:
        fontSet=mediumFonts;
        break;
      case LARGE:
        fontSet=largeFonts;
        break;
      default:
        fontSet=tinyFonts;
        break;
    }
    timeText.setFont(fontSet.textFont);
    applySizeConstraints();
  }

  /**
   * A set size fixes the width and computes the height as base + one row height + one row height
   * per shown row. For example, MEDIUM with only the second row gives 75 + 22 + 22 = 119 at width
   * 220. With no size the width is unbounded and the height starts at 90 + 22, so no rows gives
   * 112.
   */
  private void applySizeConstraints()
  {
    if (size!=null)
    {
      double w=140, h=44;
      switch (size)
      {
        case TINY:
          break; // default
        case SMALL:
          w=170;
          h=55;
          break;
        case MEDIUM:
          w=220;
          h=75;
          break;
        case LARGE:
          w=270;
          h=90;
          break;
      }
      int sh=22;
      // TINY uses 20-pixel rows instead of 22.
      if (size==Size.TINY) sh=20;
      double hh=h+sh;
      if (showFirstRow) hh=hh+sh;
      if (showSecondRow) hh=hh+sh;
      if (showThirdRow) hh=hh+sh;

      setMinWidth(w);
      setMinHeight(hh);
      setMaxSize(w, hh);
    }
    else
    {
      double w=90;
      int sh=22;
      if (size==Size.TINY) sh=20;
      double hh=w+sh;
      if (showFirstRow) hh=hh+sh;
      if (showSecondRow) hh=hh+sh;
      if (showThirdRow) hh=hh+sh;
      setMaxWidth(Double.MAX_VALUE);
      setMinHeight(hh);
      setMaxHeight(hh);
    }
  }

  /**
   * Shared by every control; set once by initFonts.
   */
  static FontSet largeFonts;
  static FontSet mediumFonts;
  static FontSet smallFonts;
  static FontSet tinyFonts;

  static synchronized void initFonts()
  {
    // Returns after the first run because largeFonts is the first set assigned.
    if (largeFonts!=null) return;

    largeFonts=new FontSet();
    largeFonts.labelFont=Font.font("Arial", FontWeight.BOLD, 12);
    largeFonts.priceFont=Font.font("Arial", FontWeight.BOLD, 40);
    largeFonts.valueFont=Font.font("Arial", FontWeight.BOLD, 20);
    largeFonts.sideFont=Font.font("Arial", FontWeight.BOLD, 16);
    largeFonts.buttonFont=Font.font("Arial", FontWeight.BOLD, 16);
    largeFonts.textFont=Font.font("Arial", FontWeight.NORMAL, 14);
    largeFonts.boldFont=Font.font("Arial", FontWeight.BOLD, 16);
    largeFonts.smallBoldFont=Font.font("Arial", FontWeight.BOLD, 14);
    largeFonts.smallFont=Font.font("Arial", FontWeight.NORMAL, 14);
    largeFonts.tinyFont=Font.font("Arial", FontWeight.NORMAL, 14);

    mediumFonts=new FontSet();
    mediumFonts.labelFont=Font.font("Arial", FontWeight.BOLD, 12);
    mediumFonts.priceFont=Font.font("Arial", FontWeight.BOLD, 30);
    mediumFonts.valueFont=Font.font("Arial", FontWeight.BOLD, 16);
    mediumFonts.sideFont=Font.font("Arial", FontWeight.BOLD, 14);
    mediumFonts.buttonFont=Font.font("Arial", FontWeight.BOLD, 14);
    mediumFonts.textFont=Font.font("Arial", FontWeight.NORMAL, 12);
    mediumFonts.boldFont=Font.font("Arial", FontWeight.BOLD, 15);
    mediumFonts.smallBoldFont=Font.font("Arial", FontWeight.BOLD, 12);
    mediumFonts.smallFont=Font.font("Arial", FontWeight.NORMAL, 12);
    mediumFonts.tinyFont=Font.font("Arial", FontWeight.NORMAL, 12);

    smallFonts=new FontSet();
    smallFonts.labelFont=Font.font("Arial", FontWeight.BOLD, 12);
    smallFonts.priceFont=Font.font("Arial", FontWeight.BOLD, 24);
    smallFonts.valueFont=Font.font("Arial", FontWeight.BOLD, 12);
    smallFonts.sideFont=Font.font("Arial", FontWeight.BOLD, 12);
    smallFonts.buttonFont=Font.font("Arial", FontWeight.BOLD, 12);
    smallFonts.textFont=Font.font("Arial", FontWeight.NORMAL, 11);
    smallFonts.boldFont=Font.font("Arial", FontWeight.BOLD, 13);
    smallFonts.smallBoldFont=Font.font("Arial", FontWeight.BOLD, 12);
    smallFonts.smallFont=Font.font("Arial", FontWeight.NORMAL, 11);
    smallFonts.tinyFont=Font.font("Arial", FontWeight.NORMAL, 11);

    tinyFonts=new FontSet();
    tinyFonts.labelFont=Font.font("Arial", FontWeight.BOLD, 10);
    tinyFonts.priceFont=Font.font("Arial", FontWeight.BOLD, 19);
    tinyFonts.valueFont=Font.font("Arial", FontWeight.BOLD, 11);
    tinyFonts.sideFont=Font.font("Arial", FontWeight.BOLD, 11);
    tinyFonts.buttonFont=Font.font("Arial", FontWeight.BOLD, 12);
    tinyFonts.textFont=Font.font("Arial", FontWeight.NORMAL, 10);
    tinyFonts.boldFont=Font.font("Arial", FontWeight.BOLD, 10);
    tinyFonts.smallBoldFont=Font.font("Arial", FontWeight.BOLD, 9);
    tinyFonts.smallFont=Font.font("Arial", FontWeight.NORMAL, 9);
    tinyFonts.tinyFont=Font.font("Arial", FontWeight.BOLD, 9);
  }
}
