/*
 * Builds a JavaFX dialog for entering a multi-leg options order, with a quote summary table on
 * top, an account chooser and a "custom" toggle, and a grid of leg rows below. The first leg's
 * panel holds the base order, and its chosen strategy drives buildLegs, which picks strikes and
 * expiries from the options service and creates one extra market order per extra leg. The leg list
 * is shared state: refreshSummary, refreshLegs, setControlsEnabled and submit all walk it, so any
 * change to it must be followed by refreshLegs and refreshSummary. On submit every leg order is
 * registered and placed as a background task. The dialog closes only when no leg is rejected.
 */
package app.options.ticket;

import app.columns.ColumnSet;
import app.columns.QuoteFields;
import app.columns.SymbolColumns;

import app.window.BaseDialog;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionStrategy;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.AbstractService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Dialog that owns the leg panels and their orders; leg panels call back into it through the
 * package-private methods to rebuild, relayout or look up instruments.
 */
public class OptionOrderTicket extends BaseDialog
{
  private GridPane legGrid;
  private Button submitButton, closeButton;
  private MWOrder order;
  private InstrumentType instrumentType = InstrumentType.OPTION;
  private TableView summaryTable;
  TradeContext context;
  private LegHeader headerRow;
  /**
   * Leg panels in display order; entry 0 always wraps the base order, and buildLegs replaces the
   * whole list rather than editing it.
   */
  List<OptionLegPanel> legs = new ArrayList<>();
  /**
   * Maps a boxed expiry time to the instrument list fetched for it, so findInstrument asks the
   * service at most once per expiry while it keeps getting a non-null list.
   */
  private Map expiryCache = new HashMap();
  private ComboBox accountBox;
  CheckBox customCheck;
  /**
   * Last applied state of the custom check box, used to ignore actions that do not change it.
   */
  private boolean customSelected = false;

