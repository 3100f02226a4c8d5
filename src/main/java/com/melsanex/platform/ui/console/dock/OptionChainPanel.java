package com.melsanex.platform.ui.console.dock;

import app.columns.Column;
import app.columns.ColumnSet;
import app.columns.OptionColumns;
import app.options.ticket.OptionOrderTicket;
import app.options.ticket.TradeContext;
import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ServiceConnection;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.service.ServiceHome;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.json.JSONObject;

/**
 * The option chain of the window's instrument: one row per strike, the call's values on the left
 * of the strike and the put's on the right. The rows follow the instrument the window shows; its
 * options are asked of the underlying's service. A call or put double-clicked opens the option
 * order ticket on it, which the chain is the trade context of.
 */
public class OptionChainPanel extends DockablePanel implements TradeContext
{
  static final List COLUMNS = columns();
  static final String DATE_FORMAT = "yyyy-MM-dd";

  TableView table;
  private MWInstrument underlying;
  private List expiries = new ArrayList();
  /** The window whose instrument the chain follows, null while it follows none. */
  private app.window.LinkedWindow linkedWindow;
  private final ChangeListener instrumentListener = (o, oldValue, i) -> setUnderlying((MWInstrument)i);
  /** The Order column reads the options' orders, of which their tickers tell nothing: a changed order is told to its ticker's "order" listeners, the column's cells. */
  private final OrderListener orderListener = new OrderListener()
  {
    @Override public void orderCreated(MWOrder o) { changed(o); }
    @Override public void orderModified(MWOrder o) { changed(o); }
    @Override public void orderFilled(MWOrder o) { changed(o); }
    @Override public void orderCancelled(MWOrder o) { changed(o); }
    @Override public void orderRejected(MWOrder o) { changed(o); }
    @Override public void orderRemoved(MWOrder o) { changed(o); }
    private void changed(MWOrder o) { if (o != null && o.getTicker() != null) o.getTicker().firePropertyChange("order", null, o); }
  };