  public OptionOrderTicket(TradeContext context, MWOrder order)
  {
    super((Stage)context.getScene().getWindow());
    this.context = context;
    this.order = order;
    setTitle(getString("TITLE_OPTIONS_ORDER", context.getSymbol()));
    setIcon(Icon.OPTION_CHAIN);

    submitButton = new Button(getString("BTN_SUBMIT"));
    submitButton.setStyle("-fx-font-weight: bold;");
    submitButton.setOnAction(e -> submit());
    closeButton = new Button(getString("BTN_CLOSE"));
    // Destroys every leg order and then the base order; the list is nulled so later handlers that
    // test it for emptiness return early.
    closeButton.setOnAction(e -> {
      if (legs != null)
      {
        for(Iterator it=legs.iterator(); it.hasNext();)
          ((OptionLegPanel)it.next()).order.destroy();
        legs = null;
      }
      if (order != null)
        order.destroy();
      closeDialog(true);
    });
    setButtons(new ButtonBase[] { submitButton, closeButton });

    // Stock-style options get position, bid, ask and spread columns; futures options swap in sizes
    // and last price instead of the spread.
    ColumnSet columns = new ColumnSet(SymbolColumns.ORDER_TICKET_SYMBOL, QuoteFields.POSITION, QuoteFields.BID_PRICE, QuoteFields.ASK_PRICE,
        QuoteFields.SPREAD);
    if (ServiceHome.isFuturesOption(this.order.getInstrument()))
      columns = new ColumnSet(SymbolColumns.ORDER_TICKET_SYMBOL, QuoteFields.POSITION, QuoteFields.BID_SIZE, QuoteFields.BID_PRICE, QuoteFields.ASK_PRICE,
          QuoteFields.ASK_SIZE, QuoteFields.LAST_PRICE);

    summaryTable = new TableView();
    summaryTable.setStyle("-fx-border-width: 0;");
    summaryTable.getStyleClass().add("hidden-hscroll");
    summaryTable.setPlaceholder(new Label());
    columns.applyTo(summaryTable);

    // Later assignments win: the underlying's option type overrides the order's instrument type,
    // which overrides the OPTION default.
    if (order != null)
      instrumentType = order.getInstrument().getType();
    if (context.getUnderlying() != null)
      instrumentType = context.getUnderlying().getType().getOptionType();

    // Accounts are filtered by instrument type first; an empty result falls back to all accounts.
    // With no order the first account is preselected.
    List list = ServiceHome.getAccounts(instrumentType);
    if (CollectionUtil.isEmpty(list))
      list = ServiceHome.getAllAccounts();

    accountBox = createComboBox(list, order == null ? list.get(0) : order.getAccount());
    customCheck = createCheckBox("LBL_CUSTOM", false);

    legGrid = new GridPane();
    legGrid.setHgap(UIUtil.scaleToFont(3));
    headerRow = new LegHeader(this);

    // The ticket starts with a single leg on the SINGLE strategy wrapping the given order;
    // buildLegs adds further legs when another strategy is picked.
    legs.add(new OptionLegPanel(this, 0, OptionStrategy.SINGLE, this.order));
    // Changing the account moves every leg order to the new account ID and then rebuilds the legs,
    // since the options service is looked up through the account.
    accountBox.setOnAction(evt -> {
      if (CollectionUtil.isEmpty(legs)) return;
      Account acct = getAccount();
      for(Iterator i=legs.iterator(); i.hasNext();)
        ((OptionLegPanel)i.next()).order.setAccountID(acct.getAccountID());
      buildLegs();
    });
    // Turning custom on only relays out the current legs, so hand-edited legs are kept; turning it
    // off rebuilds them from the first leg's strategy, discarding the extra legs' edits.
    customCheck.setOnAction(evt -> {
      boolean custom = customCheck.isSelected();
      if (custom == customSelected) return;
      if (custom)
        refreshLegs();
      else
        buildLegs();
      customSelected = custom;
      resizeToFit();
    });

    // The summary is filled before the first layout so the table height is known when refreshLegs
    // resizes the dialog.
    refreshSummary();
    refreshLegs();

    BorderPane pane = new BorderPane(legGrid);
    HBox hbox = new HBox(5, createLabel("LBL_ACCOUNT"), accountBox, customCheck);
    hbox.setAlignment(Pos.CENTER_LEFT);
    hbox.setPadding(UIUtil.makeInsets(8, 0, 8, 0));
    pane.setTop(new VBox(5, summaryTable, hbox));

    setContent(pane);
  }

  /**
   * Clears the summary rows after the base cleanup so the table no longer holds the live tickers.
   */
  @Override
  public void destroy()
  {
    super.destroy();
    summaryTable.getItems().clear();
  }

  /**
   * Returns the account selected in the combo box, or null if none is selected; getService then
   * falls back to the order's account.
   */
  private Account getAccount()
  {
    return (Account)accountBox.getValue();
  }

  @SuppressWarnings("unchecked")
  private void setControlsEnabled(boolean b)
  {
    submitButton.setDisable(!b);
    closeButton.setDisable(!b);
    // The account box follows the other controls, so it is inactive while submission is running.
    accountBox.setDisable(!b);
    customCheck.setDisable(!b);
    for(Iterator i=legs.iterator(); i.hasNext();)
    {
      ((OptionLegPanel)i.next()).setControlsEnabled(b);
    }
  }

  /**
   * Rebuilds the summary rows: the underlying's ticker first when there is one, then one ticker
   * per leg in leg order, and sizes the table to that row count.
   */
  void refreshSummary()
  {
    List list = new ArrayList();
    if (context.getUnderlying() != null)
      list.add(LiveTicker.get(context.getUnderlying()));
    for(Iterator i=legs.iterator(); i.hasNext();)
      list.add(LiveTicker.get(((OptionLegPanel)i.next()).order.getInstrument()));

    summaryTable.getItems().setAll(list);
    UIUtil.fitHeightToItems(summaryTable);
  }

  /**
   * Prepares every leg order and places them all in one background task. Controls stay disabled
   * until the task ends, whatever the outcome.
   */
  void submit()
  {
    List list = new ArrayList();
    for(Iterator i=legs.iterator(); i.hasNext();)
    {
      OptionLegPanel leg = (OptionLegPanel)i.next();
      list.add(leg.order);
      // A leg without a time in force is sent as a DAY order.
      if (leg.order.getTif() == null)
        leg.order.setTif(TIF.DAY);
      OrderDirectory.createOrder(leg.order);
    }
    // Returning here, before the controls are disabled, leaves the dialog usable when there are no
    // legs.
    if (CollectionUtil.isEmpty(list))
      return;

    setControlsEnabled(false);
    showBusy();

    // The task's UI changes (busy indicator, controls, closing) are posted through
    // Platform.runLater; the error dialogs are shown directly from the task.
    CommonContext.addTask(() -> {
      String rejectReason = "";
      try
      {
        MWOrder parent = (MWOrder)list.get(0);
        // One leg is placed alone; several market legs go as a plain batch; several non-market
        // legs are first linked, the first order becoming the parent of every other one in both
        // directions, and then placed as a batch.
        if (list.size() == 1)
          ServiceHome.placeOrder(parent, this);
        else
        {
          if (parent.isMarket())
            ServiceHome.placeOrders(list, this);
          else
          {
            for(Iterator i=list.iterator(); i.hasNext();)
            {
              MWOrder order = (MWOrder)i.next();
              if (order == parent) continue;
              parent.addChild(order.getOrderId());
              order.setParentId(parent.getOrderId());
            }
            ServiceHome.placeOrders(list, this);
          }
        }
        // Collects the reject reason of each rejected order, one per line, and discards and
        // destroys every order still in the new state after placement.
        for(Iterator i=list.iterator(); i.hasNext();)
        {
          MWOrder order2 = (MWOrder)i.next();
          if (order2.isRejected())
            rejectReason += "\n" + order2.getRejectReason();
          if (order2.isNew())
          {
            order2.discardChanges();
            order2.destroy();
          }
        }
      }
      catch(Exception e)
      {
        // The return still runs the finally block, so the busy indicator is hidden and the
        // controls come back after a placement failure.
        showError("TITLE_ERROR_PLACING_ORDERS", ErrorCodes.E_PLACE_ORDERS.format(e.getMessage()));
        return;
      }
      finally
      {
        Platform.runLater(() -> {
          hideBusy();
          setControlsEnabled(true);
        });
      }

      // Any rejected leg keeps the dialog open with the collected reasons so the user can adjust
      // and resubmit.
      if (!CollectionUtil.isBlank(rejectReason))
      {
        showError("TITLE_ERROR_PLACING_ORDERS", ErrorCodes.E_PLACE_ORDERS.format(rejectReason));
        return;
      }

      // Success closes the dialog, after the exit animation when animations are on.
      Platform.runLater(() -> {
        if (isAnimated())
          animateOut(() -> Platform.runLater(() -> closeDialog(false)));
        else
          closeDialog(false);
      });
    });
  }