  public OptionChainPanel(ColumnSet columns)
  {
    super("LBL_OPTION_CHAIN", new BorderPane());
    if (columns == null) columns = new ColumnSet(COLUMNS);
    setFactoryName("optionChainFactory");
    setIcon(Icon.OPTION_CHAIN);
    addAction("RELOAD_OPTION_CHAIN", Icon.REFRESH, e -> refresh());
    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.setPlaceholder(new Label());
    table.getSelectionModel().setCellSelectionEnabled(true);
    table.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2) openTicket(pickedOption());
    });
    columns.attachColumns(table);
    columns.bindColumns(table);
    ((BorderPane)getContent()).setCenter(table);
    OrderDirectory.addListener(orderListener);
    // The window is known once the panel is on a scene; the chain then follows its instrument.
    getContent().sceneProperty().addListener((o, oldScene, scene) ->
    {
      Window w = scene == null ? null : scene.getWindow();
      if (linkedWindow != null) linkedWindow.instrumentProperty().removeListener(instrumentListener);
      linkedWindow = null;
      if (w instanceof app.window.LinkedWindow)
      {
        app.window.LinkedWindow lw = (app.window.LinkedWindow)w;
        lw.instrumentProperty().removeListener(instrumentListener);
        lw.instrumentProperty().addListener(instrumentListener);
        linkedWindow = lw;
        setUnderlying(lw.getInstrument2());
      }
    });
  }

  public void setUnderlying(MWInstrument i)
  {
    if (i != null && i.isOption()) i = i.getUnderlyingInstrument();
    underlying = i;
    refresh();
  }

  /** The underlying's options are asked of its service off the FX thread, then shown. */
  public void refresh()
  {
    MWInstrument u = underlying;
    CommonContext.addTask(() ->
    {
      List exps = loadOptions(u);
      List<Row> rows = rows(u);
      UIUtil.runOnFxThread(() ->
      {
        if (table == null || u != underlying) return;
        expiries = exps;
        table.getItems().setAll(rows);
        setTitle(getString("LBL_OPTION_CHAIN") + (u == null ? "" : " (" + u.getSymbol() + ")"));
      });
    });
  }

  /** The service the underlying's options are asked of, null without a connection. */
  static AbstractService optionsService(MWInstrument underlying)
  {
    ServiceConnection cs = ServiceHome.getConnection(underlying);
    return cs == null ? null : cs.getOptionsService();
  }

  /**
   * Asks the underlying's service for the expiries of its options and the options of each, which
   * join the known instruments the rows are made of; gives the expiries.
   */
  static List loadOptions(MWInstrument underlying)
  {
    AbstractService service = underlying == null ? null : optionsService(underlying);
    if (service == null) return new ArrayList();
    String symbol = underlying.getSymbol(service.getServiceType());
    try
    {
      List<Long> exps = service.getExpirations(symbol, underlying.getType().getOptionType(), null);
      for (Long exp : exps)
        service.getOptionsFiltered(symbol, underlying.getType().getOptionType(), null, null, exp, null, false);
      return exps;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return new ArrayList();
    }
  }

  /** The call or put of the cell picked in the chain. */
  LiveTicker pickedOption()
  {
    List<TablePosition> cells = table.getSelectionModel().getSelectedCells();
    if (cells.isEmpty() || cells.get(0).getRow() < 0) return null;
    TableColumn tc = cells.get(0).getTableColumn();
    Row row = (Row)table.getItems().get(cells.get(0).getRow());
    String id = tc == null || !(tc.getUserData() instanceof Column) ? "" : ((Column)tc.getUserData()).getId();
    return id.startsWith("call") ? row.call : id.startsWith("put") ? row.put : null;
  }

  /** Opens the option order ticket on the option: a buy at its ask on the first account that trades options (trading is licensed). */
  void openTicket(LiveTicker option)
  {
    if (option == null || underlying == null || !FeatureFlags.isTradingEnabled()) return;
    List<Account> accounts = ServiceHome.getAccounts(option.getInstrument().getType());
    if (CollectionUtil.isEmpty(accounts)) accounts = ServiceHome.getAllAccounts();
    if (CollectionUtil.isEmpty(accounts)) return;
    MWOrder order = new MWOrder(accounts.get(0).getAccountID(), option, OrderAction.BUY, OrderType.LMT);
    order.setFromDefaults();
    order.setLimitPrice(option.getAskPrice());
    new OptionOrderTicket(this, order).show();
  }

  @Override
  public Scene getScene() { return getContent().getScene(); }

  @Override
  public String getSymbol() { return underlying == null ? null : underlying.getSymbol(); }

  @Override
  public MWInstrument getUnderlying() { return underlying; }

  @Override
  public List getExpiries() { return expiries; }

  @Override
  public String getDateFormat() { return DATE_FORMAT; }

  @Override
  public boolean matchExpiryTime() { return false; }

  /** The strikes of each expiry of the known options on the underlying, the earliest expiry and lowest strike first. */
  static List<Row> rows(MWInstrument underlying)
  {
    TreeMap<Long, TreeMap<Double, Row>> byExpiry = new TreeMap<>();
    if (underlying != null)
    {
      for (MWInstrument i : MWInstrument.getAll())
      {
        if (!i.isOption() || !underlying.getSymbol().equalsIgnoreCase(String.valueOf(i.getUnderlying()))) continue;
        Row r = byExpiry.computeIfAbsent(i.getExpiryTime(), e -> new TreeMap<>()).computeIfAbsent(i.getStrikePrice(), Row::new);
        if (i.getOptionType() == OptionType.CALL) r.call = LiveTicker.get(i);
        else if (i.getOptionType() == OptionType.PUT) r.put = LiveTicker.get(i);
      }
    }
    List<Row> rows = new ArrayList<>();
    for (TreeMap<Double, Row> strikes : byExpiry.values()) rows.addAll(strikes.values());
    return rows;
  }

  /** One strike: its columns read the call's or the put's value ("callLastPrice" is the call's lastPrice). */
  public static class Row
  {
    final double strike;
    LiveTicker call, put;

    Row(double strike) { this.strike = strike; }

    public double getStrikePrice() { return strike; }

    public Object getProperty(String id)
    {
      LiveTicker t = ticker(id);
      if (t == null) return null;
      String f = field(id);
      if (f.equals("order"))
      {
        // The option's working orders, bought less sold
        int q = 0;
        for (MWOrder o : OrderDirectory.getOpenOrders(t.getInstrument())) q += o.isBuy() ? o.getQuantity() : -o.getQuantity();
        return q == 0 ? null : q;
      }
      String[] fields = fields(id);
      return fields.length == 1 ? t.getProperty(fields[0]) : t.getProperty(fields[0]) + " / " + t.getProperty(fields[1]);
    }

    /** A column follows its value as the option's ticker changes it, which asks the option's quotes. */
    public void addPropertyChangeListener(String id, PropertyChangeListener l)
    {
      LiveTicker t = ticker(id);
      if (t != null) for (String f : fields(id)) t.addPropertyChangeListener(f, l);
    }

    public void removePropertyChangeListener(String id, PropertyChangeListener l)
    {
      LiveTicker t = ticker(id);
      if (t != null) for (String f : fields(id)) t.removePropertyChangeListener(f, l);
    }

    /** The ticker's fields a column shows: its one field, or a "bidAsk" column's bid and ask ("bidAskImpliedVol": bidImpliedVolatility, askImpliedVolatility). */
    private static String[] fields(String id)
    {
      String f = field(id);
      if (!f.startsWith("bidAsk")) return new String[] { f };
      String rest = f.substring(6).replace("ImpliedVol", "ImpliedVolatility");
      return new String[] { "bid" + rest, "ask" + rest };
    }

    /** The call or put a column reads, null for the strike or a missing side. */
    private LiveTicker ticker(String id)
    {
      LiveTicker t = id.startsWith("call") ? call : id.startsWith("put") ? put : null;
      return t == null || field(id).isEmpty() ? null : t;
    }

    /** The ticker's field of a column: "callLastPrice" reads lastPrice, "callImpliedVol" impliedVolatility. */
    private static String field(String id)
    {
      String name = id.substring(id.startsWith("call") ? 4 : id.startsWith("put") ? 3 : 0);
      name = name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
      switch (name)
      {
        case "impliedVol": return LiveTicker.F_IMPLIED_VOL;
        case "pnl": return LiveTicker.F_UNREALIZED_PNL;
        case "volume": return LiveTicker.F_VOLUME;
        default: return name;
      }
    }
  }

  private static List columns()
  {
    List<Column> list = new ArrayList<>();
    for (Column c : OptionColumns.CALL_COLS) list.add(c);
    list.add(OptionColumns.STRIKE_PRICE);
    for (Column c : OptionColumns.PUT_COLS) list.add(c);
    return list;
  }

  @Override
  public void destroy()
  {
    table = null;
    OrderDirectory.removeListener(orderListener);
    if (linkedWindow != null) linkedWindow.instrumentProperty().removeListener(instrumentListener);
    linkedWindow = null;
  }

  public static DockLayoutStore createFactory()
  {
    return new PanelFactory()
    {
      @Override
      public Dockable readJson(JSONObject obj)
      {
        if (!FeatureFlags.isOptionsEnabled()) return null;
        return new OptionChainPanel(readJsonColumns(obj.obj("table"), COLUMNS));
      }

      @Override
      public String writeXml(Dockable panel) { return join(new String[] { writeTable("table", ((OptionChainPanel)panel).table) }); }
    };
  }
}