  /**
   * Rebuilds the leg list from the first leg's order and strategy. Strikes come from the first
   * leg's expiry and expiries from the service; when either list is empty nothing changes. Each
   * strategy clamps its strike index so every offset it reads stays inside the strike list, and
   * any instrument that findInstrument cannot find falls back to the base instrument. Extra legs
   * are market orders on the first leg's account, copying its time in force and quantity unless
   * noted. Any exception is printed and the current legs are kept.
   */
  void buildLegs()
  {
    try
    {
      if (CollectionUtil.isEmpty(legs))
        return;

      List olist = new ArrayList();
      OptionLegPanel fleg = (OptionLegPanel)legs.get(0);
      olist.add(fleg.order);

      OptionStrategy strategy = (OptionStrategy)fleg.strategyCombo.getValue();
      MWOrder tktOrder = fleg.order;

      MWInstrument baseIns = tktOrder.getInstrument();
      String symbol = context.getSymbol();
      Object exchange = null;
      Object pt = null;

      AbstractService service = getService();
      List strikes = service.getOptionsForExpiry(symbol, instrumentType, null, Long.valueOf(baseIns.getExpiryTime()));
      if (CollectionUtil.isEmpty(strikes))
        return;

      List expiries = service.getExpirations(symbol, instrumentType, null);
      if (CollectionUtil.isEmpty(expiries))
        return;

      // Position of the first leg's strike in its expiry's strike list, or 0 when it is not
      // listed; every strategy's offsets are counted from here.
      int strikeIdx = strikes.indexOf(baseIns.getStrikePrice());

      if (strikeIdx < 0)
        strikeIdx = 0;

      // first expiry that has not passed yet
      int expIdx = 1;
      long nearExp = ((Long)expiries.get(0)).longValue();
      while(nearExp < System.currentTimeMillis() && expIdx < expiries.size())
      {
        nearExp = ((Long)expiries.get(expIdx)).longValue();
        expIdx++;
      }

      // First strike of the first leg's expiry; DIAGONAL uses it when the near expiry has no
      // strike above the base strike.
      double strike = ((Double)strikes.get(0)).doubleValue();
      // Index of the first leg's expiry in the expiry list, or 0 when it is missing; the roll and
      // double strategies read the entry just before it.
      int expIdx2 = expiries.indexOf(Long.valueOf(baseIns.getExpiryTime()));
      if (expIdx2 < 0)
        expIdx2 = 0;

      List newLegs;
      MWInstrument instrument;
      MWOrder order;
      switch(strategy)
      {
        // Strategies without a case, such as SINGLE, keep only the first leg.
        default:
          break;

        // One extra leg with the opposite option type at the same strike and expiry, same side as
        // the first leg.
        case STRADDLE:
        {
          instrument = findInstrument(baseIns.getOptionType().reverse(), baseIns.getStrikePrice().doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case STRANGLE:
        {
          // Forced to at least 1 so the strike just below exists; for a base strike at index 0 the
          // opposite-type leg uses strike index 0.
          if (strikeIdx < 1)
            strikeIdx = 1;

          instrument = findInstrument(baseIns.getOptionType().reverse(), ((Double)strikes.get(strikeIdx-1)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case BACK_RATIO:
        {
          // Clamped so strikeIdx+1 is inside the list; e.g. with 5 strikes and the base at index
          // 4, the leg uses index 4 again.
          if (strikeIdx+1 >= strikes.size())
            strikeIdx = strikes.size()-2;

          // Same option type one strike higher, opposite side, at twice the first leg's quantity.
          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+1)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity()*2);
          olist.add(order);
        }
          break;

        case BUTTERFLY:
        {
          // Example: strikes [90, 95, 100, 105] and base 95 (index 1) give a leg at 100 on the
          // opposite side with twice the adjusted quantity, then a leg at 105 on the first leg's
          // side.
          if (strikeIdx+1 >= strikes.size())
            strikeIdx = strikes.size()-2;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+1)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getAdjustedTif());
          order.setQuantity(tktOrder.getAdjustedQuantity()*2);
          olist.add(order);

          if (strikeIdx+2 >= strikes.size())
            strikeIdx = strikes.size()-3;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+2)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case CONDOR:
        {
          // Two legs on the opposite side at the next two strikes above, then a leg on the first
          // leg's side at the third, all of the same option type; each offset is clamped to stay
          // in the list.
          if (strikeIdx+1 >= strikes.size())
            strikeIdx = strikes.size()-2;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+1)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getAdjustedTif());
          order.setQuantity(tktOrder.getAdjustedQuantity());
          olist.add(order);

          if (strikeIdx+2 >= strikes.size())
            strikeIdx = strikes.size()-3;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+2)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          if (strikeIdx+3 >= strikes.size())
            strikeIdx = strikes.size()-4;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+3)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case SYNTHETIC:
        {
          instrument = findInstrument(baseIns.getOptionType().reverse(), baseIns.getStrikePrice().doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case VERTICAL:
        {
          // Same option type at the next strike up, on the opposite side.
          if (strikeIdx+1 >= strikes.size())
            strikeIdx = strikes.size()-2;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+1)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case IRON_CONDOR:
        {
          if (strikeIdx+1 >= strikes.size())
            strikeIdx = strikes.size()-2;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)strikes.get(strikeIdx+1)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          if (strikeIdx+2 >= strikes.size())
            strikeIdx = strikes.size()-3;

          instrument = findInstrument(baseIns.getOptionType().reverse(), ((Double)strikes.get(strikeIdx+2)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          if (strikeIdx+3 >= strikes.size())
            strikeIdx = strikes.size()-4;

          instrument = findInstrument(baseIns.getOptionType().reverse(), ((Double)strikes.get(strikeIdx+3)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case CALENDAR:
        {
          // Near leg: the first strike of the near expiry at or above the base strike, or the
          // series' first strike when none is; the leg is on the opposite side. An empty series
          // leaves only the first leg.
          List series = service.getOptionsForExpiry(symbol, instrumentType, null, Long.valueOf(nearExp));
          if (CollectionUtil.isEmpty(series))
            break;

          double sp = ((Double)series.get(0)).doubleValue();
          for(Iterator i=series.iterator(); i.hasNext();)
          {
            double s = ((Double)i.next()).doubleValue();
            if (s >= baseIns.getStrikePrice().doubleValue())
            {
              sp = s;
              break;
            }
          }

          instrument = findInstrument(baseIns.getOptionType(), sp, nearExp);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case DIAGONAL:
        {
          // Like CALENDAR but it needs a strike strictly above the base strike, falling back to
          // the first strike of the first leg's expiry.
          List series = service.getOptionsForExpiry(symbol, instrumentType, null, Long.valueOf(nearExp));
          if (CollectionUtil.isEmpty(series))
            break;

          double sp = strike;
          for(Iterator i=series.iterator(); i.hasNext();)
          {
            double s = ((Double)i.next()).doubleValue();
            if (s > baseIns.getStrikePrice().doubleValue())
            {
              sp = s;
              break;
            }
          }

          instrument = findInstrument(baseIns.getOptionType(), sp, nearExp);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case VERTICAL_ROLL:
        {
          // First a leg one strike up in the same expiry on the opposite side, then two legs in
          // the previous expiry entry: the first strike at or above the base strike on the
          // opposite side, and the next strike in that series on the first leg's side.
          if (strikeIdx+1 >= strikes.size())
            strikeIdx = strikes.size()-2;

          double sp = ((Double)strikes.get(strikeIdx+1)).doubleValue();

          instrument = findInstrument(baseIns.getOptionType(), sp, baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          int exi = expIdx2-1;
          if (exi < 0)
            exi = 0;
          long n = ((Long)expiries.get(exi)).longValue();
          List series = service.getOptionsForExpiry(symbol, instrumentType, null, Long.valueOf(n));
          if (CollectionUtil.isEmpty(series))
            break;

          sp = ((Double)series.get(0)).doubleValue();
          for(Iterator i=series.iterator(); i.hasNext();)
          {
            double s = ((Double)i.next()).doubleValue();
            if (s >= baseIns.getStrikePrice().doubleValue())
            {
              sp = s;
              break;
            }
          }

          // The strike comes from the series, so it is found there; the increment is clamped to
          // the series' last index.
          int idx = series.indexOf(Double.valueOf(sp));
          instrument = findInstrument(baseIns.getOptionType(), sp, n);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          idx++;
          if (idx >= series.size())
            idx = series.size()-1;

          instrument = findInstrument(baseIns.getOptionType(), ((Double)series.get(idx)).doubleValue(), n);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case DOUBLE_DIAGONAL:
        {
          // Forced to at least 3 so the offsets down to strikeIdx-3 exist.
          if (strikeIdx < 3)
            strikeIdx = 3;

          // Opposite-type leg three strikes below, on the first leg's side.
          instrument = findInstrument(baseIns.getOptionType().reverse(), ((Double)strikes.get(strikeIdx-3)).doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          // The other two legs use the previous expiry entry: the first strike at or above the
          // strike just below the base strike, opposite side, then the strike before it in that
          // series with the opposite type, also opposite side.
          int exi = expIdx2-1;
          if (exi < 0)
            exi = 0;
          long n = ((Long)expiries.get(exi)).longValue();
          double sp = ((Double)strikes.get(strikeIdx-1)).doubleValue();
          List series = service.getOptionsForExpiry(symbol, instrumentType, null, Long.valueOf(n));
          if (CollectionUtil.isEmpty(series))
            break;

          sp = ((Double)series.get(0)).doubleValue();
          for(Iterator i=series.iterator(); i.hasNext();)
          {
            double s = ((Double)i.next()).doubleValue();
            if (s >= ((Double)strikes.get(strikeIdx-1)).doubleValue())
            {
              sp = s;
              break;
            }
          }

          int idx = series.indexOf(Double.valueOf(sp));
          instrument = findInstrument(baseIns.getOptionType(), sp, n);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          idx--;
          if (idx < 0)
            idx = 0;

          instrument = findInstrument(baseIns.getOptionType().reverse(), ((Double)series.get(idx)).doubleValue(), n);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;

        case DOUBLE_CALENDAR:
        {
          instrument = findInstrument(baseIns.getOptionType().reverse(), baseIns.getStrikePrice().doubleValue(), baseIns.getExpiryTime());
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          int exi = expIdx2-1;
          if (exi < 0)
            exi = 0;

          long n = ((Long)expiries.get(exi)).longValue();
          List series = service.getOptionsForExpiry(symbol, instrumentType, null, Long.valueOf(n));
          if (CollectionUtil.isEmpty(series))
            break;

          double sp = ((Double)series.get(0)).doubleValue();
          for(Iterator i=series.iterator(); i.hasNext();)
          {
            double s = ((Double)i.next()).doubleValue();
            if (s >= baseIns.getStrikePrice().doubleValue())
            {
              sp = s;
              break;
            }
          }

          int idx = series.indexOf(Double.valueOf(sp));
          instrument = findInstrument(baseIns.getOptionType(), sp, n);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);

          idx--;
          if (idx < 0)
            idx = 0;

          instrument = findInstrument(baseIns.getOptionType().reverse(), sp, n);
          if (instrument == null)
            instrument = baseIns;
          order = new MWOrder(tktOrder.getAccountID(), LiveTicker.get(instrument), tktOrder.getAction().reverse(), OrderType.MKT);
          order.setFromDefaults();
          order.setTif(tktOrder.getTif());
          order.setQuantity(tktOrder.getQuantity());
          olist.add(order);
        }
          break;
      }

      // Each order gets a fresh panel numbered by its position; entry 0 wraps the first leg's
      // existing order.
      newLegs = new ArrayList();

      for(int i=0; i<olist.size(); i++)
      {
        OptionLegPanel p = new OptionLegPanel(this, i, strategy, (MWOrder)olist.get(i));
        newLegs.add(p);
      }
      // Old extra legs whose orders were never placed are destroyed before the list is swapped;
      // the first leg's order is kept because it is reused.
      for(int i=1; i<legs.size(); i++)
        if (((OptionLegPanel)legs.get(i)).order.isNew())
          ((OptionLegPanel)legs.get(i)).order.destroy();
      legs = newLegs;
      refreshLegs();
      refreshSummary();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /** A new strategy or option type on the first leg: the legs are built again for it. */
  void updateStrategy()
  {
    buildLegs();
  }

  /** The legs' columns changed (an order type with or without a price): the rows are laid out again. */
  void layoutLegs()
  {
    refreshLegs();
  }

  /**
   * Clears the grid, puts the header in row 0 and each leg in the following rows in list order,
   * then resizes the dialog to fit.
   */
  void refreshLegs()
  {
    int i = 0;
    legGrid.getChildren().clear();
    headerRow.layoutRow(legGrid, i++);
    for(Iterator it=legs.iterator(); it.hasNext();)
      ((OptionLegPanel)it.next()).layoutRow(legGrid, i++);
    resizeToFit();
  }

  /**
   * Plain label with the padding on its left and 4 above and below; a padding of 0 or less keeps
   * the default insets.
   */
  Label leftPaddedLabel(String txt, int padding)
  {
    Label l = createPlainLabel(txt);
    if (padding > 0)
      l.setPadding(UIUtil.makeInsets(4, 0, 4, padding));
    return l;
  }

  /**
   * Styled label with the padding on its right and 4 above and below; a padding of 0 or less keeps
   * the default insets.
   */
  Label rightPaddedLabel(String txt, int padding)
  {
    Label l = createLabel(txt);
    if (padding > 0)
      l.setPadding(UIUtil.makeInsets(4, padding, 4, 0));
    return l;
  }

  /**
   * Finds the service through the selected account, or the base order's account, then through the
   * base order's instrument. Returns null when neither finds a connection.
   */
  AbstractService getService()
  {
    Account acct = getAccount();
    if (acct == null)
      acct = order.getAccount();

    ServiceConnection service = ServiceHome.findServiceForAccount(acct);
    if (service == null)
      service = ServiceHome.findServiceForInstrument(order.getInstrument());
    if (service == null) return null;
    return service.getOptionsService();
  }

  /**
   * Looks up the option of the given type, strike and expiry in the cached instrument list for
   * that expiry, fetching and caching it on first use. Strikes are compared after rounding to 6
   * decimals, so 102.4999999 matches 102.5. Expiries are compared by time key when the context
   * asks for exact expiry times, and by date key otherwise. Returns null when nothing matches; a
   * failed fetch is rethrown as a RuntimeException.
   */
  MWInstrument findInstrument(OptionType type, double strike, long expiry)
  {
    List list = (List)expiryCache.get(Long.valueOf(expiry));
    if (list == null)
    {
      AbstractService service = getService();
      try
      {
        list = service.getOptionsFiltered(context.getSymbol(), instrumentType, null, null, Long.valueOf(expiry), null, false);
        expiryCache.put(expiry, list);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
    }
    if (CollectionUtil.isEmpty(list)) return null;
    double roundedStrike = CollectionUtil.round(strike, 6);
    long exDate = context.matchExpiryTime() ? CollectionUtil.timeKey(expiry) : CollectionUtil.dateKey(expiry);
    for(Iterator i=list.iterator(); i.hasNext();)
    {
      MWInstrument ins = (MWInstrument)i.next();
      // Non-option entries and options of the other type are skipped before the strike test.
      if (!ins.isOption()) continue;
      if (type != ins.getOptionType()) continue;
      double strk = CollectionUtil.round(CollectionUtil.toDouble(ins.getStrikePrice()), 6);
      if (strk != roundedStrike)
        continue;
      long exTime = ins.getExpiryTime();
      if (context.matchExpiryTime() && CollectionUtil.timeKey(exTime) == exDate)
        return ins;
      if (CollectionUtil.dateKey(exTime) == exDate)
        return ins;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  static void selectNearest(ComboBox combo, Double value)
  {
    // If null - pick near the middle
    if (value == null)
    {
      if (combo.getItems().size() == 0) return;
      combo.getSelectionModel().select(combo.getItems().size()/2);
      return;
    }

    NameValuePair found = null;
    Double nearest = CollectionUtil.round(value.doubleValue(), 8);
    for(Object option : combo.getItems())
    {
      if (!(option instanceof NameValuePair))
        continue;
      NameValuePair nvp = (NameValuePair)option;
      double next = CollectionUtil.round(CollectionUtil.toDouble(nvp.getValue()), 8);
      if (next == nearest.doubleValue())
      {
        found = nvp;
        break;
      }
    }

    // If we found it - select it
    if (found != null)
      combo.setValue(found);
    // Otherwise, fall back to the middle
    else if (!CollectionUtil.isEmpty(combo.getItems()))
      combo.getSelectionModel().select(combo.getItems().size()/2);
  }
}
